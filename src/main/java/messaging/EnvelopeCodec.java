/*
 * Turns method calls, successful results and error reports into direct byte buffers and back,
 * passing every value to the Serializer held by the instance. Each encoder fills a
 * Serializer.ByteStream and then copies exactly size() bytes into a newly allocated direct buffer.
 * Result and error envelopes begin with one flag byte, 0 for success and 1 for error, while method
 * calls carry no flag. The decoders switch the given buffer to native byte order and reject any
 * input that leaves bytes unread.
 */
package messaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import util.ThrowableUtils;

/**
 * Encodes method calls and result or error envelopes with a {@link Serializer}.
 */
public final class EnvelopeCodec implements MethodCodec {
    public static final EnvelopeCodec INSTANCE = new EnvelopeCodec(Serializer.INSTANCE);

    private final Serializer serializer;

    public EnvelopeCodec(Serializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Writes flag 1, then code, message, the details and stackTrace, in that order. A
     * Throwable is written as its stack trace string rather than as the object itself. Any other
     * object, including null, goes to the Serializer unchanged.
     */
    @Override
    public ByteBuffer encodeError(String code, String message, Object details, String stackTrace) {
        Serializer.ByteStream byteStream = new Serializer.ByteStream();
        byteStream.write(1);
        this.serializer.writeValue(byteStream, code);
        this.serializer.writeValue(byteStream, message);
        if (details instanceof Throwable) {
            serializer.writeValue(byteStream, ThrowableUtils.getStackTraceString((Throwable) details));
        } else {
            this.serializer.writeValue(byteStream, details);
        }
        this.serializer.writeValue(byteStream, stackTrace);
        // The copy is bounded by size() rather than by the length of buffer(). After put, the
        // returned buffer's position equals its capacity.
        ByteBuffer buffer = ByteBuffer.allocateDirect(byteStream.size());
        buffer.put(byteStream.buffer(), 0, byteStream.size());
        return buffer;
    }

    /**
     * Writes the method name and then the arguments, with no leading flag byte, matching the two
     * reads in decodeMethodCall.
     */
    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        Serializer.ByteStream byteStream = new Serializer.ByteStream();
        this.serializer.writeValue(byteStream, methodCall.method);
        this.serializer.writeValue(byteStream, methodCall.arguments);
        ByteBuffer buffer = ByteBuffer.allocateDirect(byteStream.size());
        buffer.put(byteStream.buffer(), 0, byteStream.size());
        return buffer;
    }

    /**
     * Uses the same layout as encodeError without the trailing stackTrace value: flag 1, code,
     * message, then the details or a Throwable's stack trace string.
     */
    @Override
    public ByteBuffer encodeErrorBasic(String code, String message, Object details) {
        Serializer.ByteStream byteStream = new Serializer.ByteStream();
        byteStream.write(1);
        this.serializer.writeValue(byteStream, code);
        this.serializer.writeValue(byteStream, message);
        if (details instanceof Throwable) {
            this.serializer.writeValue(byteStream, ThrowableUtils.getStackTraceString((Throwable) details));
        } else {
            this.serializer.writeValue(byteStream, details);
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(byteStream.size());
        buffer.put(byteStream.buffer(), 0, byteStream.size());
        return buffer;
    }

    /**
     * Writes flag 0 and the single result value; decodeEnvelope returns that value only when
     * nothing follows it.
     */
    @Override
    public ByteBuffer encodeResult(Object obj) {
        Serializer.ByteStream byteStream = new Serializer.ByteStream();
        byteStream.write(0);
        this.serializer.writeValue(byteStream, obj);
        ByteBuffer buffer = ByteBuffer.allocateDirect(byteStream.size());
        buffer.put(byteStream.buffer(), 0, byteStream.size());
        return buffer;
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer byteBuffer) {
        // Sets the byte order on the caller's own buffer, so the change is still in effect after
        // this method returns.
        byteBuffer.order(ByteOrder.nativeOrder());
        Object method = this.serializer.readValue(byteBuffer);
        Object arguments = this.serializer.readValue(byteBuffer);
        // A null or non-String method, or any byte left over after the arguments, marks the call
        // as corrupted.
        if (!(method instanceof String) || byteBuffer.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer byteBuffer) {
        byteBuffer.order(ByteOrder.nativeOrder());
        // Reads the flag at the current position; an empty buffer fails here with
        // BufferUnderflowException before any other check runs.
        byte flag = byteBuffer.get();
        if (flag == 0) {
            Object result = this.serializer.readValue(byteBuffer);
            if (!byteBuffer.hasRemaining()) {
                return result;
            }
        }
        // Trailing data after a success value is read as the rest of an error envelope.
        if (flag == 0 || flag == 1) {
            // For flag 1 these three values are code, message and details; for flag 0 they are
            // read from the bytes that follow the result already read.
            Object code = this.serializer.readValue(byteBuffer);
            Object message = this.serializer.readValue(byteBuffer);
            Object details = this.serializer.readValue(byteBuffer);
            // The error is accepted only if code is a String, message is null or a String, and the
            // buffer is fully consumed; details may be anything. It is then thrown as a
            // CallException rather than returned. Any other flag, or a failed check, ends in the
            // corrupted-envelope exception below.
            if ((code instanceof String) && (message == null || (message instanceof String)) && !byteBuffer.hasRemaining()) {
                throw new CallException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
