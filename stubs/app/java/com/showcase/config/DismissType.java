// Stand-in for the guide overlay library for this app's runs under Robolectric.
package com.showcase.config;

/**
 * Which touch dismisses the guide.
 */
public enum DismissType {
    outside, anywhere, targetView
}
