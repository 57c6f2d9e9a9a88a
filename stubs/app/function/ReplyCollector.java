/*
 * Stand-in for webview_flutter_android's callback of a message to Dart (third-party plugin piece):
 * keeps the last outcome, kotlin.Unit for success or the error value.
 */
package app.function;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ReplyCollector implements Function1<Object, Unit> {
    public final int kind;
    public volatile Object outcome;

    public ReplyCollector(int kind) {
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object outcome) {
        this.outcome = outcome;
        return Unit.INSTANCE;
    }
}
