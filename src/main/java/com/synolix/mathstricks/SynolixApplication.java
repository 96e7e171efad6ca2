package com.synolix.mathstricks;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.synolix.mathstricks.data.DatabaseHelper;
import com.synolix.mathstricks.listeners.LibraryCallback;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: keeps the running instance, restores the stored configuration at start, and
 * hands the stored recommendations to the library screen once it is ready.
 */
public class SynolixApplication extends Application {
    private static final String TAG = "SynolixApplication";

    /**
     * Set in onCreate, which Android runs before any activity starts, so activities can rely on
     * getInstance.
     */
    private static SynolixApplication instance;

    private LibraryCallback libraryCallback;

    public static SynolixApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String config = Preferences.getInstance(this).getValue("CONFIG");
        // An empty value means no configuration was stored yet, and streamsEnabled keeps the value
        // it already holds.
        if (!config.isEmpty()) {
            try {
                // A missing key reads as false. Stored text that is not JSON is only logged and
                // also leaves the flag unchanged.
                AppHelper.streamsEnabled = new JSONObject(config).optBoolean("streams_enabled", false);
            } catch (JSONException e) {
                Log.e(TAG, "Stored configuration is not JSON", e);
            }
        }
    }

    /**
     * A fresh login: the session's one-time guides are shown again.
     */
    public void onUserLoggedIn(Activity activity) {
        AppHelper.showGuideOnLoad = true;
        AppHelper.syncGuidePending = true;
        AppHelper.trackEvent("User_Logged_In", Preferences.getInstance(activity).getValue("CUSTOMER_ID"), "");
    }

    public void setLibraryCallback(LibraryCallback callback) {
        this.libraryCallback = callback;
    }

    /**
     * Asks the library screen to show a recommendation when one is stored.
     */
    public void onLibraryReady() {
        // Does nothing until a library screen has registered a callback, and nothing while
        // recommendations2 holds no row.
        if (libraryCallback != null
                && !DatabaseHelper.getInstance(this).query("recommendations2", null, null, 1).isEmpty()) {
            libraryCallback.loadRecommendation();
        }
    }
}
