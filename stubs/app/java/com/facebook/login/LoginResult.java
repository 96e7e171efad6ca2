// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Result of a successful login.
 */
public class LoginResult {

    private final AccessToken accessToken;

    /**
     * Carries no granted or denied permissions, unlike the SDK's result.
     */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
