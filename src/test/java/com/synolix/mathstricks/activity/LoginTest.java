/*
 * Drives the sign-in screens under Robolectric against the base class's server replacement and
 * checks where each path ends: preference values, toasts, dialogs, permission requests and the
 * next started activity. The facebook and google helpers store an account as JSON in a system
 * property, build LoginMainActivity through start() and click the matching button. Login work
 * finishes asynchronously, so tests poll with waitFor before asserting. The e-mail tests build
 * EmailLoginActivity by hand from the intent the login screen started.
 */
package com.synolix.mathstricks.activity;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.ShopTestBase;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in from LoginMainActivity (Facebook, Google, e-mail) up to the library, against the shop server replacement. */
public class LoginTest extends ShopTestBase {
    /**
     * Shown when an account is newly registered; tests check whether it appeared to tell a
     * registration from a login with a known e-mail.
     */
    private static final String WELCOME = "Registration successful. Welcome!";
    /**
     * Replaced by every start(); only the permanent-denial test uses it, to pause and resume the
     * activity.
     */
    private ActivityController<LoginMainActivity> controller;

    /**
     * System properties are global to the JVM, so without this an account set by one test would
     * still be present when a later test clicks a sign-in button.
     */
    @After
    public void clearAccounts() {
        System.clearProperty("signin.facebook.account");
        System.clearProperty("signin.google.account");
    }

    private Preferences prefs() {
        return Preferences.getInstance(app);
    }

    private LoginMainActivity start() {
        // setup() runs create, start, post-create and resume and makes the window visible, so the
        // returned activity's buttons can be clicked at once.
        controller = Robolectric.buildActivity(LoginMainActivity.class).setup();
        return controller.get();
    }

    /**
     * The e-mail is pasted into the JSON without escaping, so it must hold no quotes or
     * backslashes; the activity is returned right after the click, before the login completes.
     */
    private LoginMainActivity facebook(String email) {
        System.setProperty("signin.facebook.account",
                "{\"id\":\"fb7\",\"email\":\"" + email + "\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        LoginMainActivity activity = start();
        activity.findViewById(R.id.facebook_login_button).performClick();
        return activity;
    }

    private LoginMainActivity google(String email) {
        System.setProperty("signin.google.account",
                "{\"id\":\"g7\",\"email\":\"" + email + "\",\"given_name\":\"Ann\",\"family_name\":\"Lee\"}");
        LoginMainActivity activity = start();
        activity.findViewById(R.id.google_login_button).performClick();
        // The Google button starts an activity for result; the test takes that request, checks its
        // request code and hands the same intent back as RESULT_OK data, so onActivityResult
        // receives the intent that was sent out.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        return activity;
    }

    /** The login ends in the library: device configured, LibraryActivity started, the screen finished. */
    private void opensLibrary(Activity activity) throws Exception {
        // Finishing happens only after the asynchronous login, so poll first; only then can the
        // next intent this activity started be checked against LibraryActivity.
        waitFor(() -> activity.isFinishing());
        assertEquals(LibraryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Dialog waitForDialogWith(int id) throws Exception {
        // Requiring the given view id tells apart dialogs built from different layouts; after the
        // wait the latest dialog is fetched again and returned.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private ShadowActivity.PermissionsRequest waitForPermissionRequest(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        return shadowOf(activity).getLastRequestedPermission();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Permissions are granted first so no request interrupts the login; the known address must map
     * to customer and app id "1", and LAST_SYNC may be filled after the library starts, hence the
     * final wait.
     */
    @Test
    public void facebookLoginReachesTheLibrary() throws Exception {
        grantPermissions();
        opensLibrary(facebook("reader@example.com"));
        assertEquals("1", prefs().getValue("CUSTOMER_ID"));
        assertEquals("1", prefs().getValue("APP_ID"));
        assertTrue(AppHelper.showGuideOnLoad);
        waitFor(() -> !prefs().getValue("LAST_SYNC").isEmpty());
    }

    @Test
    public void googleLoginReachesTheLibrary() throws Exception {
        grantPermissions();
        opensLibrary(google("reader@example.com"));
        assertEquals("1", prefs().getValue("CUSTOMER_ID"));
        assertEquals("1", prefs().getValue("APP_ID"));
        assertTrue(AppHelper.showGuideOnLoad);
        waitFor(() -> !prefs().getValue("LAST_SYNC").isEmpty());
    }

    /**
     * An unknown address registers through Facebook with the welcome toast and customer "4"; the
     * same address through Google must reach that customer without registering again.
     */
    @Test
    public void newEmailRegistersAndKnownEmailLogsInAsTheSameCustomer() throws Exception {
        grantPermissions();
        opensLibrary(facebook("new@example.com"));
        assertTrue(ShadowToast.showedToast(WELCOME));
        assertEquals("4", prefs().getValue("CUSTOMER_ID"));

        // Clearing the login state lets a second LoginMainActivity sign in again, and resetting
        // ShadowToast keeps the first welcome toast from satisfying the check below.
        prefs().setValue("IS_LOGGED_IN", "0");
        prefs().setValue("CUSTOMER_ID", "");
        ShadowToast.reset();
        opensLibrary(google("new@example.com"));
        assertFalse(ShadowToast.showedToast(WELCOME));
        assertEquals("4", prefs().getValue("CUSTOMER_ID"));
    }

    /**
     * Three failures run in order on one activity: a refused account answered with an error
     * dialog, the server stopped, then no network; the user stays on the login screen and no login
     * is saved.
     */
    @Test
    public void refusedLoginNoServerAndNoNetworkStayOnTheLoginScreen() throws Exception {
        grantPermissions();
        LoginMainActivity activity = facebook("blocked@example.com");
        Dialog dialog = waitForDialogWith(R.id.dialog_message);
        assertEquals("Error", text(dialog, R.id.dialog_title));
        assertEquals("Your account has been suspended. Please contact support.", text(dialog, R.id.dialog_message));
        dialog.findViewById(R.id.dialog_one_button_button).performClick();
        assertFalse(dialog.isShowing());

        // With the server down the failure arrives asynchronously, so the toast is waited for.
        server.stop();
        activity.findViewById(R.id.facebook_login_button).performClick();
        waitForToast("Error in Login. Check Internet Connection.");

        // Offline, the toast is checked straight after the click without waiting, so the network
        // check runs before any request is made.
        offline();
        activity.findViewById(R.id.google_login_button).performClick();
        assertTrue(ShadowToast.showedToast("No Internet Connection. Please check your network and try again."));
        assertFalse(prefs().isLoggedIn());
        assertFalse(activity.isFinishing());
    }

    /**
     * Empty fields give a validation toast; a wrong password gives an error and keeps the e-mail
     * screen open; the right password opens the library and also finishes the login screen behind
     * it.
     */
    @Test
    public void emailLoginOpensItsScreenAndClosesTheLoginScreen() throws Exception {
        grantPermissions();
        LoginMainActivity login = start();
        login.findViewById(R.id.email_login_button).performClick();
        // Robolectric records started activities without launching them, so the e-mail screen is
        // built from the intent the login screen queued.
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        email.findViewById(R.id.email_submit_button).performClick();
        assertTrue(ShadowToast.showedToast("Please fill in all the fields."));

        type(email, R.id.email_address, "reader@example.com");
        type(email, R.id.email_password, "wrong");
        email.findViewById(R.id.email_submit_button).performClick();
        waitForToast("Incorrect e-mail or password.");
        assertFalse(email.isFinishing());

        type(email, R.id.email_password, "secret");
        email.findViewById(R.id.email_submit_button).performClick();
        opensLibrary(email);
        waitFor(() -> login.isFinishing());
        assertEquals("1", prefs().getValue("CUSTOMER_ID"));
        assertEquals("1", prefs().getValue("APP_ID"));
    }

    /**
     * The sign-up button opens the same EmailLoginActivity, here with name fields filled; a new
     * address must register as customer "4" with the welcome toast.
     */
    @Test
    public void emailSignUpRegistersANewCustomer() throws Exception {
        grantPermissions();
        LoginMainActivity login = start();
        login.findViewById(R.id.email_signin_button).performClick();
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(email, R.id.email_first_name, "Ann");
        type(email, R.id.email_last_name, "Lee");
        type(email, R.id.email_address, "ann@example.com");
        type(email, R.id.email_password, "pw");
        email.findViewById(R.id.email_submit_button).performClick();
        opensLibrary(email);
        waitFor(() -> login.isFinishing());
        assertTrue(ShadowToast.showedToast(WELCOME));
        assertEquals("4", prefs().getValue("CUSTOMER_ID"));
    }

    /**
     * A saved login with permissions already granted skips the sign-in buttons; started offline,
     * the screen shows a "Missing Configuration" dialog, and once the network is back its bottom
     * button loads the configuration and opens the library.
     */
    @Test
    public void returningCustomerLoadsTheConfigurationAndRefreshesWhenMissing() throws Exception {
        shadowOf(app).grantPermissions(AppConstants.LOGGED_IN_PERMISSIONS);
        prefs().saveLogin("reader@example.com", "1");
        // The active network is saved before offline() so the connectivity shadow can put it back
        // later.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        offline();
        LoginMainActivity activity = start();
        Dialog dialog = waitForDialogWith(R.id.dialog_bottom_button);
        assertEquals("Missing Configuration", text(dialog, R.id.dialog_title_text));

        shadowOf(manager).setActiveNetworkInfo(network);
        dialog.findViewById(R.id.dialog_bottom_button).performClick();
        opensLibrary(activity);
        assertEquals("1", prefs().getValue("APP_ID"));
    }

    /**
     * With a rationale due for WRITE_EXTERNAL_STORAGE, three denials show the prompt with
     * permission_text2, whose button asks again instead of opening settings; the second answer
     * still denies the third entry, yet the login reaches the library.
     */
    @Test
    public void deniedPermissionsAskAgainAndALocationDenialIsNoDenial() throws Exception {
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        LoginMainActivity activity = facebook("reader@example.com");
        ShadowActivity.PermissionsRequest asked = waitForPermissionRequest(activity);
        assertArrayEquals(AppConstants.LOGIN_PERMISSIONS, asked.requestedPermissions);
        // The callback is called directly with one result per requested permission, as the
        // activity would receive them.
        activity.onRequestPermissionsResult(101, asked.requestedPermissions,
                new int[] {PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        Dialog prompt = waitForDialogWith(R.id.permission_setting_button);
        assertEquals(activity.getString(R.string.permission_text2), text(prompt, R.id.permission_title));

        prompt.findViewById(R.id.permission_setting_button).performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(asked, again);
        // Granting on the application shadow before the callback lets any permission check made
        // while handling the result see LOGGED_IN_PERMISSIONS as granted.
        shadowOf(app).grantPermissions(AppConstants.LOGGED_IN_PERMISSIONS);
        activity.onRequestPermissionsResult(101, again.requestedPermissions,
                new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED});
        opensLibrary(activity);
    }

    /**
     * Without a rationale the prompt shows permission_text and its button opens this package's
     * details page in system settings, leaving the prompt up; after granting, returning to the
     * activity closes the prompt and continues to the library.
     */
    @Test
    public void permanentlyDeniedPermissionsOpenTheAppSettingsAndGoOnWhenBack() throws Exception {
        LoginMainActivity activity = google("reader@example.com");
        ShadowActivity.PermissionsRequest asked = waitForPermissionRequest(activity);
        activity.onRequestPermissionsResult(101, asked.requestedPermissions,
                new int[] {PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        Dialog prompt = waitForDialogWith(R.id.permission_setting_button);
        assertEquals(activity.getString(R.string.permission_text), text(prompt, R.id.permission_title));

        prompt.findViewById(R.id.permission_setting_button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(prompt.isShowing());

        grantPermissions();
        // Pause then resume imitates coming back from settings; the prompt must be gone right
        // after, with no wait.
        controller.pause().resume();
        assertFalse(prompt.isShowing());
        opensLibrary(activity);
    }
}
