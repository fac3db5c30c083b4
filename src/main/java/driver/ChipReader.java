package driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

import model.ChipInfo;

/**
 * Vendor control transfers to the chip, and bulk transfers on a port's endpoints.
 */
public class ChipReader {
    private static final int VENDOR_IN = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
    private static final int VENDOR_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int CONTROL_TIMEOUT = 1000;
    /**
     * How long one read waits for data before it answers that none came.
     */
    private static final int READ_TIMEOUT = 100;

    /**
     * Reads up to buffer.length bytes; returns the count read, or a negative value on failure.
     */
    public static int controlIn(UsbDeviceConnection connection, int request, int value, int index, byte[] buffer, int timeout) {
        return connection.controlTransfer(VENDOR_IN, request, value, index, buffer, buffer.length, timeout);
    }

    /**
     * Sends a request without data; returns a negative value on failure.
     */
    public static int controlOut(UsbDeviceConnection connection, int request, int value, int index) {
        return connection.controlTransfer(VENDOR_OUT, request, value, index, null, 0, CONTROL_TIMEOUT);
    }

    public static int writeData(UsbDeviceConnection connection, ChipInfo chipInfo, int port, byte[] data, int length, int timeout) {
        return connection.bulkTransfer(chipInfo.getInterfaceGroup(port).getBulkOutEndpoint(), data, length, timeout);
    }

    /**
     * Returns the count of bytes read into buffer from offset, or a negative value when none came.
     */
    public static int read(UsbDeviceConnection connection, ChipInfo chipInfo, int port, byte[] buffer, int offset, int length) {
        return connection.bulkTransfer(chipInfo.getInterfaceGroup(port).getBulkInEndpoint(), buffer, offset, length, READ_TIMEOUT);
    }
}
