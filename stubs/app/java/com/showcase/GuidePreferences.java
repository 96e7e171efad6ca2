// Stand-in for the guide overlay library for this app's runs under Robolectric.
package com.showcase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which guides were shown, in SharedPreferences "guide_preferences".
 */
public class GuidePreferences {

    private static final String LIBRARY_GUIDE_SHOWN = "library_guide_shown";
    private static final String SYNC_GUIDE_SHOWN = "sync_guide_shown";

    private final SharedPreferences preferences;

    public GuidePreferences(Context context) {
        preferences = context.getSharedPreferences("guide_preferences", Context.MODE_PRIVATE);
    }

    public boolean shouldShowLibraryGuide() {
        return !preferences.getBoolean(LIBRARY_GUIDE_SHOWN, false);
    }

    public void setLibraryGuideShown() {
        preferences.edit().putBoolean(LIBRARY_GUIDE_SHOWN, true).apply();
    }

    public boolean shouldShowSyncGuide() {
        return !preferences.getBoolean(SYNC_GUIDE_SHOWN, false);
    }

    public void setSyncGuideShown() {
        preferences.edit().putBoolean(SYNC_GUIDE_SHOWN, true).apply();
    }
}
