// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Holds the login state; logging out forgets the signed-in account.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        // Clears only the token, while the SDK also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
