/*
 * One process-wide store, reached through getInstance, that remembers per device and port number
 * the modem-control flags last sent and the flow-control setting. Every method is synchronized on
 * the instance, so calls from several threads see consistent maps. A device's inner map is created
 * on its first set.
 */
package state;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

import exception.ChipStateException;

/**
 * Keeps, per device and port, the modem-control flags last written to the chip and whether flow
 * control is on.
 */
public class PortStateStore {
    private static final PortStateStore INSTANCE = new PortStateStore();

    private final Map<UsbDevice, Map<Integer, Integer>> modemControl = new HashMap<>();
    private final Map<UsbDevice, Map<Integer, Boolean>> flowControl = new HashMap<>();

    public static PortStateStore getInstance() {
        return INSTANCE;
    }

    public synchronized int getModemControl(UsbDevice usbDevice, int port) throws ChipStateException {
        Map<Integer, Integer> ports = modemControl.get(usbDevice);
        Integer flags = ports == null ? null : ports.get(port);
        // A port never set, or an unknown device, throws ChipStateException rather than returning
        // 0. ControlRequests treats that as all lines cleared.
        if (flags == null) {
            throw new ChipStateException("no modem control stored for port " + port + " of " + usbDevice);
        }
        return flags;
    }

    public synchronized void setModemControl(UsbDevice usbDevice, int port, int flags) throws ChipStateException {
        // A null device is refused with ChipStateException.
        if (usbDevice == null) {
            throw new ChipStateException("no device to store modem control for");
        }
        modemControl.computeIfAbsent(usbDevice, device -> new HashMap<>()).put(port, flags);
    }

    public synchronized boolean isFlowControlEnabled(UsbDevice usbDevice, int port) {
        Map<Integer, Boolean> ports = flowControl.get(usbDevice);
        // An unset port reads as false, so flow control is off until it has been configured.
        return ports != null && Boolean.TRUE.equals(ports.get(port));
    }

    public synchronized void setFlowControlEnabled(UsbDevice usbDevice, int port, boolean enabled) {
        flowControl.computeIfAbsent(usbDevice, device -> new HashMap<>()).put(port, enabled);
    }
}
