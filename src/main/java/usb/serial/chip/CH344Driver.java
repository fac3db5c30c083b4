/*
 * Serves a chip through UsbSerialDriver, delegating writes to ChipReader, modem-control lines to
 * ControlRequests and line settings to LineCodingHelper. What remains here is turning status
 * packets into listener calls. The status byte is chosen by the detected chip type, modem status
 * changes are filtered per port, and acks, NAKs and timeouts are counted in the maps from
 * BaseSerialPort. chipInfo must be set through setChipInformation before writes, line setup or
 * status handling.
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

public class CH344Driver extends BaseSerialPort implements UsbSerialDriver {

    private ChipInfo chipInfo;
    private SerialStatusListener listener;
    /**
     * Holds the last modem status sent to the listener for each port; a port's first status always
     * passes because no entry exists yet.
     */
    private HashMap<Integer, Byte> statusCache;

    public CH344Driver(){
        Logger.log("CH344 serial port created!");
        this.statusCache = new HashMap<>();
    }

    @Override
    public ByteBuffer wrapData(byte[] data, int length) {
        return ByteBuffer.wrap(data, 0, length);
    }

    @Override
    public int writeData(UsbDeviceConnection usbDeviceConnection, int port, byte[] data, int length, int timeout) throws UsbDriverException {
        // If chipInfo has not been set, a UsbDriverException is thrown instead of writing.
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
     * Needs a non-null chipInfo and zeroes the counters for ports 0 to getPortCount()-1.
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
        byte statusType;
        // The valid length is the smaller of the array length and length; shorter than four bytes
        // means the packet is ignored.
        int min = Math.min(data.length, length);
        if (min < 4) {
            return;
        }
        byte firstByte = data[0];
        // The chip type is detected for every packet. Both CH344L and CH344Q read the type from
        // the second byte whatever the first byte holds, and other chips use the first byte.
        ChipType chipType = ChipDetector.detectChipType(usbDeviceConnection, this.chipInfo.getUsbDevice());
        if (chipType == ChipType.CHIP_CH344L) {
            statusType = data[1];
        } else if (chipType == ChipType.CHIP_CH344Q) {
            statusType = data[1];
        } else {
            statusType = firstByte;
        }
        if (statusType == 8) {
            // The status is the low four bits of the inverted byte at min - 1; for 0xF5 that is
            // 10, which sets the first two listener flags.
            byte modemStatus = (byte) (~data[min - 1] & 15);
            if (this.statusCache.containsKey(port)) {
                Byte cachedStatus = this.statusCache.get(port);
                if (cachedStatus != null && cachedStatus == modemStatus) {
                    return;
                }
            }
            // The cache is written before the listener call, so an identical repeat for this port
            // is ignored afterwards.
            this.statusCache.put(port, modemStatus);
            Logger.log("---changed!");
            this.listener.onModemStatusChanged(port, (modemStatus & 8) != 0, (modemStatus & 2) != 0, (modemStatus & 1) != 0, (modemStatus & 4) != 0);
        }else if (statusType == 2) {
            // The counters change only for ports known to initCounters; the listener is told in
            // every case.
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
        // Logs and returns false when chipInfo is missing rather than calling LineCodingHelper.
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
        // Performs no chip setup and always reports success.
        return true;
    }
}
