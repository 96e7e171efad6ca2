// Stand-in for Google Sign-In for this app's runs under Robolectric.
package com.google.android.gms.common.api;

/**
 * A Google API a client can use, with options of type O.
 */
public class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
