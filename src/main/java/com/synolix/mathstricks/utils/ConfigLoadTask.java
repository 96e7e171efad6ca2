/*
 * Registers the device as an AsyncTask. onPreExecute shows a non-cancelable progress dialog.
 * doInBackground posts a form with the stored CUSTOMER_ID, the device's ANDROID_ID and a fixed
 * login source. onPostExecute dismisses the dialog and calls exactly one ConfigListener method.
 * Only a reply whose status is true is stored. A missing network, a false status or any exception
 * gives false, and so showMissingConfiguration.
 */
package com.synolix.mathstricks.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Registers this device for the logged-in customer and stores the configuration the server
 * replies with (APP_ID, CONFIG), behind a progress dialog.
 */
public class ConfigLoadTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "ConfigLoadTask";
    private static final String REGISTER_URL = "https://www.bookhaven.example/index.php?route=account/device/register";

    private final Activity activity;
    private final String message;
    private final ConfigListener listener;
    private ProgressDialog progressDialog;

    public ConfigLoadTask(Activity activity, String message, ConfigListener listener) {
        this.activity = activity;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        // A finishing activity gets no dialog; isShowing is then false in onPostExecute, so no
        // dismiss is tried there.
        if (!activity.isFinishing()) {
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Checked before any request, so an offline run ends at once with false.
        if (!AppHelper.isNetworkAvailable(activity)) {
            return false;
        }
        try {
            Preferences preferences = Preferences.getInstance(activity);
            // ANDROID_ID can be null and is then sent as an empty value; a missing CUSTOMER_ID
            // reads as "" from Preferences.
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            String form = "customer_id=" + URLEncoder.encode(preferences.getValue("CUSTOMER_ID"), "UTF-8")
                    + "&device_id=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8")
                    + "&login_source=" + URLEncoder.encode("android_app_MATHSTRICKS", "UTF-8");
            String reply = AppHelper.postRequest(activity, REGISTER_URL, form);
            JSONObject json = new JSONObject(reply);
            if (!json.optBoolean("status")) {
                return false;
            }
            // getString throws when app_id is absent, and the catch turns that into false before
            // APP_ID or CONFIG change; CONFIG keeps the whole reply text.
            preferences.setValue("APP_ID", json.getString("app_id"));
            preferences.setValue("CONFIG", reply);
            // An absent streams_enabled reads as false.
            AppHelper.streamsEnabled = json.optBoolean("streams_enabled", false);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Device registration failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean registered) {
        super.onPostExecute(registered);
        if (progressDialog.isShowing() && !activity.isDestroyed()) {
            progressDialog.dismiss();
        }
        // doInBackground returns only true or false, so this unboxing never meets null.
        if (registered) {
            listener.onRegistrationComplete();
        } else {
            listener.showMissingConfiguration();
        }
    }

    /**
     * The outcome of the registration.
     */
    public interface ConfigListener {
        void onRegistrationComplete();

        void showMissingConfiguration();
    }
}
