/*
 * Stand-in for the USB adapter chip (no device can be had here): a Robolectric shadow of
 * UsbDeviceConnection wired as a loopback. Bytes written to a bulk OUT endpoint come back from the
 * bulk IN endpoint of the same number; the vendor request 0x5F answers the version bytes given
 * when the device was plugged in; every other control transfer succeeds and is recorded.
 */
package usbchip;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class LoopbackChip {
    private static final int VERSION_REQUEST = 0x5F;
    private static final Map<String, byte[]> versionAnswers = new HashMap<>();
    private static int deviceCount = 0;

    @RealObject
    private UsbDeviceConnection realConnection;

    /** Bytes written and not yet read back, by endpoint number. */
    private final Map<Integer, byte[]> pending = new HashMap<>();

    /** The control transfers other than the version request, in order, as the wire carries them. */
    public final List<ControlTransfer> controlTransfers = new ArrayList<>();

    public static final class ControlTransfer {
        public final int requestType;
        public final int request;
        public final int value;
        public final int index;
        public final byte[] data;

        ControlTransfer(int requestType, int request, int value, int index, byte[] data) {
            this.requestType = requestType;
            this.request = request;
            this.value = value;
            this.index = index;
            this.data = data;
        }
    }

    @Resetter
    public static synchronized void reset() {
        versionAnswers.clear();
    }

    /** One interface holding bulk IN, bulk OUT and interrupt IN, as the CH341 has. */
    public static UsbInterface singleInterface() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{bulkIn(0), bulkOut(0), interruptIn(0)});
        return usbInterface;
    }

    /** The communication interface of a port in the interface-pair layout: interrupt IN. */
    public static UsbInterface controlInterface(int id, int port) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        usbInterface.setEndpoints(new UsbEndpoint[]{interruptIn(port)});
        return usbInterface;
    }

    /** The data interface of a port in the interface-pair layout: bulk IN and OUT. */
    public static UsbInterface dataInterface(int id, int port) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{bulkIn(port), bulkOut(port)});
        return usbInterface;
    }

    private static UsbEndpoint interruptIn(int port) {
        return new UsbEndpoint(UsbConstants.USB_DIR_IN | (port * 2 + 1), UsbConstants.USB_ENDPOINT_XFER_INT, 16, 1);
    }

    private static UsbEndpoint bulkIn(int port) {
        return new UsbEndpoint(UsbConstants.USB_DIR_IN | (port * 2 + 2), UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
    }

    private static UsbEndpoint bulkOut(int port) {
        return new UsbEndpoint(UsbConstants.USB_DIR_OUT | (port * 2 + 2), UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
    }

    /** An adapter with these ids and interfaces, under a name of its own. */
    public static UsbDevice device(int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name = "/dev/bus/usb/001/" + (++deviceCount);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stand-in", "serial adapter", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        });
    }

    /**
     * Puts the adapter on the bus, with or without permission yet, answering the version request
     * with versionAnswer, and sends ACTION_USB_DEVICE_ATTACHED as Android does.
     */
    public static void plug(UsbDevice device, boolean permitted, byte... versionAnswer) {
        synchronized (LoopbackChip.class) {
            versionAnswers.put(device.getDeviceName(), versionAnswer.clone());
        }
        Application application = RuntimeEnvironment.getApplication();
        ShadowUsbManager usbManager = Shadow.extract(application.getSystemService(Context.USB_SERVICE));
        usbManager.addOrUpdateUsbDevice(device, permitted);
        application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Takes the adapter off the bus and sends ACTION_USB_DEVICE_DETACHED. */
    public static void unplug(UsbDevice device) {
        Application application = RuntimeEnvironment.getApplication();
        ShadowUsbManager usbManager = Shadow.extract(application.getSystemService(Context.USB_SERVICE));
        usbManager.removeUsbDevice(device);
        application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if ((requestType & UsbConstants.USB_DIR_IN) != 0 && (request & 0xff) == VERSION_REQUEST) {
            byte[] answer;
            synchronized (LoopbackChip.class) {
                UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
                answer = versionAnswers.getOrDefault(device.getDeviceName(), new byte[0]);
            }
            int count = Math.min(answer.length, length);
            System.arraycopy(answer, 0, buffer, offset, count);
            return count;
        }
        byte[] data = buffer == null ? null : Arrays.copyOfRange(buffer, offset, offset + length);
        synchronized (this) {
            controlTransfers.add(new ControlTransfer(requestType & 0xff, request & 0xff, value & 0xffff, index & 0xffff, data));
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * A read waits up to timeout milliseconds for written bytes and answers -1 when none came.
     */
    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        int number = endpoint.getEndpointNumber();
        byte[] waiting = pending.getOrDefault(number, new byte[0]);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] joined = Arrays.copyOf(waiting, waiting.length + length);
            System.arraycopy(buffer, offset, joined, waiting.length, length);
            pending.put(number, joined);
            notifyAll();
            return length;
        }
        long end = System.currentTimeMillis() + timeout;
        while (waiting.length == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            waiting = pending.getOrDefault(number, new byte[0]);
        }
        int count = Math.min(length, waiting.length);
        System.arraycopy(waiting, 0, buffer, offset, count);
        pending.put(number, Arrays.copyOfRange(waiting, count, waiting.length));
        return count;
    }
}
