/*
 * Adapts a chip to UsbSerialDriver by handing most of the work to shared helpers: ChipReader for
 * writes, ControlRequests for the modem-control lines and LineCodingHelper for the line settings.
 * Its own logic is parsing status packets. It picks the status byte according to the detected chip
 * type, tracks the modem status per port, and feeds the ack, NAK and timeout counters from
 * BaseSerialPort. setChipInformation must run first, because writing, line setup and status
 * handling all depend on chipInfo.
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

public class CH342Driver extends BaseSerialPort implements UsbSerialDriver {

    private ChipInfo chipInfo;
    private SerialStatusListener listener;
    /**
     * Holds the last modem status reported for each port; a port with no entry always reports its
     * first status.
     */
    private HashMap<Integer, Byte> statusCache;

    public CH342Driver() {
        Logger.log("CH342 serial port created!");
        this.statusCache = new HashMap<>();
    }

    @Override
    public ByteBuffer wrapData(byte[] data, int length) {
        return ByteBuffer.wrap(data, 0, length);
    }

    @Override
    public int writeData(UsbDeviceConnection usbDeviceConnection, int port, byte[] data, int length, int timeout) throws UsbDriverException {
        // Without chipInfo, the write is refused with a UsbDriverException instead of being
        // attempted.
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
     * chipInfo must be non-null. The counters for ports 0 to getPortCount()-1 are reset to zero.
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
        // The length check uses the smaller of the array length and length, and packets under four
        // bytes are dropped.
        int min = Math.min(data.length, length);
        if (min < 4) {
            return;
        }
        byte statusType = data[0];
        // The chip type is detected again for every packet. For CH344L, a packet whose first byte
        // is not 0 is dropped and the type is taken from the second byte. CH344Q always uses the
        // second byte, and any other chip uses the first.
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
            // The modem status is the low four bits of the inverted last valid byte, at index min
            // - 1; a last byte of 0xF5 gives 10.
            byte modemStatus = (byte) (~data[min - 1] & 15);
            if (this.statusCache.containsKey(port)) {
                Byte cachedStatus = this.statusCache.get(port);
                if (cachedStatus != null && cachedStatus == modemStatus) {
                    return;
                }
            }
            // The cache is updated before the listener is called, so an identical packet that
            // follows for the same port is suppressed.
            this.statusCache.put(port, modemStatus);
            Logger.log("---changed!");
            this.listener.onModemStatusChanged(port, (modemStatus & 8) != 0, (modemStatus & 2) != 0, (modemStatus & 1) != 0, (modemStatus & 4) != 0);
        } else if (statusType == 2) {
            // Counters are increased only for ports set up by initCounters, but the listener is
            // notified either way.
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
        // Without chipInfo, the call logs and returns false instead of reaching LineCodingHelper.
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
        // No setup transfers are sent; initialization always reports success.
        return true;
    }
}
