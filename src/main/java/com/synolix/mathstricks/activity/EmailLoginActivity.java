/*
 * Collects e-mail credentials, plus first and last name when signing up, and posts them as a
 * URL-encoded form on a background task. A successful JSON reply stores the login and tells the
 * application, and then the login permissions are requested. Granting them runs
 * AppHelper.completeLogin and a customer sync. Refusing them shows the permission dialog, whose
 * confirm button asks again. The ConfigLoadTask.ConfigListener callbacks end the flow: one opens
 * the library and tells the login screen to close, the other reports a missing configuration.
 * Permission results must be forwarded to the requester, and onResume covers a return from the
 * settings page.
 */
package com.synolix.mathstricks.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.SynolixApplication;
import com.synolix.mathstricks.dialogs.PermissionDialog;
import com.synolix.mathstricks.dialogs.PermissionRequester;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.ConfigLoadTask;
import com.synolix.mathstricks.utils.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Logs in or signs up with e-mail and password (extra "mode": "login" or "signup"), then asks for
 * the login permissions and loads the configuration before opening the library.
 */
public class EmailLoginActivity extends AppCompatActivity implements ConfigLoadTask.ConfigListener {

    private static final String TAG = "EmailLoginActivity";
    /**
     * Form endpoints: this one for login, the next for sign-up; submit picks between them by the
     * signUp flag.
     */
    private static final String LOGIN_URL = "https://www.ebookshop.example/index.php?route=account/login/emailLogin";
    private static final String REGISTER_URL = "https://www.ebookshop.example/index.php?route=account/register/emailRegister";
    /**
     * Sent as the login_source field in both the login and the sign-up form.
     */
    private static final String LOGIN_SOURCE = "android_app_MATHSTRICKS";

    /**
     * True only when the launching intent's mode extra is exactly "signup"; any other value, or
     * none, means login.
     */
    private boolean signUp;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;

    /**
     * permissionHelper issues the system request and routes its outcome to a callback;
     * permissionManager is the rationale or settings dialog shown after a refusal.
     */
    private PermissionRequester permissionHelper;
    private PermissionDialog permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_login);

        signUp = "signup".equals(getIntent().getStringExtra("mode"));
        permissionHelper = new PermissionRequester();
        // Confirming the rationale dialog repeats the request, so the user can be asked again
        // after a plain denial.
        permissionManager = new PermissionDialog(this, new PermissionDialog.PermissionDialogCallback() {
            @Override
            public void onConfirmed() {
                requestLoginPermissions();
            }
        });

        TextView titleTextView = findViewById(R.id.email_login_title);
        firstNameEditText = findViewById(R.id.email_first_name);
        lastNameEditText = findViewById(R.id.email_last_name);
        emailEditText = findViewById(R.id.email_address);
        passwordEditText = findViewById(R.id.email_password);
        Button submitButton = findViewById(R.id.email_submit_button);

        // The name fields are made visible only for sign-up; in login mode submit neither checks
        // nor sends them.
        if (signUp) {
            titleTextView.setText("Sign up with E-mail");
            submitButton.setText("Sign Up");
            firstNameEditText.setVisibility(View.VISIBLE);
            lastNameEditText.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setText("Login with E-mail");
            submitButton.setText("Login");
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Validates on the main thread, sends on an AsyncTask, and parses the reply back on the main
     * thread in onPostExecute.
     */
    private void submit() {
        final String firstName = firstNameEditText.getText().toString().trim();
        final String lastName = lastNameEditText.getText().toString().trim();
        final String email = emailEditText.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        final String password = passwordEditText.getText().toString();
        // Names are required only in sign-up mode; for example, a login with a blank first name
        // passes this check.
        if (email.isEmpty() || password.isEmpty() || (signUp && (firstName.isEmpty() || lastName.isEmpty()))) {
            AppConstants.showMessage("Please fill in all the fields.", this);
            return;
        }
        // Checked before the task starts, so no progress dialog appears when there is no
        // connection.
        if (!AppHelper.isNetworkAvailable(this)) {
            AppHelper.showNoInternet(this);
            return;
        }

        AsyncTask<String, Void, String> loginTask = new AsyncTask<String, Void, String>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(EmailLoginActivity.this);
                progressDialog.setMessage(signUp ? "Please wait, Signing up..." : "Please wait, Logging in progress...");
                progressDialog.setCancelable(false);
                // Showing a window for an activity that is closing is avoided; dismissal below
                // uses the same guard.
                if (!isFinishing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    // Each value is URL-encoded in UTF-8, so an & or = inside a password cannot
                    // split the form. Sign-up puts the names first:
                    // firstname=..&lastname=..&email=..&password=..&login_source=..
                    String form = "email=" + encode(email) + "&password=" + encode(password)
                            + "&login_source=" + encode(LOGIN_SOURCE);
                    if (signUp) {
                        form = "firstname=" + encode(firstName) + "&lastname=" + encode(lastName) + "&" + form;
                    }
                    String response = AppHelper.postRequest(EmailLoginActivity.this, signUp ? REGISTER_URL : LOGIN_URL, form);
                    Log.i(TAG, "Login Details via E-mail: " + response);
                    return response;
                } catch (Exception e) {
                    Log.e(TAG, "E-mail login failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null reply, an unparsable reply and a reply missing a key that onLoginReply
                // reads with getString all fall through to the same connection error; only a
                // handled reply returns early.
                if (s != null) {
                    try {
                        onLoginReply(new JSONObject(s));
                        return;
                    } catch (JSONException e) {
                        Log.e(TAG, "Bad login reply: " + s, e);
                    }
                }
                AppConstants.showMessage("Error in Login. Check Internet Connection.", EmailLoginActivity.this);
            }
        };
        loginTask.execute();
    }

    /**
     * UTF-8 is always available; the checked exception comes only from URLEncoder.encode taking a
     * charset name.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * A false status shows the server's messageStatus and stops. Otherwise customer_id and email
     * must be present. new_registration "1" marks a sign-up: its message is shown and the tracked
     * event becomes Register instead of Login. The login is saved before onUserLoggedIn, which
     * reads CUSTOMER_ID from the preferences for its own event.
     */
    private void onLoginReply(JSONObject response) throws JSONException {
        if (!response.getBoolean("status")) {
            AppConstants.showMessage(response.getString("messageStatus"), this);
            return;
        }
        String customerId = response.getString("customer_id");
        String eventName = "Login";
        if ("1".equals(response.optString("new_registration"))) {
            AppConstants.showMessage(response.getString("messageStatus"), this);
            eventName = "Register";
        }
        AppHelper.trackEvent(eventName, "Email", customerId);
        Preferences.getInstance(this).saveLogin(response.getString("email"), customerId);
        SynolixApplication.getInstance().onUserLoggedIn(this);
        requestLoginPermissions();
    }

    /**
     * Request code 101 ties the system's answer, forwarded in onRequestPermissionsResult, to this
     * callback.
     */
    private void requestLoginPermissions() {
        permissionHelper.request(this, AppConstants.LOGIN_PERMISSIONS, 101, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                completeLogin();
            }

            @Override
            public void onPermissionDenied() {
                permissionManager.showRationalePrompt();
            }

            @Override
            public void onPermissionPermanentlyDenied() {
                // After a permanent denial the system will not ask again, so only the settings
                // page can grant the permissions.
                permissionManager.showSettingsPrompt();
            }
        });
    }

    private void completeLogin() {
        AppHelper.completeLogin(this);
        AppHelper.syncCustomer(this, null, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the outcome so that the request made in requestLoginPermissions can reach its
        // callback.
        permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings prompt cannot be cancelled: coming back from the settings page with the
        // permissions granted closes it and finishes the login.
        if (permissionManager.isShowing() && AppHelper.hasPermissions(this, AppConstants.LOGGED_IN_PERMISSIONS)) {
            permissionManager.dismiss();
            completeLogin();
        }
    }

    @Override
    public void onRegistrationComplete() {
        startActivity(new Intent(this, LibraryActivity.class));
        // Message 0 closes the login screen behind this one.
        LoginMainActivity.mainHandler.sendEmptyMessage(0);
        // Finishing removes this form, so back from the library does not return to it.
        finish();
    }

    @Override
    public void showMissingConfiguration() {
        AppConstants.showMessage("Missing Configuration. Please check your connection and try again.", this);
    }
}
