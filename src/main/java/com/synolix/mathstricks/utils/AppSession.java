package com.synolix.mathstricks.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Checks the app version against the server and asks the listener to force an update when the
 * installed version is too old.
 */
public class AppSession {
    private static final String TAG = "AppSession";
    private static final String VERSION_URL = "https://www.bookhaven.example/index.php?route=common/app/version";

    /** The latest version code the server reported; 0 until a check succeeded. */
    public static int latestVersionCode = 0;

    private static AppSession instance;

    private Context context;
    private PermissionListener listener;

    private AppSession(Context context) {
        this.context = context;
    }

    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds on to an activity
            // after it is gone.
            instance = new AppSession(context.getApplicationContext());
        } else {
            // A later call swaps the context but keeps the listener set earlier.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public AppSession setListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Asks the server for the version codes in the background, then, on the main thread, shows
     * the force update dialog when the installed version is below the forced one.
     */
    public void checkVersion() {
        // The context and listener are captured now. A setListener call made after checkVersion
        // does not change who hears this reply.
        final Context appContext = context;
        final PermissionListener target = listener;
        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    String reply = AppHelper.postRequest(appContext, VERSION_URL,
                            "login_source=" + URLEncoder.encode("android_app_MATHSTRICKS", "UTF-8"));
                    JSONObject json = new JSONObject(reply);
                    if (json.optBoolean("status")) {
                        // Written from the background thread. A failed request or a false status
                        // leaves the earlier value, 0 if none succeeded.
                        latestVersionCode = json.optInt("latest_version_code");
                        return json;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Version check failed", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                if (json == null || target == null) {
                    return;
                }
                // Equal codes do not force an update. A missing force_update_version_code reads as
                // 0.
                if (json.optInt("force_update_version_code") <= AppHelper.getAppVersionCode(appContext)) {
                    return;
                }
                // Avoids showing the dialog over an activity that is going away.
                if (target instanceof Activity && ((Activity) target).isFinishing()) {
                    return;
                }
                target.showForceUpdateDialog(json.optString("title"), json.optString("message"));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the dialog that makes the user update the app.
     */
    public interface PermissionListener {
        void showForceUpdateDialog(String title, String message);
    }
}
