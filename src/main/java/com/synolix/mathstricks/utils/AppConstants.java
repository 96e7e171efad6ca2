package com.synolix.mathstricks.utils;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.synolix.mathstricks.R;

/**
 * Constants shared by the screens (permissions, image host) and the bottom navigation section
 * that is currently selected.
 */
public class AppConstants {

    /** Asked for right after a login. */
    public static final String[] LOGIN_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /** Asked for when a logged in user starts the app. */
    public static final String[] LOGGED_IN_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /** Asked for by the library. */
    public static final String[] PERMISSIONS = LOGGED_IN_PERMISSIONS;

    /** Icons of the permission explanation list, in the order of R.array.permission_text_array. */
    public static final int[] permissionIcons = {
            R.drawable.ic_permission_storage,
            R.drawable.ic_permission_phone,
            R.drawable.ic_permission_location
    };

    /** Prefix of the relative image_url values of the library files. */
    public static final String IMAGE_BASE_URL = "https://static.bookstore.example/image/";

    /**
     * Static, so it lasts only as long as the process and is "" until a section is set.
     */
    private static String selectedNav = "";

    public static void showMessage(String message, Context context) {
        // Toast needs a thread with a Looper, so this is called from the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The bottom navigation section that is selected ("E-books", "Video", "NONE", ...). */
    public static String getSelectedNav() {
        return selectedNav;
    }

    public static void setSelectedNav(String nav) {
        selectedNav = nav;
    }
}
