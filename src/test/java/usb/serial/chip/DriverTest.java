/*
 * Drives the chip drivers against the LoopbackChip shadow of UsbDeviceConnection and checks the
 * control transfers they record, the status events they report and the bytes they move. Each test
 * calls open. It plugs a fresh device with its own interface layout and version answer, extracts
 * the shadow so chip.controlTransfers can be read, and gives the driver its chip information and a
 * listener that writes each event as a string into heard. Assertions then read the recorded
 * transfers, mostly the first or the last, and compare heard against an expected event list.
 */
package usb.serial.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chip.ChipType;
import driver.UsbSerialDriver;
import exception.UsbDriverException;
import listener.SerialStatusListener;
import state.PortStateStore;
import usbchip.LoopbackChip;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    /**
     * The interface-pair layout for port 0: a control interface with interrupt IN, and a data
     * interface with bulk IN and OUT.
     */
    private static final UsbInterface[] PAIR = {LoopbackChip.controlInterface(0, 0), LoopbackChip.dataInterface(1, 0)};

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private LoopbackChip chip;
    /**
     * Listener events in arrival order, one string each, such as "modem 0 true true false false"
     * for port 0 with DCD and DSR set.
     */
    private final List<String> heard = new ArrayList<>();

    /** Plugs a stand-in chip and hands the driver its ChipInfo, as UartManager does. */
    private <T extends UsbSerialDriver> T open(T driver, ChipType type, byte[] answer, UsbInterface... interfaces) {
        // LoopbackChip.device gives each device a new name, so every open works on a device
        // distinct from earlier ones.
        device = LoopbackChip.device(6790, 21972, interfaces);
        // The device is plugged as already permitted. The answer becomes this device's reply to
        // the version control request.
        LoopbackChip.plug(device, true, answer);
        connection = ((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).openDevice(device);
        // The shadow behind this connection is the LoopbackChip whose recorded transfers and
        // loopback buffers the assertions read.
        chip = Shadow.extract(connection);
        driver.setChipInformation(driver.getChipInformation(device, type));
        driver.setStatusListener(new SerialStatusListener() {
            @Override
            public void onModemStatusChanged(int port, boolean dcd, boolean dsr, boolean cts, boolean ring) {
                heard.add("modem " + port + " " + dcd + " " + dsr + " " + cts + " " + ring);
            }

            @Override
            public void onAck(int port) {
                heard.add("ack " + port);
            }

            @Override
            public void onNak(int port) {
                heard.add("nak " + port);
            }

            @Override
            public void onTimeout(int port) {
                heard.add("timeout " + port);
            }
        });
        return driver;
    }

    private CH340Driver ch340() {
        return open(new CH340Driver(), ChipType.CHIP_CH341, new byte[]{0x30, 0}, LoopbackChip.singleInterface());
    }

    private LoopbackChip.ControlTransfer last() {
        // Returns the most recent recorded control transfer. The list must not be empty.
        return chip.controlTransfers.get(chip.controlTransfers.size() - 1);
    }

    /**
     * Builds a fresh driver and device on each call, so transfer 0 is the line setup for this rate
     * alone and its index carries the divisor.
     */
    private int ch340DivisorIndex(int baudRate) {
        CH340Driver driver = ch340();
        assertTrue(driver.setSerialParameters(connection, device, 0, baudRate, 8, 1, 0, false));
        return chip.controlTransfers.get(0).index;
    }

    @Test
    public void ch340Sets9600Of8N1InOneTransfer() {
        CH340Driver driver = ch340();
        assertTrue(driver.setSerialParameters(connection, device, 0, 9600, 8, 1, 0, false));
        // The first transfer carries the whole line setup. Its index packs 178 in the high byte
        // and 0x82 in the low byte, 45698 in all.
        LoopbackChip.ControlTransfer line = chip.controlTransfers.get(0);
        assertEquals(161, line.request);
        assertEquals(50076, line.value);
        assertEquals((178 << 8) | 0x82, line.index);
        assertEquals(154, last().request);
        assertEquals(0, last().index);
    }

    @Test
    public void ch340DivisorFollowsTheClockBands() {
        // The high byte changes with the rate, and the low byte steps between 0x80 and 0x87. For
        // example, 9600 and 1200 share 178 but differ in the low byte, 0x82 against 0x81.
        assertEquals((243 << 8) | 0x87, ch340DivisorIndex(921600));
        assertEquals((204 << 8) | 0x83, ch340DivisorIndex(115200));
        assertEquals((170 << 8) | 0x83, ch340DivisorIndex(70000));
        assertEquals((178 << 8) | 0x81, ch340DivisorIndex(1200));
        assertEquals((217 << 8) | 0x80, ch340DivisorIndex(300));
    }

    @Test
    public void ch340RejectsRatesAboveTheClockAndOtherPorts() {
        CH340Driver driver = ch340();
        // Both calls are refused before any transfer: 7000000 is too high, and the
        // single-interface CH340 has only port 0.
        assertFalse(driver.setSerialParameters(connection, device, 0, 7000000, 8, 1, 0, false));
        assertFalse(driver.setSerialParameters(connection, device, 1, 9600, 8, 1, 0, false));
        assertTrue(chip.controlTransfers.isEmpty());
    }

    @Test
    public void ch340LineControlCarriesParityDataAndStopBits() {
        CH340Driver driver = ch340();
        assertTrue(driver.setSerialParameters(connection, device, 0, 9600, 7, 2, 2, true));
        // Seven data bits, two stop bits and parity 2 change the first value from the 50076 sent
        // for 8N1 to (222 << 8) | 156.
        assertEquals((222 << 8) | 156, chip.controlTransfers.get(0).value);
        assertEquals(257, chip.controlTransfers.get(1).index);
        // With flow control on, the setup ends with the same value that setRts(true) sends, and
        // PortStateStore records flow control for port 0.
        assertEquals(~64 & 0xffff, last().value);
        assertTrue(PortStateStore.getInstance().isFlowControlEnabled(device, 0));
    }

    @Test
    public void cdcChipSetsTheLineCoding() {
        Ch9102SerialPort driver = open(new Ch9102SerialPort(), ChipType.CHIP_CH9102F, new byte[]{0x41, 0, 0x38}, PAIR);
        assertTrue(driver.setSerialParameters(connection, device, 0, 115200, 8, 1, 2, false));
        assertEquals(0x21, last().requestType);
        assertEquals(0x20, last().request);
        assertEquals(0, last().index);
        // The data follows the CDC SET_LINE_CODING layout. 115200 is 0x0001C200, sent as four
        // little-endian bytes, followed by stop-bit code 0 for one stop bit, parity 2 and 8 data
        // bits.
        assertArrayEquals(new byte[]{0x00, (byte) 0xc2, 0x01, 0x00, 0, 2, 8}, last().data);
    }

    @Test
    public void ch340RtsAndDtrKeepEachOther() {
        CH340Driver driver = ch340();
        // The CH340 sends its modem lines as a complemented mask: RTS is 64 and DTR is 32. Raising
        // both gives ~96, and dropping RTS leaves ~32, because each call keeps the other line's
        // state.
        assertTrue(driver.setRts(connection, device, 0, true));
        assertEquals(164, last().request);
        assertEquals(~64 & 0xffff, last().value);
        assertTrue(driver.setDtr(connection, device, 0, true));
        assertEquals(~96 & 0xffff, last().value);
        assertTrue(driver.setRts(connection, device, 0, false));
        assertEquals(~32 & 0xffff, last().value);
    }

    @Test
    public void cdcRtsAndDtrKeepEachOtherPerPort() {
        CH341Driver driver = open(new CH341Driver(), ChipType.CHIP_CH343GP, new byte[]{0x41, 0, 0x28}, PAIR);
        // On the pair layout, DTR is 1 and RTS is 2 in the value. Each port keeps its own pair, so
        // port 1 raising DTR sends 1 to index 2 while port 0 still holds both lines.
        assertTrue(driver.setRts(connection, device, 0, true));
        assertEquals(0x22, last().request);
        assertEquals(2, last().value);
        assertTrue(driver.setDtr(connection, device, 0, true));
        assertEquals(3, last().value);
        assertTrue(driver.setDtr(connection, device, 1, true));
        assertEquals(1, last().value);
        assertEquals(2, last().index);
        assertTrue(driver.setRts(connection, device, 0, false));
        assertEquals(1, last().value);
        assertEquals(0, last().index);
    }

    @Test
    public void ch340ReportsEachModemChangeOnceAndCountsAckNakTimeout() {
        CH340Driver driver = ch340();
        // The repeated packet reports nothing because its bits match the last seen. The third
        // packet changes them, giving DCD and DSR off and CTS on.
        driver.handleStatusData(connection, 0, new byte[]{8, 0, (byte) 0xf5, 0}, 4);
        driver.handleStatusData(connection, 0, new byte[]{8, 0, (byte) 0xf5, 0}, 4);
        driver.handleStatusData(connection, 0, new byte[]{8, 0, (byte) 0xfe, 0}, 4);
        // Status types 2, 4 and 68 report ack, nak and timeout. The three-byte packet adds
        // nothing, so each counter stays at 1.
        driver.handleStatusData(connection, 0, new byte[]{2, 0, 0, 0}, 4);
        driver.handleStatusData(connection, 0, new byte[]{4, 0, 0, 0}, 4);
        driver.handleStatusData(connection, 0, new byte[]{68, 0, 0, 0}, 4);
        driver.handleStatusData(connection, 0, new byte[]{2, 0, 0}, 3);
        assertEquals(Arrays.asList("modem 0 true true false false", "modem 0 false false true false",
                "ack 0", "nak 0", "timeout 0"), heard);
        BaseSerialPort.PortCounters counters = driver.counters.get(0);
        assertEquals(1, counters.ackCount);
        assertEquals(1, counters.nakCount);
        assertEquals(1, counters.timeoutCount);
    }

    @Test
    public void cdcDriversReportModemChangesOncePerPortFromTheLastByte() {
        CH342Driver driver = open(new CH342Driver(), ChipType.CHIP_CH342F, new byte[]{0x41, 0, 0x20}, PAIR);
        // The modem bits come from the last byte here. The repeat on port 0 is dropped, while port
        // 1, with no earlier state, reports the same bits.
        driver.handleStatusData(connection, 0, new byte[]{8, 0, 0, (byte) 0xf5}, 4);
        driver.handleStatusData(connection, 0, new byte[]{8, 0, 0, (byte) 0xf5}, 4);
        driver.handleStatusData(connection, 1, new byte[]{8, 0, 0, (byte) 0xf5}, 4);
        assertEquals(Arrays.asList("modem 0 true true false false", "modem 1 true true false false"), heard);
    }

    @Test
    public void ch344StatusByteRules() {
        byte[] ch344l = {0x40, (byte) 0xc0};
        // Four packets yield only three events, nak, ack and timeout, in call order. The CH341 and
        // CH344 drivers both get the same 1,2 packet on a CH344L, so the expected list pins how
        // the two drivers differ on it.
        CH341Driver strict = open(new CH341Driver(), ChipType.CHIP_CH344L, ch344l, PAIR);
        strict.handleStatusData(connection, 0, new byte[]{1, 2, 0, 0}, 4);
        strict.handleStatusData(connection, 0, new byte[]{0, 4, 0, 0}, 4);
        CH344Driver lenient = open(new CH344Driver(), ChipType.CHIP_CH344L, ch344l, PAIR);
        lenient.handleStatusData(connection, 0, new byte[]{1, 2, 0, 0}, 4);
        Ch9101SerialPort ch344q = open(new Ch9101SerialPort(), ChipType.CHIP_CH344Q, new byte[]{0x40, (byte) 0xc1}, PAIR);
        ch344q.handleStatusData(connection, 0, new byte[]{1, 68, 0, 0}, 4);
        assertEquals(Arrays.asList("nak 0", "ack 0", "timeout 0"), heard);
    }

    @Test
    public void singleLayoutChipsTakeTheStatusFromTheSecondByte() {
        Ch9143SerialPort ch9143 = open(new Ch9143SerialPort(), ChipType.CHIP_CH9143, new byte[0], PAIR);
        // These chips read the status from the second byte: 4 reports nak and 68 reports timeout.
        // The 0xf5 in the CH347 packet's last byte raises no modem event.
        ch9143.handleStatusData(connection, 0, new byte[]{2, 4, 0, 0}, 4);
        Ch347SerialPort ch347 = open(new Ch347SerialPort(), ChipType.CHIP_CH347T, new byte[0], PAIR);
        ch347.handleStatusData(connection, 0, new byte[]{4, 68, 0, (byte) 0xf5}, 4);
        assertEquals(Arrays.asList("nak 0", "timeout 0"), heard);
        assertEquals(1, ch9143.counters.get(0).nakCount);
    }

    @Test
    public void dataGoesOutAndComesBackThroughTheBulkEndpoints() throws UsbDriverException {
        CH340Driver ch340 = ch340();
        // The written bytes wait in the shadow under bulk endpoint 2 and come back on the IN
        // endpoint with the same number. The read places them at offset 1.
        assertEquals(3, ch340.writeData(connection, 0, "abc".getBytes(), 3, 100));
        byte[] buffer = new byte[8];
        assertEquals(3, ch340.readData(connection, 0, buffer, 1, 7));
        assertEquals("abc", new String(buffer, 1, 3));
        PlainSerialPort plain = open(new PlainSerialPort(), null, new byte[0], PAIR);
        assertEquals(2, plain.writeData(connection, 0, "hi".getBytes(), 2, 100));
        assertEquals(2, plain.readData(connection, 0, buffer, 0, 8));
    }

    @Test
    public void dataCallsWithoutChipInformationThrow() {
        // These drivers never pass through open, so they have no chip information. JUnit makes a
        // new test instance for each test, so connection is still null here.
        UsbSerialDriver[] drivers = {new CH342Driver(), new Ch9103SerialPort()};
        for (UsbSerialDriver driver : drivers) {
            assertThrows(UsbDriverException.class, () -> driver.writeData(connection, 0, new byte[1], 1, 100));
            assertThrows(UsbDriverException.class, () -> driver.readData(connection, 0, new byte[1], 0, 1));
        }
    }
}
