/*
 * Identifies which serial bridge chip sits behind a USB device by sending vendor control-in
 * requests and decoding the reply bytes into a ChipType, and caches each successful answer per
 * device. getChipType is the entry point: it checks the shared concurrent cache and otherwise
 * calls detectChipType. detectChipType reads a first reply and then either maps it directly,
 * passes its third byte to chipFromVersion, or passes a probe code to chipFromProbe, which may
 * send a second request. A null result means the device was not recognised; it is never cached, so
 * detection runs again on the next call.
 */
package chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.concurrent.ConcurrentHashMap;

import driver.ChipReader;
import common.HexConverter;
import log.Logger;

public class ChipDetector {
    /**
     * Shared by all callers and keyed by the UsbDevice object; ConcurrentHashMap rejects null
     * keys, so passing a null device to getChipType or forgetDevice throws NullPointerException.
     */
    private static ConcurrentHashMap<UsbDevice, ChipType> deviceChipCache = new ConcurrentHashMap<>();

    static ChipType chipFromVersion(byte byte0, byte byte1, byte version) {
        ChipType deviceType = null;

        // The top five bits select the family and the low two bits the variant; for example
        // version 0x29 gives 0x29 & 0xf8 = 40 and 0x29 & 3 = 1, so the result is CHIP_CH343K.
        // Family 8 and any family not listed return null. Variants 2 and 3 of family 56 also
        // return null, as do variants other than 3 of families 64 and 72.
        switch (version & 0xf8) {
            case 8:
                break;
            case 16:
                deviceType = (version & 3) == 0 ? ChipType.CHIP_CH344L : ChipType.CHIP_CH344Q;
                break;
            case 24:
                deviceType = ChipType.CHIP_CH347T;
                break;
            case 32:
                switch (version & 3) {
                    case 0:
                        deviceType = ChipType.CHIP_CH342F;
                        break;
                    case 1:
                        deviceType = ChipType.CHIP_CH342GJ;
                        break;
                    default:
                        deviceType = ChipType.CHIP_CH342K;
                        break;
                }
                break;
            case 40:
                switch (version & 3) {
                    case 0:
                        deviceType = ChipType.CHIP_CH343GP;
                        break;
                    case 1:
                        deviceType = ChipType.CHIP_CH343K;
                        break;
                    case 2:
                        deviceType = ChipType.CHIP_CH343J;
                        break;
                    default:
                        deviceType = ChipType.CHIP_CH343G_AUTOBAUD;
                }
                break;
            case 48:
                switch (version & 0x3) {
                    case 0:
                        deviceType = ChipType.CHIP_CH9101U;
                        break;
                    case 1:
                        deviceType = ChipType.CHIP_CH9101H;
                        break;
                    default:
                        deviceType = ChipType.CHIP_CH9101RY;
                        break;
                }
                break;
            case 56:
                switch (version & 0x3) {
                    case 0:
                        deviceType = ChipType.CHIP_CH9102F;
                        break;
                    case 1:
                        deviceType = ChipType.CHIP_CH9102X;
                        break;
                    default:
                        break;
                }
                break;
            case 64:
                if ((version & 3) == 3) {
                    deviceType = ChipType.CHIP_CH9103M;
                }
                break;
            case 72:
                if ((version & 3) == 3) {
                    deviceType = ChipType.CHIP_CH9103M;
                }
                break;
        }
        return deviceType;
    }

    static ChipType chipFromProbe(UsbDeviceConnection connection, byte probeCode) {
        ChipType deviceType = null;
        // The probe byte is masked to 0–255 so codes above 127, which are negative as a Java byte,
        // can still match. Codes 8 and 9 are resolved by a second control-in read whose first
        // three bytes are compared against fixed patterns, and every unlisted code yields null.
        switch (probeCode & 0xff) {
            case 1:
                deviceType = ChipType.CHIP_CH343K;
                break;
            case 2:
                deviceType = ChipType.CHIP_CH343J;
                break;
            case 8: {
                byte[] version = new byte[8];
                int size = ChipReader.controlIn(connection, -87, 0, 0, version, 200);
                // A negative size is treated as a failed read: nothing is logged and the type
                // stays null.
                if (size >= 0) {
                    Logger.log("try get chip type #2:" + HexConverter.encode(version, size));
                }
                // A reply shorter than three bytes cannot be compared against the patterns, so it
                // leaves the type null, as does a reply that matches none of them.
                if (size >= 3) {
                    if ((version[0] & 0xff) == (0x80 | 0x20) && (version[1] & 0xff) == (0x40 | 0x80)) {
                        deviceType = ChipType.CHIP_CH343GP;
                    } else if ((version[0] & 0xff) == (0x80 | 0x40 | 0x20) && (version[1] & 0xff) == 0xb7 && (version[2] & 0xff) == (0x40)) {
                        deviceType = ChipType.CHIP_CH9102F;
                    } else if ((version[0] & 0xff) == 0x6c && (version[1] & 0xff) == 0x88 && (version[2] & 0xff) == 0xc
                            || (version[0] & 0xff) == (0x8 | 0x4) && (version[1] & 0xff) == (0x80 | 0x40 | 0x20 | 0x4 | 0x2 | 0x1) && (version[2] & 0xff) == (0x40)) {
                        deviceType = ChipType.CHIP_CH9101UH;
                    }
                }
                break;
            }
            case 9: {
                byte[] version = new byte[8];
                int size = ChipReader.controlIn(connection, -87, 0, 0, version, 200);
                if (size >= 0) {
                    Logger.log("try get chip type #2:" + HexConverter.encode(version, size));
                }
                if (size >= 3) {
                    if ((version[0] & 0xff) == 0xe0 && (version[1] & 0xff) == 0x6b && (version[2] & 0xff) == 0x48) {
                        deviceType = ChipType.CHIP_CH9102X;
                    } else if ((version[0] & 0xff) == 0x48 && (version[1] & 0xff) == 0x94 && (version[2] & 0xff) == 0xc) {
                        deviceType = ChipType.CHIP_CH9101N;
                    }
                }
                break;
            }
            case 10:
                deviceType = ChipType.CHIP_CH9101RY;
                break;
            case 24:
                deviceType = ChipType.CHIP_CH343G_AUTOBAUD;
                break;
            case 65:
                deviceType = ChipType.CHIP_CH342K;
                break;
            case 72:
                deviceType = ChipType.CHIP_CH342F;
                break;
            case 75:
                deviceType = ChipType.CHIP_CH9103M;
                break;
        }
        return deviceType;
    }

    public static ChipType getChipType(UsbDeviceConnection connection, UsbDevice usbDevice) {
        ChipType deviceType = deviceChipCache.get(usbDevice);
        if (deviceType == null) {
            deviceType = detectChipType(connection, usbDevice);
            // Only non-null results are stored, so an unrecognised device or a failed read is
            // probed again on every call.
            if (deviceType != null) {
                deviceChipCache.put(usbDevice, deviceType);
            }
        }

        return deviceType;
    }

    /**
     * Call this when a device goes away, so that a later lookup for the same device runs detection
     * again instead of returning the stored type.
     */
    public static void forgetDevice(UsbDevice usbDevice) {
        deviceChipCache.remove(usbDevice);
    }

    public static ChipType detectChipType(UsbDeviceConnection connection, UsbDevice usbDevice) {
        ChipType deviceType;
        // This device is recognised by vendor and product id alone, before any control transfer is
        // sent.
        if (usbDevice.getVendorId() == 6790 && usbDevice.getProductId() == 0x55d6) {
            return ChipType.CHIP_CH9143;
        }

        byte[] resp = new byte[8];

        int ret = ChipReader.controlIn(connection, 95, 0, 0, resp, 200);

        // ret is used as the reply length, and a reply needs at least two bytes before byte0 and
        // byte1 mean anything; this check also catches any negative return value.
        if (ret <= 1) {
            return null;
        }
        Logger.log("try get chip type #1:" + HexConverter.encode(resp, ret));
        byte byte0 = resp[0];
        byte byte1 = resp[1];
        byte byte2 = resp[2];
        deviceType = null;

        // A first byte below 0x40 gives CHIP_CH341 whatever the length. Otherwise the reply length
        // picks the branch, and lengths other than 2, 3 and 5 leave the result null.
        if ((byte0 & 0xff) >= 0x40) {
            if (ret == 0x2) {
                // With a two-byte reply the second byte decides: 0 gives CH341, 0xc0 gives CH344L,
                // 0xc1 gives CH344Q, and any other value goes to chipFromProbe as a probe code.
                if (byte1 == 0) {
                    deviceType = ChipType.CHIP_CH341;
                } else if ((byte1 & 0xff) != 0xc0) {
                    if ((byte1 & 0xff) == 0xc1) {
                        deviceType = ChipType.CHIP_CH344Q;
                    } else {
                        deviceType = chipFromProbe(connection, byte1);
                    }
                } else {
                    deviceType = ChipType.CHIP_CH344L;
                }
            } else if (ret == 0x3 || ret == 0x5) {
                // Only five-byte replies can become CH9104L or CH344L. For example ret 5 with
                // byte2 0x42 gives 0x42 & 0xf8 = 0x40 and selects CH9104L. With ret 3 the same
                // byte goes to chipFromVersion, where family 64 with low bits 2 yields null.
                if ((byte2 & 0xf8) == 0x40 && ret == 0x5) {
                    deviceType = ChipType.CHIP_CH9104L;
                } else if ((byte2 & 0xf8) != 0x30 || ret != 0x5) {
                    deviceType = chipFromVersion(byte0, byte1, byte2);
                } else {
                    deviceType = ChipType.CHIP_CH344L;
                }
            }
        } else {
            deviceType = ChipType.CHIP_CH341;
        }
        return deviceType;
    }
}
