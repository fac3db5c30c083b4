/*
 * Encodes a value by writing a one-byte type tag, then its payload, recursing into map keys and
 * values; decoding reads the tag and mirrors each case. writeValue fills a ByteStream, whose array
 * is exposed for sending. readValue consumes from the current position of a ByteBuffer and leaves
 * it just past the value it read.
 */
package messaging;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes and reads the values the channel carries (null, Boolean, Integer, String and Map) with
 * the type tags of Flutter's standard message codec. Numbers and sizes are in native byte order;
 * readValue expects a buffer already set to it.
 */
public class Serializer {
    public static final Serializer INSTANCE = new Serializer();

    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte STRING = 7;
    private static final byte MAP = 13;

    public void writeValue(ByteStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            // Booleans carry no payload; the tag alone is the value.
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer) {
            stream.write(INT);
            writeInt(stream, (Integer) value);
        } else if (value instanceof String) {
            stream.write(STRING);
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            // The size written is the UTF-8 byte count, not the char count: "é" is one char but
            // writes size 2.
            writeSize(stream, bytes.length);
            stream.write(bytes, 0, bytes.length);
        } else if (value instanceof Map) {
            stream.write(MAP);
            Map<?, ?> map = (Map<?, ?>) value;
            // A map writes its entry count, then each key and value in iteration order. Every
            // nested key and value must itself be one of the supported kinds.
            writeSize(stream, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            // Any other type, such as Long or Double, is rejected here.
            throw new IllegalArgumentException("Unsupported value: " + value + " of " + value.getClass());
        }
    }

    public Object readValue(ByteBuffer buffer) {
        byte type = buffer.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case STRING: {
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case MAP: {
                int size = readSize(buffer);
                // Decoded maps are HashMaps, so the sender's entry order is not kept.
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    Object key = readValue(buffer);
                    map.put(key, readValue(buffer));
                }
                return map;
            }
            default:
                // A tag outside the six cases this class writes ends decoding with an exception.
                throw new IllegalArgumentException("Message corrupted: type " + type);
        }
    }

    /**
     * A size below 254 takes one byte; up to 0xffff, 254 and two bytes; else 255 and four bytes.
     */
    private static void writeSize(ByteStream stream, int size) {
        // Sizes 0 through 253 fit in the marker byte itself. For example, 300 is written as 254
        // then two bytes, and 70000 as 255 then four bytes.
        if (size < 254) {
            stream.write(size);
        } else if (size <= 0xffff) {
            stream.write(254);
            writeChar(stream, size);
        } else {
            stream.write(255);
            writeInt(stream, size);
        }
    }

    private static int readSize(ByteBuffer buffer) {
        // Masking with 0xff reads the marker as 0..255, since Java bytes are signed and 254 would
        // otherwise read as -2.
        int first = buffer.get() & 0xff;
        if (first < 254) {
            return first;
        } else if (first == 254) {
            // getChar reads the two bytes as an unsigned 0..65535, matching writeChar; this needs
            // the buffer set to native order, the order writeChar uses.
            return buffer.getChar();
        }
        return buffer.getInt();
    }

    private static void writeChar(ByteStream stream, int value) {
        stream.write(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putChar((char) value).array(), 0, 2);
    }

    private static void writeInt(ByteStream stream, int value) {
        stream.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value).array(), 0, 4);
    }

    /**
     * A growable byte buffer whose backing array can be read without a copy.
     */
    public static final class ByteStream extends ByteArrayOutputStream {
        /**
         * Returns the live backing array, which may be longer than size(); only the first size()
         * bytes are written data.
         */
        public byte[] buffer() {
            return buf;
        }
    }
}
