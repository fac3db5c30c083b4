/*
 * Connects a chip to UsbSerialDriver by delegating writes to ChipReader, the modem-control lines
 * to ControlRequests and the line settings to LineCodingHelper. The logic it keeps is decoding
 * status packets: it detects the chip type to locate the status byte, filters modem status per
 * port through a cache, and counts acks, NAKs and timeouts in the maps inherited from
 * BaseSerialPort. setChipInformation has to come before writing, line setup or status handling,
 * because each of these reads chipInfo.
 */
package usb.serial.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteBuffer;
import java.util.HashMap;

import chip.ChipDetector;
import chip.ChipType;
import chip.PortFactory;
import driver.ChipReader;
import driver.ControlRequests;
import driver.LineCodingHelper;
import driver.UsbSerialDriver;
import exception.UsbDriverException;
import model.ChipInfo;
import listener.SerialStatusListener;
import log.Logger;

public class CH341Driver extends BaseSerialPort implements UsbSerialDriver {

    private ChipInfo chipInfo;
    private SerialStatusListener listener;
    /**
     * Holds the modem status last passed to the listener, keyed by port, so repeated identical
     * reports are filtered out.
     */
    private HashMap<Integer, Byte> statusCache = new HashMap<>();

    @Override
    public ByteBuffer wrapData(byte[] data, int length) {
        return ByteBuffer.wrap(data, 0, length);
    }

    @Override
    public int writeData(UsbDeviceConnection usbDeviceConnection, int port, byte[] data, int length, int timeout) throws UsbDriverException {
        // A missing chipInfo raises a UsbDriverException and nothing is sent.
        if (this.chipInfo != null) {
            return ChipReader.writeData(usbDeviceConnection, this.chipInfo, port, data, length, timeout);
        }
        throw new UsbDriverException("this chip information is null,invoker method getChipInformation firstly?");
    }

    @Override
    public int readData(UsbDeviceConnection usbDeviceConnection, int port, byte[] buffer, int offset, int length) throws UsbDriverException {
        if (this.chipInfo != null) {
            return ChipReader.read(usbDeviceConnection, this.chipInfo, port, buffer, offset, length);
        }
        throw new UsbDriverException("this chip information is null,invoker method getChipInformation firstly?");
    }

    @Override
    public ChipInfo getChipInformation(UsbDevice usbDevice, ChipType chipType) {
        return PortFactory.buildPort(usbDevice, chipType);
    }

    @Override
    public boolean supportsExtendedFeatures() {
        return false;
    }

    @Override
    public boolean setRts(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean enabled) {
        return ControlRequests.sendRts(usbDeviceConnection, usbDevice, port, enabled);
    }

    @Override
    public boolean setDtr(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean enabled) {
        return ControlRequests.sendDtr(usbDeviceConnection, usbDevice, port, enabled);
    }

    /**
     * The argument must not be null. Each port from 0 to getPortCount()-1 gets fresh zeroed
     * counters.
     */
    @Override
    public void setChipInformation(ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        initCounters(this.chipInfo.getPortCount());
    }

    @Override
    public void handleStatusData(UsbDeviceConnection usbDeviceConnection, int port, byte[] data, int length) {
        if (this.listener == null) {
            return;
        }
        // The smaller of the array length and length bounds every read below, and anything under
        // four bytes is ignored.
        int min = Math.min(data.length, length);
        if (min < 4) {
            return;
        }
        byte statusType = data[0];
        // The chip type is detected again for each packet. A CH344L packet is dropped unless its
        // first byte is 0, and its type then comes from the second byte. A CH344Q packet also
        // takes its type from the second byte, while other chips use the first.
        ChipType chipType = ChipDetector.detectChipType(usbDeviceConnection, this.chipInfo.getUsbDevice());
        if (chipType == ChipType.CHIP_CH344L) {
            if (statusType != 0) {
                return;
            }
            statusType = data[1];
        } else if (chipType == ChipType.CHIP_CH344Q) {
            statusType = data[1];
        }
        if (statusType == 8) {
            // The status is taken from the last byte within the valid length, inverted and masked
            // to four bits; for example, 0xF5 becomes 10.
            byte modemStatus = (byte) (~data[min - 1] & 15);
            if (this.statusCache.containsKey(port)) {
                Byte cachedStatus = this.statusCache.get(port);
                if (cachedStatus != null && cachedStatus == modemStatus) {
                    return;
                }
            }
            // The new status is stored before notifying, so a port's first report always gets
            // through and an unchanged repeat does not.
            this.statusCache.put(port, modemStatus);
            Logger.log("---changed!");
            this.listener.onModemStatusChanged(port, (modemStatus & 8) != 0, (modemStatus & 2) != 0, (modemStatus & 1) != 0, (modemStatus & 4) != 0);
        } else if (statusType == 2) {
            // The counter update is a no-op for ports that were never initialized, but the
            // listener is called regardless.
            incrementAckCount(port);
            this.listener.onAck(port);
        } else if (statusType == 4) {
            incrementNakCount(port);
            this.listener.onNak(port);
        } else if (statusType == 68) {
            incrementTimeoutCount(port);
            this.listener.onTimeout(port);
        } else {
            Logger.log("unknown status");
        }
    }

    @Override
    public boolean setSerialParameters(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) {
        // Returns false after logging when chipInfo is missing, so LineCodingHelper never sees a
        // null chipInfo.
        if (this.chipInfo == null) {
            Logger.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return LineCodingHelper.configure(usbDeviceConnection, usbDevice, port, baudRate, dataBits, stopBits, parity, flowControl, this.chipInfo);
    }

    @Override
    public void setStatusListener(SerialStatusListener serialStatusListener) {
        this.listener = serialStatusListener;
    }

    @Override
    public boolean initChip(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice) {
        // Sends nothing to the chip and always returns true.
        return true;
    }
}
