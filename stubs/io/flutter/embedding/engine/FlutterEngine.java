/*
 * Stand-in for the Flutter engine (host program, not rebuilt). Its DartExecutor keeps each
 * channel's platform handler and Dart handler by name, so a run can play the Dart side; its
 * plugin registry attaches plugins to the engine and to the activity.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins = new PluginRegistry();
    private Activity activity;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin plugin : plugins.added) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins.added) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
        }
        activity = null;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins.added) {
            plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(context, dartExecutor));
        }
        plugins.added.clear();
    }

    public final class PluginRegistry {
        private final List<FlutterPlugin> added = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dartExecutor));
            Activity current = activity;
            if (current != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(() -> current);
        }

        public FlutterPlugin get(Class<? extends FlutterPlugin> type) {
            for (FlutterPlugin plugin : added) if (type.isInstance(plugin)) return plugin;
            return null;
        }
    }

    public static final class DartExecutor implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
        private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

        public BinaryMessenger getBinaryMessenger() {
            return this;
        }

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(dartHandlers.get(channel), message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) platformHandlers.remove(channel);
            else platformHandlers.put(channel, handler);
        }

        /** Plays Dart: sends a message to the platform handler of that channel name. */
        public void sendFromDart(String channel, Object message, BinaryReply callback) {
            deliver(platformHandlers.get(channel), message, callback);
        }

        /** Plays Dart: sets, or with null removes, Dart's handler of that channel name. */
        public void setDartHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) dartHandlers.remove(channel);
            else dartHandlers.put(channel, handler);
        }

        public boolean hasPlatformHandler(String channel) {
            return platformHandlers.containsKey(channel);
        }

        // A message with no handler is answered with null, as the engine does.
        private static void deliver(BinaryMessageHandler handler, Object message, BinaryReply callback) {
            BinaryReply reply = callback != null ? callback : ignored -> { };
            if (handler == null) reply.reply(null);
            else handler.onMessage(message, reply);
        }
    }
}
