/*
 * Receives the USB attach, detach and permission-answer events that UartManager's broadcast
 * receiver passes on.
 */
package listener;

import android.hardware.usb.UsbDevice;

public interface UsbStateListener {

    void onDeviceAttached(UsbDevice device);

    void onDeviceDetached(UsbDevice device);

    void onPermissionResult(UsbDevice device, boolean granted);
}
