/*
 * Checks the byte formats of EnvelopeCodec, Serializer and StringCodec. Results, errors and method
 * calls are encoded, flipped as a messenger would pass them on, and decoded back. Hand-built byte
 * sequences then show which malformed envelopes and calls are refused with
 * IllegalArgumentException. The serializer cases fix the type tags (0 null, 3 int, 7 string),
 * native byte order and string length headers. StringCodec is checked for UTF-8, buffer position
 * handling and null pass-through.
 */
package messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CodecTest {
    private final EnvelopeCodec codec = EnvelopeCodec.INSTANCE;

    /** The written bytes of an encoder's buffer, as the messenger passes them on. */
    private static ByteBuffer written(ByteBuffer encoded) {
        // Encoders leave the position after the last written byte; flip makes that position the
        // limit and rewinds to 0, so the decoder reads only what was written.
        encoded.flip();
        return encoded;
    }

    private static ByteBuffer bytes(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length);
        for (int value : values) {
            buffer.put((byte) value);
        }
        buffer.flip();
        return buffer;
    }

    /**
     * The map holds a negative int, both booleans, a non-ASCII string, a null value and a nested
     * map; a fresh copy is built for each comparison.
     */
    private static Map<String, Object> sampleMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("baudRate", -9600);
        map.put("async", true);
        map.put("off", false);
        map.put("content", "héllo");
        map.put("none", null);
        map.put("nested", new HashMap<>(Map.of("k", "v")));
        return map;
    }

    @Test
    public void resultRoundTrips() {
        assertEquals(sampleMap(), codec.decodeEnvelope(written(codec.encodeResult(sampleMap()))));
        // A null result survives the round trip as null, not as an error.
        assertNull(codec.decodeEnvelope(written(codec.encodeResult(null))));
    }

    @Test
    public void errorRoundTripsAsCallException() {
        CallException error = assertThrows(CallException.class,
                () -> codec.decodeEnvelope(written(codec.encodeErrorBasic("code", "message", 7))));
        assertEquals("code", error.code);
        assertEquals("message", error.getMessage());
        // The details value comes back as the Integer 7.
        assertEquals(7, error.details);
        CallException withThrowable = assertThrows(CallException.class,
                () -> codec.decodeEnvelope(written(codec.encodeErrorBasic("error", null, new IllegalStateException("boom")))));
        // A Throwable passed as details becomes its stack-trace text, which starts with the
        // exception's class and message.
        assertTrue(((String) withThrowable.details).startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void encodeErrorWritesFlagNameChannelObjectAndStackTrace() {
        // Values are read in native byte order, the order the serializer writes ints in.
        ByteBuffer encoded = written(codec.encodeError("code", "message", null, "trace")).order(ByteOrder.nativeOrder());
        // Flag byte 1 marks an error, followed by code, message, details and stack trace, with
        // nothing left over.
        assertEquals(1, encoded.get());
        Object[] values = {Serializer.INSTANCE.readValue(encoded), Serializer.INSTANCE.readValue(encoded),
                Serializer.INSTANCE.readValue(encoded), Serializer.INSTANCE.readValue(encoded)};
        assertArrayEquals(new Object[]{"code", "message", null, "trace"}, values);
        assertEquals(0, encoded.remaining());
    }

    @Test
    public void methodCallRoundTrips() {
        MethodCall call = codec.decodeMethodCall(written(codec.encodeMethodCall(new MethodCall("config", sampleMap()))));
        assertEquals("config", call.method);
        assertEquals(sampleMap(), call.arguments);
        assertEquals(-9600, call.argument("baudRate"));
        assertNull(new MethodCall("m", null).argument("baudRate"));
    }

    @Test
    public void corruptedEnvelopesAreRefused() {
        // Flag 2; a result with stray bytes after it; an error whose code is not a String;
        // an error with a trailing value, as encodeError writes it.
        ByteBuffer[] corrupted = {bytes(2, 0), bytes(0, 0, 0, 0, 0), bytes(1, 3, 1, 0, 0, 0, 0, 0),
                written(codec.encodeError("code", "message", null, "trace"))};
        // Every case must fail with exactly "Envelope corrupted", not with some other exception.
        for (ByteBuffer envelope : corrupted) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> codec.decodeEnvelope(envelope));
            assertEquals("Envelope corrupted", e.getMessage());
        }
    }

    @Test
    public void resultFollowedByAnErrorIsReadAsTheError() {
        // The bytes are result flag 0 and null, then string "c" (tag 7, length 1) and two nulls;
        // decoding throws CallException with code "c".
        ByteBuffer envelope = bytes(0, 0, 7, 1, 'c', 0, 0);
        assertEquals("c", assertThrows(CallException.class, () -> codec.decodeEnvelope(envelope)).code);
    }

    @Test
    public void corruptedMethodCallsAreRefused() {
        // The cases are a null method name, the int 1 as a name, and name "m" with null arguments
        // followed by one stray null.
        ByteBuffer[] corrupted = {bytes(0, 0), bytes(3, 1, 0, 0, 0, 0), bytes(7, 1, 'm', 0, 0)};
        for (ByteBuffer message : corrupted) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> codec.decodeMethodCall(message));
            assertEquals("Method call corrupted", e.getMessage());
        }
    }

    @Test
    public void serializerUsesTheStandardTagsAndSizes() {
        Serializer.ByteStream stream = new Serializer.ByteStream();
        Serializer.INSTANCE.writeValue(stream, 1);
        // The int 1 is tag 3 followed by four native-order bytes, five bytes in all.
        ByteBuffer one = ByteBuffer.allocate(5).order(ByteOrder.nativeOrder()).put((byte) 3).putInt(1);
        assertArrayEquals(one.array(), Arrays.copyOf(stream.buffer(), stream.size()));
        for (int length : new int[]{253, 254, 0xffff, 0x10000}) {
            String text = "x".repeat(length);
            stream = new Serializer.ByteStream();
            Serializer.INSTANCE.writeValue(stream, text);
            // The header is the tag plus one length byte below 254, or tag, marker and two length
            // bytes up to 0xffff, or tag, marker and four length bytes above: 253 gives 255 bytes,
            // 254 gives 258, 0x10000 gives 65542.
            int header = length < 254 ? 2 : length <= 0xffff ? 4 : 6;
            assertEquals(header + length, stream.size());
            ByteBuffer buffer = ByteBuffer.wrap(stream.buffer(), 0, stream.size()).order(ByteOrder.nativeOrder());
            assertEquals(text, Serializer.INSTANCE.readValue(buffer));
        }
    }

    @Test
    public void serializerRefusesOtherValuesAndTags() {
        // Long values and byte arrays are not written even when they are small, and tag 6 is
        // refused on read.
        assertThrows(IllegalArgumentException.class, () -> Serializer.INSTANCE.writeValue(new Serializer.ByteStream(), 1L));
        assertThrows(IllegalArgumentException.class, () -> Serializer.INSTANCE.writeValue(new Serializer.ByteStream(), new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> Serializer.INSTANCE.readValue(bytes(6)));
    }

    @Test
    public void stringCodecRoundTripsUtf8AndNull() {
        ByteBuffer encoded = StringCodec.INSTANCE.encode("héllo");
        // "héllo" is six UTF-8 bytes because é takes two, and encode leaves the position after
        // them.
        assertEquals(6, encoded.position());
        assertEquals("héllo", StringCodec.INSTANCE.decode(written(encoded)));
        ByteBuffer heap = ByteBuffer.wrap("héllo".getBytes(StandardCharsets.UTF_8));
        assertEquals("héllo", StringCodec.INSTANCE.decode(heap));
        // Decoding a heap buffer leaves its position unchanged.
        assertEquals(0, heap.position());
        heap.position(3);
        // Decoding starts at the current position, so starting at 3 skips "hé".
        assertEquals("llo", StringCodec.INSTANCE.decode(heap));
        // Null passes through both directions as null.
        assertNull(StringCodec.INSTANCE.encode(null));
        assertNull(StringCodec.INSTANCE.decode(null));
    }
}
