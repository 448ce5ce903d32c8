package com.bravano.vvportal;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drops the LocalBroadcastManager after each test (robolectric.properties): it keeps the first
 * application it was given, with the receivers of that test's screens still registered, while a
 * device has one application per process.
 */
@Implements(LocalBroadcastManager.class)
public class ShadowLocalBroadcastManager {
    @Resetter
    public static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
