package common;

/**
 * Upper-case hex text of bytes, and bytes of hex text in either case.
 */
public class HexConverter {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String encode(byte[] data) {
        return encode(data, data.length);
    }

    /**
     * Encodes the first length bytes of data.
     */
    public static String encode(byte[] data, int length) {
        StringBuilder builder = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            builder.append(DIGITS[(data[i] >> 4) & 0xf]).append(DIGITS[data[i] & 0xf]);
        }
        return builder.toString();
    }

    /**
     * Throws IllegalArgumentException for text of odd length or with a character that is not a
     * hex digit.
     */
    public static byte[] decode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("hex text of odd length: " + hex);
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex text: " + hex);
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
