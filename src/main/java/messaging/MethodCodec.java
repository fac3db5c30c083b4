package messaging;

import java.nio.ByteBuffer;

/**
 * Turns method calls and their result or error envelopes into bytes and back.
 */
public interface MethodCodec {

    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer byteBuffer);

    ByteBuffer encodeResult(Object obj);

    ByteBuffer encodeError(String code, String message, Object details, String stackTrace);

    ByteBuffer encodeErrorBasic(String code, String message, Object details);

    Object decodeEnvelope(ByteBuffer byteBuffer);
}
