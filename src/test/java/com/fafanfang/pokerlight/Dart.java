/*
 * Sends MethodCalls into the engine's executor as if from Dart and captures each reply. call
 * returns a Reply at once. value and error assert the reply's shape, and await pumps the main
 * looper so answers from worker threads arrive.
 */
package com.fafanfang.pokerlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Plays the Dart side of MainActivity's channels through the engine's messenger. */
public final class Dart {
    public final FlutterEngine.DartExecutor messenger;

    public Dart(MainActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor();
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.sendFromDart(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** One call's answer: a list of one for success, [code, message, details] for an error, null for notImplemented. */
    public static final class Reply implements BinaryMessenger.BinaryReply {
        /**
         * volatile, because reply can run on another thread while await polls on the test thread.
         */
        public volatile boolean answered;
        public volatile List<?> envelope;
        /**
         * Counts replies, so a test can show a call was answered only once.
         */
        public volatile int replies;

        @Override
        public void reply(Object reply) {
            replies++;
            envelope = (List<?>) reply;
            answered = true;
        }

        /** Runs the main looper until the answer arrives from a worker thread. */
        public Reply await() {
            // A 20-second limit; past it, the assert fails with no answer.
            long end = System.currentTimeMillis() + 20_000;
            while (!answered && System.currentTimeMillis() < end) {
                // Idling runs answers posted to the main looper, such as those sent through
                // runOnUiThread.
                ShadowLooper.idleMainLooper();
                if (!answered) sleep(5);
            }
            assertTrue("no answer", answered);
            return this;
        }

        public Object value() {
            assertTrue("no answer", answered);
            assertNotNull("notImplemented", envelope);
            // An error's three elements fail here with the envelope in the message; error checks
            // the reverse.
            assertEquals("error " + envelope, 1, envelope.size());
            return envelope.get(0);
        }

        public String error() {
            assertTrue("no answer", answered);
            assertNotNull("notImplemented", envelope);
            assertEquals("success " + envelope, 3, envelope.size());
            return (String) envelope.get(0);
        }

        public boolean notImplemented() {
            // False while no answer has arrived, and for any non-null envelope.
            return answered && envelope == null;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
    }
}
