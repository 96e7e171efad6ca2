// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook;

import android.content.Intent;

/**
 * Receives the activity results of the Facebook screens. The stand-in's login button signs in
 * without starting a screen, so no result is ever meant for it.
 */
public class CallbackManager {

    private CallbackManager() {
    }

    /**
     * Returns true when the result belonged to a Facebook screen; never the case here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Never claims a result, unlike the SDK.
        return false;
    }

    /**
     * Creates callback managers.
     */
    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
