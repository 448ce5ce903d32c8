package com.bravano.vvportal;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A LocalBroadcastManager per application (robolectric.properties): the real one keeps the first
 * application it was given, with the receivers of that test's screens still registered, while a
 * device has one application per process and each test makes its own.
 */
@Implements(LocalBroadcastManager.class)
public class ShadowLocalBroadcastManager {
    @Implementation
    protected static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        LocalBroadcastManager lbm = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (lbm == null || ReflectionHelpers.getField(lbm, "mAppContext") != app) {
            lbm = ReflectionHelpers.callConstructor(LocalBroadcastManager.class, ClassParameter.from(Context.class, app));
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", lbm);
        }
        return lbm;
    }
}
