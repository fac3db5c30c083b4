/*
 * Converts between a Java String and its UTF-8 bytes, with null mapping to null in both
 * directions.
 */
package messaging;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Encoding and decoding of messages consisting of a single optional string.
 */
public final class StringCodec implements Codec<String> {

    private static final Charset UTF8 = Charset.forName("UTF8");

    public static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {
    }

    @Override
    public String decode(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }

        final int offset;
        final byte[] bytes;
        final int length = buffer.remaining();
        // Array-backed buffers are decoded directly from their backing array, from the position on,
        // without copying and without moving the position. Other buffers are copied into a new
        // array, which advances their position to the limit.
        if (buffer.hasArray()) {
            bytes = buffer.array();
            offset = buffer.arrayOffset() + buffer.position();
        } else {
            bytes = new byte[length];
            buffer.get(bytes);
            offset = 0;
        }
        return new String(bytes, offset, length, UTF8);
    }

    @Override
    public ByteBuffer encode(String value) {
        if (value == null) {
            return null;
        }
        final byte[] bytes = value.getBytes(UTF8);
        // The returned direct buffer has its position left at the end of the written bytes.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }

}
