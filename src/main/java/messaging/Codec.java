package messaging;

import java.nio.ByteBuffer;

/**
 * Turns one message value into bytes and back.
 */
public interface Codec<T> {

    ByteBuffer encode(T value);

    T decode(ByteBuffer buffer);
}
