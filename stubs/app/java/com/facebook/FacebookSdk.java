// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook;

import android.content.Context;

/**
 * Entry point of the SDK; the stand-in only keeps the application context.
 */
public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
