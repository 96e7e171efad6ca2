// Stand-in for the guide overlay library for this app's runs under Robolectric.
package com.showcase.config;

/**
 * Where the guide text sits across the screen: at the target's left edge (auto) or centred.
 */
public enum Gravity {
    auto, center
}
