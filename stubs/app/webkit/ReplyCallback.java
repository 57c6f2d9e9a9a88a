/*
 * Stand-in for webview_flutter_android's reply handling (third-party plugin piece): turns Dart's
 * reply into the callback's outcome. A list of one or none is success, [code, message, details] an
 * error, and anything else a channel that could not be reached.
 */
package app.webkit;

import app.function.ReplyCollector;

import com.google.crypto.tink.shaded.protobuf.e_2;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

public class ReplyCallback implements BasicMessageChannel.Reply<Object> {
    public final ReplyCollector callback;
    public final int id;

    public ReplyCallback(ReplyCollector callback, int id) {
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void reply(Object reply) {
        if (!(reply instanceof List)) {
            callback.invoke(e_2.q("channel-error", "Unable to establish connection on channel.", ""));
        } else if (((List<?>) reply).size() > 1) {
            List<?> error = (List<?>) reply;
            callback.invoke(e_2.q((String) error.get(0), (String) error.get(1), error.get(2)));
        } else {
            callback.invoke(kotlin.Unit.INSTANCE);
        }
    }
}
