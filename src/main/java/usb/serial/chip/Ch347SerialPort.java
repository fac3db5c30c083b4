/*
 * Adapts one USB serial chip to the UsbSerialDriver contract. Bulk reads and writes go to
 * ChipReader, line settings to LineCodingHelper, and DTR/RTS to ControlRequests, while status
 * packets are decoded here. The ChipInfo returned by getChipInformation must be handed to
 * setChipInformation before reading, writing or configuring, because those paths check the stored
 * field. handleStatusData takes the code byte at index 1. It reports modem-line changes only when
 * they differ from the per-interface cache, and counts and forwards every ack, NAK and timeout.
 * supportsExtendedFeatures reports true.
 */
package usb.serial.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import driver.ControlRequests;
import driver.LineCodingHelper;
import driver.ChipReader;
import driver.UsbSerialDriver;
import model.ChipInfo;
import chip.ChipType;
import chip.PortFactory;
import exception.UsbDriverException;
import log.Logger;
import listener.SerialStatusListener;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * CH347芯片的数据串口实现
 */
public class Ch347SerialPort extends BaseSerialPort implements UsbSerialDriver {

    /**
     * Stays null until setStatusListener is called; while it is null, handleStatusData returns at
     * once.
     */
    private SerialStatusListener listener;
    /**
     * Only setChipInformation assigns this field; getChipInformation builds a ChipInfo but does
     * not store it.
     */
    private ChipInfo chipInfo;
    /**
     * Holds the last modem-line nibble seen for each interface index, so repeated identical
     * reports are suppressed. Nothing in this class removes entries, so the values survive a new
     * ChipInfo or a new listener.
     */
    private HashMap<Integer, Byte> statusCache;

    /**
     * Sized from ChipInfo.getBufferSize in setChipInformation and null before that.
     */
    private byte[] buffer;

    public Ch347SerialPort() {
        Logger.log("CH347 serial port created!");
        statusCache = new HashMap<>();
    }

    /**
     * The array is wrapped without copying, with position 0 and limit receiveSize, so later writes
     * into buffer show through the view; a receiveSize past buffer.length throws
     * IndexOutOfBoundsException.
     */
    @Override
    public ByteBuffer wrapData(byte[] buffer, int receiveSize) {
        return ByteBuffer.wrap(buffer, 0, receiveSize);
    }

    /**
     * What this check really needs is setChipInformation; without it the call throws instead of
     * returning a count.
     */
    @Override
    public int writeData(UsbDeviceConnection connection, int interfaceIndex, byte[] data, int length, int timeout) throws UsbDriverException {
        if (chipInfo == null) {
            throw new UsbDriverException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return ChipReader.writeData(connection, chipInfo, interfaceIndex, data, length, timeout);
    }

    @Override
    public int readData(UsbDeviceConnection connection, int interfaceIndex, byte[] buffer, int offset, int length) throws UsbDriverException {
        if (chipInfo == null) {
            throw new UsbDriverException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return ChipReader.read(connection, chipInfo, interfaceIndex, buffer, offset, length);
    }

    /**
     * The result is not kept; pass it to setChipInformation.
     */
    @Override
    public ChipInfo getChipInformation(UsbDevice usbDevice, ChipType chipType) {
        return PortFactory.buildPort(usbDevice, chipType);
    }

    /**
     * Sends nothing to the device and always reports success.
     */
    @Override
    public boolean initChip(UsbDeviceConnection connection, UsbDevice usbDevice) {
        return true;
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice usbDevice, int interfaceIndex, boolean value) {
        return ControlRequests.sendDtr(connection, usbDevice, interfaceIndex, value);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int interfaceIndex, boolean value) {
        return ControlRequests.sendRts(connection, usbDevice, interfaceIndex, value);
    }

    /**
     * A null argument is stored and then throws NullPointerException at getBufferSize.
     */
    @Override
    public void setChipInformation(ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        buffer = new byte[chipInfo.getBufferSize()];
        initCounters(chipInfo.getPortCount());
    }

    @Override
    public boolean supportsExtendedFeatures() {
        return true;
    }

    @Override
    public void handleStatusData(UsbDeviceConnection connection, int interfaceIndex, byte[] cmd, int receiveSize) {
        // With no listener nothing is recorded: error counters and the cache stay untouched. The
        // first modem report after setStatusListener therefore always fires.
        if (listener == null) {
            return;
        }

        // Capping at cmd.length stops an oversized receiveSize from indexing past the array. The
        // modem nibble comes from the last byte actually received, not from a fixed offset.
        int size = Math.min(cmd.length, receiveSize);

        // Packets under four bytes are dropped without touching any counter.
        if (size < 4) {
            return;
        }

        // Any code other than 8, 2, 4 or 68, including a negative byte, is only logged.
        byte status = cmd[1];
        if (status == 8) {
            // 最后一个字节低4位取反即为信号状态
            byte modemStatus = (byte) (~cmd[size - 1] & 0xf);

            // An interface with no entry always passes. The == unboxes the cached Byte, so values
            // are compared, not references.
            if (statusCache.containsKey(interfaceIndex)) {
                Byte cachedStatus = statusCache.get(interfaceIndex);
                if (cachedStatus != null && cachedStatus == modemStatus) {
                    return;
                }
            }
            // The cache is written before the listener runs, so a listener that throws still
            // leaves the new value recorded.
            statusCache.put(interfaceIndex, modemStatus);

            Logger.log("---changed!");
            // Flags go out in the order bit 3, bit 1, bit 0, bit 2 of the nibble; a last byte of
            // 0x0A inverts to 0x05 and yields false, false, true, true.
            listener.onModemStatusChanged(interfaceIndex, (modemStatus & 8) != 0x00, (modemStatus & 2) != 0x00, (modemStatus & 1) != 0x00, (modemStatus & 4) != 0x00);
        } else if (status == 2) {
            // The ack, NAK and timeout branches are not deduplicated; every such packet reports
            // again.
            incrementAckCount(interfaceIndex);
            listener.onAck(interfaceIndex);
        } else if (status == 4) {
            incrementNakCount(interfaceIndex);
            listener.onNak(interfaceIndex);
        } else if (status == 68) {
            incrementTimeoutCount(interfaceIndex);
            listener.onTimeout(interfaceIndex);
        } else {
            Logger.log("unknown status");
        }
    }

    @Override
    public boolean setSerialParameters(UsbDeviceConnection connection, UsbDevice usbDevice, int interfaceIndex, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) {
        // Here a missing ChipInfo gives false plus a log line, where readData and writeData throw.
        if (chipInfo == null) {
            Logger.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return LineCodingHelper.configure(connection, usbDevice, interfaceIndex, baudRate, dataBits, stopBits, parity, flowControl, chipInfo);
    }

    /**
     * Passing null stops all status handling, counters included.
     */
    @Override
    public void setStatusListener(SerialStatusListener listener) {
        this.listener = listener;
    }
}
