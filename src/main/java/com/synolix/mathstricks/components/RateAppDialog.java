/*
 * Static helper showing an AlertDialog with three buttons; each button records its choice through
 * storeChoice, which writes the choice and the current time under the RateApp preference and
 * finishes the activity. Rate Now first opens the store page for this app's package. Cancelling
 * the dialog, e.g. with back, runs none of the handlers, so nothing is stored and the activity
 * stays open.
 */
package com.synolix.mathstricks.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.synolix.mathstricks.utils.Preferences;

/**
 * The "rate this app" prompt shown instead of leaving the library. The choice is stored in
 * Preferences "RateApp" as "choice|epoch millis", and the activity then finishes.
 */
public class RateAppDialog {
    /**
     * Choice strings stored before the separator, giving a value such as later|<millis>.
     */
    public static final String RATE_LATER = "later";
    public static final String RATE_NEVER = "never";
    public static final String RATE_DONE = "done";
    public static final int RATE_LATER_DAYS = 3;
    public static final int RATE_NEVER_DAYS = 90;
    public static final int RATE_DONE_DAYS = 180;

    /**
     * Only static members; not meant to be instantiated.
     */
    private RateAppDialog() {
    }

    public static void showDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using the app, please take a moment to rate it.")
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = activity.getPackageName();
                        // The market: scheme opens the store app; when no activity handles it, the
                        // web store page is opened instead.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                        // Recorded as done once a store page is started, whether or not a rating
                        // is then given.
                        storeChoice(activity, RATE_DONE);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storeChoice(activity, RATE_LATER);
                    }
                })
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storeChoice(activity, RATE_NEVER);
                    }
                })
                .show();
    }

    private static void storeChoice(Activity activity, String choice) {
        Preferences.getInstance(activity).setValue("RateApp", choice + "|" + System.currentTimeMillis());
        // Finishing follows every choice, since the dialog stands in for leaving the library.
        activity.finish();
    }
}
