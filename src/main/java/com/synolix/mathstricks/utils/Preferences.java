package com.synolix.mathstricks.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value settings, kept in the SharedPreferences file "mathstricks_prefs".
 * Missing values read as "".
 */
public class Preferences {

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("mathstricks_prefs", Context.MODE_PRIVATE);
    }

    /** Returns a view of the settings of the context's application. */
    public static Preferences getInstance(Context context) {
        // Each call returns a new wrapper over the same file, so a value written through one
        // instance is read by any other.
        return new Preferences(context);
    }

    public String getValue(String key) {
        return prefs.getString(key, "");
    }

    public void setValue(String key, String value) {
        // apply writes to disk in the background; reads see the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    /** Stores a successful login; APP_ID becomes "0" until the device is registered. */
    public void saveLogin(String email, String customerId) {
        SharedPreferences.Editor editor = prefs.edit()
                .putString("EMAIL", email)
                .putString("CUSTOMER_ID", customerId)
                .putString("IS_LOGGED_IN", "1");
        // Reads the stored value, not the editor's, so an APP_ID from an earlier registration
        // survives a new login.
        if (getValue("APP_ID").isEmpty()) {
            editor.putString("APP_ID", "0");
        }
        editor.apply();
    }

    public boolean isLoggedIn() {
        return getValue("IS_LOGGED_IN").equals("1");
    }
}
