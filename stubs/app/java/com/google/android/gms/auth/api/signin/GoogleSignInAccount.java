// Stand-in for Google Sign-In for this app's runs under Robolectric.
package com.google.android.gms.auth.api.signin;

/**
 * A signed-in Google account; a value is null when the account has none.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String id, String email, String givenName, String familyName) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }
}
