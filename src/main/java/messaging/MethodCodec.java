package messaging;

import java.nio.ByteBuffer;

/**
 * Turns method calls and their result or error envelopes into bytes and back.
 */
public interface MethodCodec {

    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer byteBuffer);

    ByteBuffer encodeResult(Object obj);

    ByteBuffer encodeError(String name, String channel, Object object, String stackTrace);

    ByteBuffer encodeErrorBasic(String name, String channel, Object object);

    Object decodeEnvelope(ByteBuffer byteBuffer);
}
