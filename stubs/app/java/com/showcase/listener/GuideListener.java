// Stand-in for the guide overlay library for this app's runs under Robolectric.
package com.showcase.listener;

import android.view.View;

/**
 * Told which guide button was pressed: clicked is Back, dismissed is Skip, neither is Next.
 */
public interface GuideListener {

    void onGuideAction(View view, boolean clicked, boolean dismissed);
}
