// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook.login.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The Facebook login button. A click signs in the account given to the run in the system property
 * "signin.facebook.account" (JSON {"id","email","first_name","last_name"}); when none is given the
 * login is cancelled.
 */
public class LoginButton extends Button {

    private static final String TAG = "LoginButton";
    private static final String ACCOUNT_PROPERTY = "signin.facebook.account";

    private String[] readPermissions = new String[0];
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = permissions;
    }

    /**
     * This stub ignores the callback manager and calls the callback straight from a click; the
     * Facebook SDK's button starts a login screen and reports through the CallbackManager once
     * onActivityResult is passed to it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        signIn();
        return true;
    }

    private void signIn() {
        if (callback == null) {
            return;
        }
        String account = System.getProperty(ACCOUNT_PROPERTY);
        Log.d(TAG, "Login with permissions " + Arrays.toString(readPermissions));
        if (TextUtils.isEmpty(account)) {
            callback.onCancel();
            return;
        }
        AccessToken accessToken;
        try {
            accessToken = new AccessToken(new JSONObject(account));
        } catch (JSONException e) {
            callback.onError(new FacebookException("Unreadable account: " + e.getMessage()));
            return;
        }
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
