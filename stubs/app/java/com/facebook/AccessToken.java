// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook;

import org.json.JSONObject;

/**
 * Token of a signed-in account. It carries the account itself (id, email, first_name,
 * last_name), which is what the "me" request answers with.
 */
public class AccessToken {

    private static AccessToken currentAccessToken;

    private final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }

    JSONObject getAccount() {
        return account;
    }

    /**
     * The token of the account signed in now, or null after a log-out.
     */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Unlike the SDK, this neither persists nor broadcasts.
        currentAccessToken = accessToken;
    }
}
