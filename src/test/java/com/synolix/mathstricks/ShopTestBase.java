/*
 * Base for the Robolectric tests. Before each test it starts a ShopServer, writes its URL to
 * SERVER_URL and resets static state that outlives a test; after each test it stops the server.
 * Tests set up accounts with loggedIn and cut the network with offline. They block with waitFor,
 * which alternates runs of the main looper with short real sleeps so that AsyncTasks and the
 * server threads can finish.
 */
package com.synolix.mathstricks;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import shop.ShopServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the shop server replacement per test, points the app at it, and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
    protected ShopServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start(0);
        app = RuntimeEnvironment.getApplication();
        Preferences.getInstance(app).setValue("SERVER_URL", server.baseUrl());
        // These statics keep their values across tests in one run, so each test starts with the
        // guide flags off and no selected navigation.
        AppHelper.showGuideOnLoad = false;
        AppHelper.syncGuidePending = false;
        AppConstants.setSelectedNav("");
        // FileProvider keeps an earlier test's files directory in a static cache.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stopServer() {
        // Runs even when the test fails, so the next test can start its own server.
        server.stop();
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(AppConstants.LOGIN_PERMISSIONS);
    }

    /** A customer who logged in earlier, with the configuration loaded. */
    protected void loggedIn(String customerId, String email) {
        grantPermissions();
        Preferences preferences = Preferences.getInstance(app);
        // saveLogin writes APP_ID "0" only when it is empty, and the next line overrides it either
        // way. A non-empty STREAMS_CONFIGURED means a stream is already chosen.
        preferences.saveLogin(email, customerId);
        preferences.setValue("APP_ID", "1");
        preferences.setValue("STREAMS_CONFIGURED", "SSC");
    }

    protected void offline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app's connectivity checks see the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds, while background tasks and the server work. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of real time, and the 20 ms sleeps give background threads
        // time between looper runs. A null from the condition counts as not yet reached.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        // Throws AssertionError, which ends the test.
        fail("condition not reached");
    }

    protected void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    protected Dialog waitForDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest dialog is checked; an older one that is still showing does not
                // satisfy this.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** All the texts a view tree shows, one string. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Unlike AppStart's printing, empty TextViews add a bare newline. A tab with the title
        // "Study Packages" and the label "New" gives "Study Packages\nNew\n".
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
