// Stand-in for Google Sign-In for this app's runs under Robolectric.
package com.google.android.gms.common.api;

/**
 * Status of a finished call; code 0 is success.
 */
public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (statusCode == 0 ? "SUCCESS" : String.valueOf(statusCode)) + ", resolution=null}";
    }
}
