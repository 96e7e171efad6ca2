// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook;

/**
 * Error reported by a Facebook operation.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
