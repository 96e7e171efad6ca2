// Stand-in for Google Sign-In for this app's runs under Robolectric.
package com.google.android.gms.auth.api.signin;

/**
 * Outcome of the sign-in screen: the account, or none when the sign-in was cancelled.
 */
public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
