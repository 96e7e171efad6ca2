// Stand-in for Google Sign-In for this app's runs under Robolectric.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

/**
 * Client of Google Play services. The stand-in needs no connection, so it only keeps what it is
 * built with.
 */
public class GoogleApiClient {

    private final Context context;
    private final FragmentActivity managingActivity;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        managingActivity = builder.managingActivity;
    }

    public void connect() {
        connected = true;
    }

    /**
     * Told when a connection cannot be made.
     */
    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Builds clients.
     */
    public static class Builder {

        private final Context context;
        private FragmentActivity managingActivity;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Drops the listener and never connects, while Play services connects and disconnects with
         * the activity.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            managingActivity = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
