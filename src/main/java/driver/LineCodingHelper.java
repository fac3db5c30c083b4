package driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import model.ChipInfo;
import state.PortStateStore;

/**
 * Line settings of a CDC port: SET_LINE_CODING to the port's communication interface.
 */
public class LineCodingHelper {
    static final int CLASS_OUT = UsbConstants.USB_TYPE_CLASS | 0x01 | UsbConstants.USB_DIR_OUT;
    private static final int SET_LINE_CODING = 0x20;
    static final int TIMEOUT = 1000;

    /**
     * Sends rate (little-endian), stop bits (0 for 1, 2 for 2), parity (0..4 = none, odd, even,
     * mark, space) and data bits; on success records the flow-control state and returns true.
     */
    public static boolean configure(UsbDeviceConnection connection, UsbDevice usbDevice, int port, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl, ChipInfo chipInfo) {
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        int index = chipInfo.getInterfaceGroup(port).getInterruptInterface().getId();
        if (connection.controlTransfer(CLASS_OUT, SET_LINE_CODING, 0, index, lineCoding, lineCoding.length, TIMEOUT) < 0) {
            return false;
        }
        PortStateStore.getInstance().setFlowControlEnabled(usbDevice, port, flowControl);
        return true;
    }
}
