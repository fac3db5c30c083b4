/*
 * Stand-in for the phone's USB permission dialog (no phone here): a Robolectric shadow of
 * UsbManager whose requestPermission answers as the dialog does when the user allows. It grants,
 * then sends the app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 */
package usbchip;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class AllowingUsbManager extends ShadowUsbManager {

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        grantPermission(device);
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
