/*
 * Tests ChipDetector and VidPidWhitelist against simulated devices under Robolectric. Each
 * detection case builds a device with LoopbackChip and plugs it with a canned reply. It then opens
 * the device through the application's UsbManager and passes the connection to detectChipType; the
 * expected chip follows from the product id together with the reply bytes. chipFromVersion and
 * chipFromProbe are checked directly as pure byte-to-chip mappings. The getChipType case shows
 * that results are cached per device until forgetDevice, and the whitelist is rechecked under a
 * locale that formats numbers with Thai digits.
 */
package chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import usbchip.LoopbackChip;

@RunWith(RobolectricTestRunner.class)
public class ChipDetectorTest {

    /**
     * Takes ints so cases can write 0xc0 without casts; each value keeps only its low 8 bits when
     * narrowed to a byte.
     */
    private static UsbDeviceConnection open(UsbDevice device, int... answer) {
        byte[] bytes = new byte[answer.length];
        for (int i = 0; i < answer.length; i++) {
            bytes[i] = (byte) answer[i];
        }
        // The device is plugged with permission granted and the reply bytes attached before
        // openDevice, so the returned connection belongs to that prepared device.
        LoopbackChip.plug(device, true, bytes);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        return usbManager.openDevice(device);
    }

    private static ChipType detect(int productId, int... answer) {
        // The same first two arguments are passed to isKnownVidPid in the whitelist test, so 6790
        // is the vendor id and productId the product id.
        UsbDevice device = LoopbackChip.device(6790, productId, LoopbackChip.singleInterface());
        return ChipDetector.detectChipType(open(device, answer), device);
    }

    @Test
    public void detectChipTypeReadsTheVersionAnswer() {
        // With first byte 0x30 or 0x40 and second byte 0x00, this product id gives CH341 either
        // way; for 21973 the second byte picks the chip (0xc0 gives CH344L, 0xc1 gives CH344Q).
        assertEquals(ChipType.CHIP_CH341, detect(29987, 0x30, 0x00));
        assertEquals(ChipType.CHIP_CH341, detect(29987, 0x40, 0x00));
        assertEquals(ChipType.CHIP_CH344L, detect(21973, 0x40, 0xc0));
        assertEquals(ChipType.CHIP_CH344Q, detect(21973, 0x40, 0xc1));
        assertEquals(ChipType.CHIP_CH343K, detect(21971, 0x40, 0x01));
        // A first byte of 0x41 leads to a longer reply: three bytes are enough for CH9102F, while
        // the CH9104L and 0x41 CH344L cases supply five.
        assertEquals(ChipType.CHIP_CH9102F, detect(21972, 0x41, 0x00, 0x38));
        assertEquals(ChipType.CHIP_CH9104L, detect(21972, 0x41, 0x00, 0x40, 0, 0));
        assertEquals(ChipType.CHIP_CH344L, detect(21973, 0x41, 0x00, 0x30, 0, 0));
        // No reply bytes at all still yields CH9143, so this product id is settled without reading
        // an answer.
        assertEquals(ChipType.CHIP_CH9143, detect(0x55d6));
        // A reply one byte short gives null instead of an exception.
        assertNull(detect(29987, 0x30));
    }

    @Test
    public void chipFromVersionMapsTheVersionByte() {
        // Only the third byte varies in these cases; the first two are zero. Unmapped values such
        // as 0x08, 0x3a and 0x48 between the known ones give null.
        assertNull(ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x08));
        assertEquals(ChipType.CHIP_CH344L, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x10));
        assertEquals(ChipType.CHIP_CH344Q, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x11));
        assertEquals(ChipType.CHIP_CH347T, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x18));
        assertEquals(ChipType.CHIP_CH342GJ, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x21));
        assertEquals(ChipType.CHIP_CH342K, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x23));
        assertEquals(ChipType.CHIP_CH343J, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x2a));
        assertEquals(ChipType.CHIP_CH343G_AUTOBAUD, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x2b));
        assertEquals(ChipType.CHIP_CH9101RY, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x32));
        assertEquals(ChipType.CHIP_CH9102X, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x39));
        assertNull(ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x3a));
        assertEquals(ChipType.CHIP_CH9103M, ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x4b));
        assertNull(ChipDetector.chipFromVersion((byte) 0, (byte) 0, (byte) 0x48));
    }

    @Test
    public void chipFromProbeMapsTheSecondByte() {
        // The first argument is null throughout, so these results come from the second byte alone;
        // 3 has no mapping and gives null.
        assertEquals(ChipType.CHIP_CH343J, ChipDetector.chipFromProbe(null, (byte) 2));
        assertEquals(ChipType.CHIP_CH9101RY, ChipDetector.chipFromProbe(null, (byte) 10));
        assertEquals(ChipType.CHIP_CH343G_AUTOBAUD, ChipDetector.chipFromProbe(null, (byte) 24));
        assertEquals(ChipType.CHIP_CH342K, ChipDetector.chipFromProbe(null, (byte) 65));
        assertEquals(ChipType.CHIP_CH342F, ChipDetector.chipFromProbe(null, (byte) 72));
        assertEquals(ChipType.CHIP_CH9103M, ChipDetector.chipFromProbe(null, (byte) 75));
        assertNull(ChipDetector.chipFromProbe(null, (byte) 3));
    }

    @Test
    public void getChipTypeCachesUntilForgetDevice() {
        // The first reply (0x30, 0x00) makes the cached type CH341 even though the product id is
        // 21973.
        UsbDevice device = LoopbackChip.device(6790, 21973, LoopbackChip.singleInterface());
        assertEquals(ChipType.CHIP_CH341, ChipDetector.getChipType(open(device, 0x30, 0x00), device));
        // A new connection carries the CH344L reply, yet the cached CH341 is still returned.
        UsbDeviceConnection connection = open(device, 0x40, 0xc0);
        assertEquals(ChipType.CHIP_CH341, ChipDetector.getChipType(connection, device));
        // Once the cache entry is dropped, the same connection's reply is read again and CH344L
        // results.
        ChipDetector.forgetDevice(device);
        assertEquals(ChipType.CHIP_CH344L, ChipDetector.getChipType(connection, device));
    }

    @Test
    public void whitelistKnowsTheWchAdapters() {
        assertTrue(VidPidWhitelist.isKnownVidPid(6790, 29987));
        assertTrue(VidPidWhitelist.isKnownVidPid(6790, 21972));
        assertFalse(VidPidWhitelist.isKnownVidPid(6790, 1));
        assertFalse(VidPidWhitelist.isKnownVidPid(1027, 29987));
        // The default locale is saved and restored in finally so later tests are not affected by
        // the change.
        Locale locale = Locale.getDefault();
        // The Thai numbering extension makes formatted numbers use Thai digits; the lookup must
        // still match the ids.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        try {
            assertTrue(VidPidWhitelist.isKnownVidPid(6790, 29987));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
