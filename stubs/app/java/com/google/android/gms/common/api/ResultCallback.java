// Stand-in for Google Sign-In for this app's runs under Robolectric.
package com.google.android.gms.common.api;

/**
 * Receives the result of a pending call.
 */
public interface ResultCallback<R> {

    void onResult(R result);
}
