/*
 * Stand-in for the Flutter engine's Dart executor (the engine can't be had here). It plays the
 * messenger between the app and a Dart side that a host drives by hand: the host hands in a
 * message with handleMessageFromDart and gets the reply back, and takes what the app sent.
 */
package io.flutter.embedding.engine.dart;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final List<ByteBuffer> sent = new ArrayList<>();

    @Override
    public synchronized void send(String channel, ByteBuffer message) {
        sent.add(received(message));
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Delivers a message from the Dart side to the channel's handler and returns its reply: null
     * when the reply is empty, or when no handler is set or the handler does not answer at once.
     */
    public ByteBuffer handleMessageFromDart(String channel, ByteBuffer message) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        ByteBuffer[] reply = new ByteBuffer[1];
        if (handler != null) {
            handler.onMessage(received(message), answer -> reply[0] = answer == null ? null : received(answer));
        }
        return reply[0];
    }

    /**
     * Takes the messages the app has sent to the Dart side since the last call.
     */
    public synchronized List<ByteBuffer> takeSentMessages() {
        List<ByteBuffer> messages = new ArrayList<>(sent);
        sent.clear();
        return messages;
    }

    /**
     * What the other side gets: a fresh buffer of the bytes written before position.
     */
    private static ByteBuffer received(ByteBuffer message) {
        ByteBuffer written = message.duplicate();
        written.flip();
        ByteBuffer copy = ByteBuffer.allocateDirect(written.remaining());
        copy.put(written);
        copy.flip();
        return copy;
    }
}
