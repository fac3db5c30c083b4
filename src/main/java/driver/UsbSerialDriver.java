/*
 * The contract each chip driver meets for UartManager. UartManager picks a driver by chip type,
 * gets its ChipInfo for the device, hands that back through setChipInformation, and then calls
 * initChip before any data or line calls.
 */
package driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteBuffer;

import chip.ChipType;
import exception.UsbDriverException;
import listener.SerialStatusListener;
import model.ChipInfo;

/**
 * One driver a chip family: line settings, modem-control lines, data and status packets of its
 * serial ports. setChipInformation comes before the calls that take a port.
 */
public interface UsbSerialDriver {

    ByteBuffer wrapData(byte[] data, int length);

    int writeData(UsbDeviceConnection usbDeviceConnection, int port, byte[] data, int length, int timeout) throws UsbDriverException;

    /**
     * Returns the count of bytes read into buffer from offset. UartManager treats a count of zero
     * or below as no data.
     */
    int readData(UsbDeviceConnection usbDeviceConnection, int port, byte[] buffer, int offset, int length) throws UsbDriverException;

    /**
     * UartManager treats a null result as an incomplete port layout, releases the device and
     * throws.
     */
    ChipInfo getChipInformation(UsbDevice usbDevice, ChipType chipType);

    boolean supportsExtendedFeatures();

    boolean setRts(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean enabled);

    boolean setDtr(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean enabled);

    void setChipInformation(ChipInfo chipInfo);

    void handleStatusData(UsbDeviceConnection usbDeviceConnection, int port, byte[] data, int length);

    boolean setSerialParameters(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl);

    void setStatusListener(SerialStatusListener serialStatusListener);

    boolean initChip(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice);
}
