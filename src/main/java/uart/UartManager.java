/*
 * A process-wide singleton that the app uses to list known adapters, ask for permission, open
 * adapters, and configure and move data on their ports. init must run first: it takes the
 * UsbManager, builds the app-specific permission action, and registers a receiver that forwards
 * attach, detach and permission broadcasts to the current UsbStateListener. openDevice claims
 * every interface, detects the chip, picks a driver, and stores the connection, driver and
 * ChipInfo in openDevices. The setting and data calls look the device up there and throw
 * UsbDriverException when it is not open. A per-device background thread can read all ports and
 * hand chunks to a DataCallback until removeDataCallback or disconnect stops it.
 */
package uart;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import chip.ChipDetector;
import chip.ChipType;
import chip.VidPidWhitelist;
import driver.UsbSerialDriver;
import exception.NoPermissionException;
import exception.UsbDriverException;
import listener.DataCallback;
import listener.UsbStateListener;
import log.Logger;
import model.ChipInfo;
import usb.serial.chip.CH340Driver;
import usb.serial.chip.CH341Driver;
import usb.serial.chip.CH342Driver;
import usb.serial.chip.CH344Driver;
import usb.serial.chip.Ch347SerialPort;
import usb.serial.chip.Ch9101SerialPort;
import usb.serial.chip.Ch9102SerialPort;
import usb.serial.chip.Ch9103SerialPort;
import usb.serial.chip.Ch9143SerialPort;
import usb.serial.chip.PlainSerialPort;

/**
 * Joins the app to the drivers: finds and opens the adapters, picks each one's driver, and moves
 * its data.
 */
public class UartManager {
    private static final UartManager INSTANCE = new UartManager();

    private Context context;
    private UsbManager usbManager;
    private String permissionAction;
    private UsbStateListener usbStateListener;
    /**
     * Keyed by UsbDevice and guarded by the manager's own lock. Each OpenDevice's callback and
     * reader fields are guarded by that OpenDevice instead.
     */
    private final Map<UsbDevice, OpenDevice> openDevices = new HashMap<>();

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Read once, so the null check and the call use the same listener; with no listener,
            // the event is dropped.
            UsbStateListener listener = usbStateListener;
            if (device == null || listener == null) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onDeviceAttached(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                listener.onDeviceDetached(device);
            } else if (permissionAction.equals(action)) {
                listener.onPermissionResult(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        }
    };

    public static UartManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        // The action is the package name followed by .USB_PERMISSION, and requestPermission builds
        // its intent with the same string.
        permissionAction = application.getPackageName() + ".USB_PERMISSION";
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(permissionAction);
        // Registered as not exported, so other apps cannot deliver these actions to it.
        ContextCompat.registerReceiver(application, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void close(Context context) {
        // Unregisters from the application context, the one init registered on, whatever context
        // is passed in; open devices are left as they are.
        context.getApplicationContext().unregisterReceiver(usbReceiver);
    }

    public void setUsbStateListener(UsbStateListener usbStateListener) {
        this.usbStateListener = usbStateListener;
    }

    /**
     * The attached devices whose vendor and product id are known adapters.
     */
    public ArrayList<UsbDevice> enumDevices() {
        ArrayList<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Only the vendor and product id are checked here, before any permission or
            // connection.
            if (VidPidWhitelist.isKnownVidPid(device.getVendorId(), device.getProductId())) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Asks the user; the answer comes to the UsbStateListener as onPermissionResult.
     */
    public void requestPermission(Context context, UsbDevice device) {
        Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add the device and granted extras to the intent, which the
        // receiver reads back.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, pendingIntent);
    }

    public synchronized void openDevice(UsbDevice device) throws NoPermissionException, UsbDriverException {
        // Permission is checked first, so no connection is opened without it.
        if (!usbManager.hasPermission(device)) {
            throw new NoPermissionException("no permission for " + device.getDeviceName());
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new UsbDriverException("cannot open " + device.getDeviceName());
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // Every interface is claimed with force, which detaches a kernel driver if needed,
            // before the chip is queried.
            connection.claimInterface(device.getInterface(i), true);
        }
        // chipType may be null; driverFor then picks PlainSerialPort, and the log names the device
        // plain serial.
        ChipType chipType = ChipDetector.getChipType(connection, device);
        UsbSerialDriver driver = driverFor(chipType);
        ChipInfo chipInfo = driver.getChipInformation(device, chipType);
        if (chipInfo == null) {
            // Each failure after opening releases the interfaces and closes the connection before
            // throwing, so nothing stays claimed.
            release(device, connection);
            throw new UsbDriverException("incomplete port layout of " + device.getDeviceName());
        }
        // ChipInfo goes to the driver before initChip, as the driver contract needs for calls that
        // take a port.
        driver.setChipInformation(chipInfo);
        if (!driver.initChip(connection, device)) {
            release(device, connection);
            throw new UsbDriverException("chip init failed on " + device.getDeviceName());
        }
        Logger.log("opened " + device.getDeviceName() + " as " + (chipType == null ? "plain serial" : chipType.getChipName()));
        // The device is recorded only after init succeeds, so isConnected is false for any device
        // whose open threw.
        openDevices.put(device, new OpenDevice(connection, driver, chipInfo));
    }

    /**
     * Maps each chip type to a driver as listed: for example, CHIP_CH341 gets CH340Driver and the
     * CH343 types get CH341Driver. A null type, or any type not listed, falls through to
     * PlainSerialPort.
     */
    private static UsbSerialDriver driverFor(ChipType chipType) {
        if (chipType != null) {
            switch (chipType) {
                case CHIP_CH341:
                    return new CH340Driver();
                case CHIP_CH342F:
                case CHIP_CH342K:
                case CHIP_CH342GJ:
                    return new CH342Driver();
                case CHIP_CH343GP:
                case CHIP_CH343G_AUTOBAUD:
                case CHIP_CH343K:
                case CHIP_CH343J:
                    return new CH341Driver();
                case CHIP_CH344L:
                case CHIP_CH344Q:
                    return new CH344Driver();
                case CHIP_CH347T:
                    return new Ch347SerialPort();
                case CHIP_CH9101U:
                case CHIP_CH9101H:
                case CHIP_CH9101UH:
                case CHIP_CH9101RY:
                case CHIP_CH9101N:
                    return new Ch9101SerialPort();
                case CHIP_CH9102F:
                case CHIP_CH9102X:
                    return new Ch9102SerialPort();
                case CHIP_CH9103M:
                case CHIP_CH9104L:
                    return new Ch9103SerialPort();
                case CHIP_CH9143:
                    return new Ch9143SerialPort();
            }
        }
        return new PlainSerialPort();
    }

    public synchronized boolean isConnected(UsbDevice device) {
        return openDevices.containsKey(device);
    }

    public void disconnect(UsbDevice device) {
        // The reader is stopped and joined first, so it no longer reads from the connection that
        // release then closes.
        removeDataCallback(device);
        OpenDevice openDevice;
        synchronized (this) {
            // Removal happens under the lock, so only one of two racing disconnects gets the entry
            // and releases it.
            openDevice = openDevices.remove(device);
        }
        if (openDevice != null) {
            release(device, openDevice.connection);
        }
    }

    private static void release(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            connection.releaseInterface(device.getInterface(i));
        }
        connection.close();
        ChipDetector.forgetDevice(device);
    }

    public boolean setSerialParameter(UsbDevice device, int port, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) throws UsbDriverException {
        // opened throws for a device that is not open; the driver gets the same connection that
        // openDevice claimed.
        OpenDevice openDevice = opened(device);
        return openDevice.driver.setSerialParameters(openDevice.connection, device, port, baudRate, dataBits, stopBits, parity, flowControl);
    }

    public int writeData(UsbDevice device, int port, byte[] buffer, int length, int timeout) throws UsbDriverException {
        OpenDevice openDevice = opened(device);
        return openDevice.driver.writeData(openDevice.connection, port, buffer, length, timeout);
    }

    /**
     * The bytes that one read returns; empty when none came.
     */
    public byte[] readData(UsbDevice device, int port) throws UsbDriverException {
        OpenDevice openDevice = opened(device);
        // The buffer is one packet of the first port's bulk IN endpoint, whatever port is read.
        byte[] buffer = new byte[openDevice.chipInfo.getBufferSize()];
        int count = openDevice.driver.readData(openDevice.connection, port, buffer, 0, buffer.length);
        // A negative count means nothing came and gives an empty array; a count of 5 copies the
        // first 5 bytes.
        return Arrays.copyOf(buffer, Math.max(count, 0));
    }

    /**
     * Starts one background reader for the device, or hands the running one the new callback.
     */
    public void registerDataCallback(UsbDevice device, DataCallback callback) throws UsbDriverException {
        OpenDevice openDevice = opened(device);
        // Locking the OpenDevice makes setting the callback and starting the reader one step, so
        // two callers cannot start two readers.
        synchronized (openDevice) {
            openDevice.callback = callback;
            if (openDevice.reader == null) {
                openDevice.reader = new Thread(openDevice::readLoop, "uart-reader-" + device.getDeviceName());
                openDevice.reader.start();
            }
        }
    }

    /**
     * Stops the device's background reader and waits for it; does nothing when none runs.
     */
    public void removeDataCallback(UsbDevice device) {
        OpenDevice openDevice;
        synchronized (this) {
            openDevice = openDevices.get(device);
        }
        if (openDevice == null) {
            return;
        }
        Thread reader;
        // Both fields are cleared under the lock before the join, so the loop sees no callback and
        // a later register starts a fresh reader.
        synchronized (openDevice) {
            reader = openDevice.reader;
            openDevice.reader = null;
            openDevice.callback = null;
        }
        if (reader != null) {
            // The interrupt ends the loop at its next check, and join then waits for the thread to
            // finish.
            reader.interrupt();
            try {
                reader.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller when the wait is cut short; the
                // reader may then still be running.
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized OpenDevice opened(UsbDevice device) throws UsbDriverException {
        OpenDevice openDevice = openDevices.get(device);
        if (openDevice == null) {
            throw new UsbDriverException("device is not open: " + device);
        }
        return openDevice;
    }

    private static class OpenDevice {
        final UsbDeviceConnection connection;
        final UsbSerialDriver driver;
        final ChipInfo chipInfo;
        DataCallback callback;
        Thread reader;

        OpenDevice(UsbDeviceConnection connection, UsbSerialDriver driver, ChipInfo chipInfo) {
            this.connection = connection;
            this.driver = driver;
            this.chipInfo = chipInfo;
        }

        /**
         * Reads every port in turn until interrupted, handing each chunk to the callback.
         */
        void readLoop() {
            // One buffer is reused for all ports, and each chunk is copied out before the next
            // read overwrites it.
            byte[] buffer = new byte[chipInfo.getBufferSize()];
            // Interruption is checked once per pass over all ports, so the current pass finishes
            // before the thread stops.
            while (!Thread.currentThread().isInterrupted()) {
                for (int port = 0; port < chipInfo.getPortCount(); port++) {
                    try {
                        int count = driver.readData(connection, port, buffer, 0, buffer.length);
                        DataCallback current;
                        synchronized (this) {
                            // The callback is read under the lock each time, so a replacement
                            // takes effect on the next chunk, and after removal the null callback
                            // drops data.
                            current = callback;
                        }
                        // Zero or negative counts mean no data and are skipped; the callback gets
                        // a copy trimmed to count.
                        if (count > 0 && current != null) {
                            current.onDataReceived(port, Arrays.copyOf(buffer, count), count);
                        }
                    } catch (UsbDriverException e) {
                        Logger.log(e.getMessage());
                        // A driver error on any port is logged and ends the reader thread for the
                        // whole device.
                        return;
                    }
                }
            }
        }
    }
}
