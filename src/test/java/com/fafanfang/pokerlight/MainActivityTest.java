/*
 * Starts MainActivity and checks that each of its five method channels, the phone sign-in one
 * included, answers an unknown method with notImplemented, and that the update progress channel
 * has a handler.
 */
package com.fafanfang.pokerlight;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithEveryChannelAnswering() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart dart = new Dart(activity);
        for (String channel : new String[]{"pokerlight/app_updates", "pokerlight/resource_directory",
                "pokerlight/app_settings", "pokerlight/local_discovery", "pokerlight/phone_auth"}) {
            assertTrue(channel, dart.call(channel, "unknown", null).notImplemented());
        }
        // The progress stream is registered at startup, before any update starts.
        assertTrue(dart.messenger.hasPlatformHandler("pokerlight/app_updates/progress"));
    }
}
