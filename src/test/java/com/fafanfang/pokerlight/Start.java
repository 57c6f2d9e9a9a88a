/*
 * Smoke run with no assertions: it builds the activity and prints the raw reply envelopes of
 * app_updates prepare and phone_auth available, both called with null arguments.
 */
package com.fafanfang.pokerlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: MainActivity under Robolectric, called from the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart dart = new Dart(activity);
        System.out.println("pokerlight/app_updates prepare -> " + dart.call("pokerlight/app_updates", "prepare", null).envelope);
        System.out.println("pokerlight/phone_auth available -> " + dart.call("pokerlight/phone_auth", "available", null).envelope);
    }
}
