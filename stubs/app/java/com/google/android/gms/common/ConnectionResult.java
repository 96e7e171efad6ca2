// Stand-in for Google Sign-In for this app's runs under Robolectric.
package com.google.android.gms.common;

/**
 * Outcome of a failed connection to Google Play services.
 */
public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
