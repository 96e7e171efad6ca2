package com.synolix.mathstricks.library;

import android.content.Context;

import com.synolix.mathstricks.utils.Preferences;

/**
 * Study Packages tab of the library: the shop's study packages page for the signed-in customer,
 * shown as the Store tab shows its page.
 */
public class StudyPackagesFragment extends StoreFragment {
    private static final String STUDY_PACKAGES_URL = "https://www.bookhaven.example/index.php?route=account/account/studyPackages&customer_id=";

    public StudyPackagesFragment() {
    }

    @Override
    protected String getPageUrl(Context context) {
        // CUSTOMER_ID is read again each time the view is created, so a different signed-in
        // customer gets their own page.
        return STUDY_PACKAGES_URL + Preferences.getInstance(context).getValue("CUSTOMER_ID");
    }
}
