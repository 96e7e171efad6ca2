// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook;

/**
 * Outcome of a Facebook operation.
 */
public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
