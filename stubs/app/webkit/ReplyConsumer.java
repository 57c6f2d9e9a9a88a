/*
 * Stand-in for webview_flutter_android's reply handling (third-party plugin piece), as
 * ReplyCallback.
 */
package app.webkit;

import app.function.ReplyCollector;

public final class ReplyConsumer extends ReplyCallback {
    public ReplyConsumer(ReplyCollector callback, int id) {
        super(callback, id);
    }
}
