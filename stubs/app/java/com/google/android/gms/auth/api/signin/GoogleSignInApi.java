// Stand-in for Google Sign-In for this app's runs under Robolectric.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in. The sign-in intent carries the account given to the run in the system property
 * "signin.google.account" (JSON {"id","email","given_name","family_name"}) as extras of the same
 * names; the screen's result data is read back from those extras.
 */
public class GoogleSignInApi {

    private static final String TAG = "GoogleSignInApi";
    private static final String ACCOUNT_PROPERTY = "signin.google.account";
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String[] ACCOUNT_KEYS = {"id", "email", "given_name", "family_name"};

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (!TextUtils.isEmpty(account)) {
            try {
                JSONObject json = new JSONObject(account);
                for (String key : ACCOUNT_KEYS) {
                    if (json.has(key)) {
                        intent.putExtra(key, json.getString(key));
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "Unreadable account in " + ACCOUNT_PROPERTY, e);
            }
        }
        return intent;
    }

    /**
     * Succeeds when the data holds an account (its "id" extra); null data or no account is a
     * cancelled sign-in.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra("id")) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                data.getStringExtra("given_name"), data.getStringExtra("family_name")));
    }

    /**
     * Ignores the client and always succeeds, while Play services revokes the grant and can fail.
     */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<Status>(new Status(0));
    }
}
