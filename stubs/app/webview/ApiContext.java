/*
 * Stand-in for webview_flutter_android's API registrar (third-party plugin piece): the instance
 * manager, the messenger and the codec that messages to Dart use.
 */
package app.webview;

import app.webkit.InstanceManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public final class ApiContext {
    public final InstanceManager instanceManager;
    public final BinaryMessenger messenger;
    private final MessageCodec<Object> codec = new MessageCodec<Object>() { };

    public ApiContext(InstanceManager instanceManager, BinaryMessenger messenger) {
        this.instanceManager = instanceManager;
        this.messenger = messenger;
    }

    public MessageCodec<Object> codec() {
        return codec;
    }
}
