/*
 * Checks LoginMainActivity at launch. Logged out, it shows the privacy text with one link and the
 * four login and sign-up labels; logged in, it starts LibraryActivity and finishes itself.
 */
package com.synolix.mathstricks.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher activity as the app starts it: logged out, the login screen; logged in, the library. */
public class AppStartsTest extends ShopTestBase {

    @Test
    public void loggedOutShowsTheLoginScreen() {
        LoginMainActivity activity = Robolectric.setupActivity(LoginMainActivity.class);
        TextView privacy = activity.findViewById(R.id.privacy_policy_text_view);
        // Spans are taken over the whole text, so exactly one URLSpan means a single link.
        URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
        assertEquals(1, links.length);
        String screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Login with Facebook") && screen.contains("Login with Google")
                && screen.contains("Login with E-mail") && screen.contains("Sign up with E-mail"));
    }

    @Test
    public void loggedInOpensTheLibraryAndFinishes() {
        // Stored before the activity is created, so onCreate sees the login.
        loggedIn("1", "reader@example.com");
        LoginMainActivity activity = Robolectric.setupActivity(LoginMainActivity.class);
        // The first activity started, which must be the library.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
