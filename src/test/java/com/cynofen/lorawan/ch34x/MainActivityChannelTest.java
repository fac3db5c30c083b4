/*
 * Calls MainActivity's channel methods that need no adapter: the USB-host feature check, the
 * platform version, the AES encrypt and decrypt pair, unknown methods, a bad hex write and the
 * storage permission asked for at start.
 */
package com.cynofen.lorawan.ch34x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import messaging.CallException;

public class MainActivityChannelTest extends AppTestBase {

    @Test
    public void enableAnswersTheUsbHostFeature() {
        // The feature is off by default under Robolectric, so the first answer is false until the
        // shadow package manager enables it.
        assertEquals(false, call("enable"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        assertEquals(true, call("enable"));
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion"));
    }

    @Test
    public void aesDecryptZeroTurnsAesEncryptZeroBack() {
        String plain = "aGVsbG8gd29ybGQ=";
        String cipher = (String) call("aesEncryptZero", "str", plain);
        // For this input the cipher text is 24 characters, and decrypting it gives back the exact
        // input.
        assertEquals(24, cipher.length());
        assertEquals(plain, call("aesDecryptZero", "str", cipher));
    }

    @Test
    public void unknownMethodAndAesWithoutStrAreNotImplemented() {
        // A call to an unknown method and an AES call missing "str" both get no reply, which call
        // reports as NOT_IMPLEMENTED.
        assertSame(NOT_IMPLEMENTED, call("noSuchMethod"));
        assertSame(NOT_IMPLEMENTED, call("aesEncryptZero"));
        assertSame(NOT_IMPLEMENTED, call("aesDecryptZero"));
    }

    @Test
    public void onWriteHexWithTextThatIsNotHexAnswersAnError() {
        // Text that is not hex comes back as an error envelope with code "error" whose message
        // quotes the text; call rethrows it as CallException.
        CallException error = assertThrows(CallException.class, () -> call("onWriteHex", "content", "zz"));
        assertEquals("error", error.code);
        assertTrue(error.getMessage().contains("zz"));
    }

    @Test
    public void storagePermissionIsRequestedAtStart() {
        // The request was made during setup in startApp, before the test body runs.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }
}
