package model;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * The port layout of an adapter, as PortFactory reads it: one InterfaceGroup a serial port.
 */
public class ChipInfo {
    private UsbDevice usbDevice;
    private ArrayList<InterfaceGroup> interfaceGroups = new ArrayList<>();

    public void setDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setInterfaceGroups(ArrayList<InterfaceGroup> interfaceGroups) {
        this.interfaceGroups = interfaceGroups;
    }

    public InterfaceGroup getInterfaceGroup(int port) {
        return interfaceGroups.get(port);
    }

    public int getPortCount() {
        return interfaceGroups.size();
    }

    /**
     * The packet size of the first port's bulk IN endpoint.
     */
    public int getBufferSize() {
        return interfaceGroups.get(0).getBulkInEndpoint().getMaxPacketSize();
    }

    /**
     * The interfaces and endpoints of one serial port: an interrupt IN endpoint for status and a
     * bulk IN/OUT pair for data.
     */
    public static class InterfaceGroup {
        private final int index;
        private UsbInterface interruptInterface;
        private UsbEndpoint interruptEndpoint;
        private UsbInterface bulkInterface;
        private UsbEndpoint bulkInEndpoint;
        private UsbEndpoint bulkOutEndpoint;

        public InterfaceGroup(int index) {
            this.index = index;
        }

        public UsbInterface getInterruptInterface() {
            return interruptInterface;
        }

        public void setInterruptInterface(UsbInterface interruptInterface) {
            this.interruptInterface = interruptInterface;
        }

        public void setInterruptEndpoint(UsbEndpoint interruptEndpoint) {
            this.interruptEndpoint = interruptEndpoint;
        }

        public void setBulkInterface(UsbInterface bulkInterface) {
            this.bulkInterface = bulkInterface;
        }

        public UsbEndpoint getBulkInEndpoint() {
            return bulkInEndpoint;
        }

        public void setBulkInEndpoint(UsbEndpoint bulkInEndpoint) {
            this.bulkInEndpoint = bulkInEndpoint;
        }

        public UsbEndpoint getBulkOutEndpoint() {
            return bulkOutEndpoint;
        }

        public void setBulkOutEndpoint(UsbEndpoint bulkOutEndpoint) {
            this.bulkOutEndpoint = bulkOutEndpoint;
        }

        /**
         * True when the port has its interrupt IN endpoint and both bulk endpoints.
         */
        public boolean isComplete() {
            return interruptInterface != null && interruptEndpoint != null && bulkInterface != null
                    && bulkInEndpoint != null && bulkOutEndpoint != null;
        }
    }
}
