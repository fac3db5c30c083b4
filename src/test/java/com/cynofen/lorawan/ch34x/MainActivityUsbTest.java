/*
 * Drives MainActivity with simulated adapters plugged and unplugged through LoopbackChip. It then
 * checks the connection state UartManager reports and the onRead calls the app sends to Dart. Each
 * plug is followed by callsToDart, so the attach handling on the main looper has run and earlier
 * messages are cleared. The loopback echoes writes, so written bytes come back as an onRead
 * carrying their uppercase hex. Cases cover permission requests, sync and async writes, a chip
 * with control/data interfaces, detach, replug, activity destruction, an incomplete layout and
 * replacing the data callback.
 */
package com.cynofen.lorawan.ch34x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import exception.UsbDriverException;
import uart.UartManager;
import usbchip.LoopbackChip;

public class MainActivityUsbTest extends AppTestBase {
    private static final int WCH = 6790;
    private static final int CH340_PID = 29987;
    private static final int CH9102_PID = 21972;

    /**
     * The reply 0x30, 0x00 is the answer ChipDetectorTest maps to CH341 for this product id.
     */
    private UsbDevice plugCh340(boolean permitted) {
        UsbDevice device = LoopbackChip.device(WCH, CH340_PID, LoopbackChip.singleInterface());
        LoopbackChip.plug(device, permitted, (byte) 0x30, (byte) 0x00);
        // Runs the attach handling and drops its messages so a test's later callsToDart sees only
        // its own output.
        callsToDart();
        return device;
    }

    @Test
    public void attachOpensThePermittedAdapter() {
        UsbDevice device = plugCh340(true);
        assertTrue(UartManager.getInstance().isConnected(device));
    }

    @Test
    public void attachWithoutPermissionAsksForItAndLogsTheResult() {
        // Without permission the device stays closed, and the app asks for permission; the log
        // line shows the request came back granted.
        UsbDevice device = plugCh340(false);
        assertFalse(UartManager.getInstance().isConnected(device));
        boolean logged = ShadowLog.getLogsForTag("ch34x").stream()
                .anyMatch(log -> log.msg.startsWith("请求打开设备权限结果") && log.msg.endsWith("result：true"));
        assertTrue(logged);
        // Once permission is granted, config opens the adapter.
        assertEquals(true, call("config", "baudRate", 9600));
        assertTrue(UartManager.getInstance().isConnected(device));
    }

    @Test
    public void configWithoutAdapterAnswersFalse() {
        // With no adapter plugged, config answers false.
        assertEquals(false, call("config", "baudRate", 9600));
    }

    @Test
    public void syncWriteAnswersTrueAndTheEchoReachesDartOnce() {
        plugCh340(true);
        assertEquals(true, call("config", "baudRate", 9600));
        assertEquals(true, call("onWriteTxt", "content", "hello", "async", false));
        // 68656C6C6F is "hello" in uppercase hex, one pair per byte, delivered in a single onRead.
        assertEquals(Collections.singletonList("onRead 68656C6C6F"), callsToDart());
    }

    @Test
    public void syncWriteToAnAdapterThatKeepsSendingAnswersInTime() throws Exception {
        UsbDevice device = plugCh340(true);
        call("config", "baudRate", 9600);
        AtomicBoolean answered = new AtomicBoolean();
        // This sender writes one byte every 20 ms until the sync write has answered, or for at
        // most 8 s.
        Thread sender = new Thread(() -> {
            long end = System.currentTimeMillis() + 8000;
            try {
                while (!answered.get() && System.currentTimeMillis() < end) {
                    UartManager.getInstance().writeData(device, 0, new byte[]{1}, 1, 100);
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sender.start();
        long start = System.currentTimeMillis();
        assertEquals(true, call("onWriteTxt", "content", "hello", "async", false));
        long took = System.currentTimeMillis() - start;
        answered.set(true);
        sender.join();
        // The sync write must return within 5 s even while data keeps arriving.
        assertTrue("took " + took + " ms", took < 5000);
        // The first read holds the echoed "hello" followed by the sender's byte 0x01.
        assertTrue(callsToDart().get(0).startsWith("onRead 68656C6C6F01"));
    }

    @Test
    public void asyncWriteAnswersTrueAndTheReaderHandsTheEchoToDart() {
        plugCh340(true);
        call("config", "baudRate", 9600);
        // An async write answers true at once; the echo comes later from the reader, so the test
        // polls for up to 2000 ms of uptime.
        assertEquals(true, call("onWriteHex", "content", "776f726c64", "async", true));
        List<String> calls = new ArrayList<>();
        long end = SystemClock.uptimeMillis() + 2000;
        while (calls.isEmpty() && SystemClock.uptimeMillis() < end) {
            calls.addAll(callsToDart());
        }
        assertEquals(Collections.singletonList("onRead 776F726C64"), calls);
    }

    @Test
    public void cdcChipOpensThroughItsOwnDriverAndAnswersConfig() {
        // One control/data pair with the reply 0x41, 0x00, 0x38 is detected as CH9102F, which
        // opens through its own driver.
        UsbDevice device = LoopbackChip.device(WCH, CH9102_PID, LoopbackChip.controlInterface(0, 0), LoopbackChip.dataInterface(1, 0));
        LoopbackChip.plug(device, true, (byte) 0x41, (byte) 0x00, (byte) 0x38);
        callsToDart();
        assertEquals(true, call("config", "baudRate", 115200));
        assertTrue(ShadowLog.getLogsForTag("UsbSerial").stream().anyMatch(log -> log.msg.equals("CH9102 serial port created!")));
        assertEquals(true, call("onWriteBase64", "content", "aGk="));
        // The decoded Base64 content is echoed back as 6869.
        assertEquals(Collections.singletonList("onRead 6869"), callsToDart());
    }

    @Test
    public void detachDisconnects() {
        UsbDevice device = plugCh340(true);
        LoopbackChip.unplug(device);
        // Runs the detach handling before the state is checked; writing to the removed device then
        // throws UsbDriverException.
        callsToDart();
        assertFalse(UartManager.getInstance().isConnected(device));
        assertThrows(UsbDriverException.class, () -> UartManager.getInstance().writeData(device, 0, new byte[1], 1, 100));
    }

    @Test
    public void replugWithoutConfigWritesToTheNewAdapter() {
        UsbDevice device = plugCh340(true);
        call("config", "baudRate", 9600);
        LoopbackChip.unplug(device);
        callsToDart();
        // The adapter is plugged again without a new config call, and the write still reaches it.
        plugCh340(true);
        assertEquals(true, call("onWriteTxt", "content", "hi", "async", false));
        assertEquals(Collections.singletonList("onRead 6869"), callsToDart());
    }

    @Test
    public void destroyReleasesEveryDeviceAndUnregisters() {
        UsbDevice device = plugCh340(true);
        // Destroying the activity closes the device and leaves no broadcast receiver registered.
        controller.pause().stop().destroy();
        assertFalse(UartManager.getInstance().isConnected(device));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void adapterWithIncompleteLayoutIsNotOpened() {
        // CH340 ids with only a control interface give PortFactory no layout, so openDevice fails
        // with "incomplete port layout".
        UsbDevice device = LoopbackChip.device(WCH, CH340_PID, LoopbackChip.controlInterface(0, 0));
        LoopbackChip.plug(device, true, (byte) 0x30, (byte) 0x00);
        callsToDart();
        UsbDriverException error = assertThrows(UsbDriverException.class, () -> UartManager.getInstance().openDevice(device));
        assertTrue(error.getMessage().contains("incomplete port layout"));
        assertFalse(UartManager.getInstance().isConnected(device));
    }

    @Test
    public void registeringAgainReplacesTheCallbackWithoutASecondReader() throws Exception {
        UsbDevice device = plugCh340(true);
        UartManager uart = UartManager.getInstance();
        List<String> first = Collections.synchronizedList(new ArrayList<>());
        List<String> second = Collections.synchronizedList(new ArrayList<>());
        uart.registerDataCallback(device, (port, bytes, count) -> first.add(new String(bytes, 0, count)));
        uart.registerDataCallback(device, (port, bytes, count) -> second.add(new String(bytes, 0, count)));
        // Threads named "uart-reader-" are counted; exactly one shows the second registration
        // reused the existing reader.
        long readers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("uart-reader-")).count();
        assertEquals(1, readers);
        uart.writeData(device, 0, "ab".getBytes(), 2, 100);
        long end = SystemClock.uptimeMillis() + 2000;
        while (second.isEmpty() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(10);
        }
        uart.removeDataCallback(device);
        assertEquals(Collections.singletonList("ab"), second);
        // Only the latest callback gets the echoed "ab"; the replaced one receives nothing.
        assertTrue(first.isEmpty());
    }
}
