/*
 * Stand-in for the Flutter engine's BinaryMessenger (host program, not rebuilt). Messages pass as
 * plain objects instead of encoded bytes; FlutterEngine's DartExecutor carries them.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives a message sent on a channel name and answers it through reply. */
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message from the platform side to the Dart handler of that channel name. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets, or with null removes, the platform side's handler of that channel name. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
