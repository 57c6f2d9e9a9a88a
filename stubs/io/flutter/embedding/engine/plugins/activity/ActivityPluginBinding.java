/*
 * Stand-in for Flutter's ActivityPluginBinding (host program, not rebuilt).
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
