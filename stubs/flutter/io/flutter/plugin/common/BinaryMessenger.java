/*
 * Stand-in for the Flutter engine's messenger (the engine can't be had here): it carries byte
 * messages by channel name between the app and the Dart side.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /**
     * Sends the bytes before message's position to the Dart side.
     */
    void send(String channel, ByteBuffer message);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {

        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {

        /**
         * Answers with the bytes before reply's position; null is an empty answer.
         */
        void reply(ByteBuffer reply);
    }
}
