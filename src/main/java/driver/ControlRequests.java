/*
 * Sets the RTS and DTR lines of a CDC port by sending the whole line state in one class request.
 * The last state sent is kept per device and port in PortStateStore, so changing one line keeps
 * the other.
 */
package driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import exception.ChipStateException;
import log.Logger;
import state.PortStateStore;

/**
 * The RTS and DTR lines of a CDC port: SET_CONTROL_LINE_STATE on interface port * 2.
 */
public class ControlRequests {
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int DTR = 1;
    /**
     * The two lines are separate bits of one value: DTR alone gives 1, RTS alone gives 2, and both
     * give 3.
     */
    private static final int RTS = 2;

    public static boolean sendRts(UsbDeviceConnection connection, UsbDevice usbDevice, int port, boolean enabled) {
        return sendLine(connection, usbDevice, port, RTS, enabled);
    }

    public static boolean sendDtr(UsbDeviceConnection connection, UsbDevice usbDevice, int port, boolean enabled) {
        return sendLine(connection, usbDevice, port, DTR, enabled);
    }

    /**
     * Sets or clears one line's bit, keeping the other line as last sent for this port.
     */
    private static boolean sendLine(UsbDeviceConnection connection, UsbDevice usbDevice, int port, int bit, boolean enabled) {
        int state;
        try {
            state = PortStateStore.getInstance().getModemControl(usbDevice, port);
        } catch (ChipStateException e) {
            // With nothing stored yet, both lines start cleared, so the first call sends only the
            // requested bit.
            state = 0;
        }
        state = enabled ? state | bit : state & ~bit;
        // The interface number is port * 2, so port 0 goes to interface 0 and port 1 to interface
        // 2. A negative result returns false and leaves the stored state unchanged.
        if (connection.controlTransfer(LineCodingHelper.CLASS_OUT, SET_CONTROL_LINE_STATE, state, port * 2, null, 0, LineCodingHelper.TIMEOUT) < 0) {
            return false;
        }
        try {
            PortStateStore.getInstance().setModemControl(usbDevice, port, state);
        } catch (ChipStateException e) {
            // The line is already set on the chip, so a failure to store its state is only logged
            // and true is still returned.
            Logger.log(e.getMessage());
        }
        return true;
    }
}
