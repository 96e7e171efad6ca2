// Stand-in for Google Sign-In for this app's runs under Robolectric.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Result of a call, handed to its callback on the main looper.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
