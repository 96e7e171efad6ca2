/*
 * Sign-in screen that either forwards an already logged-in user onward after a permission check,
 * or lets a new user log in with Facebook or Google through those libraries' login flows. Each
 * social login sends the provider's profile to a web endpoint in an AsyncTask, parses the JSON
 * reply, saves email and customer id in Preferences, and then requests the login permissions
 * through PermissionRequester. A denial opens a PermissionDialog prompt; confirming it retries the
 * request through runPermissionCheck with the label left in afterLoginEvent. When the stored
 * APP_ID is "0", ConfigLoadTask runs and reports back to this activity. customerId and
 * afterLoginEvent are shared state: the async login callbacks write them and later permission
 * callbacks read them.
 */
package com.synolix.mathstricks.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.synolix.mathstricks.SynolixApplication;
import com.synolix.mathstricks.R;
import com.synolix.mathstricks.dialogs.PermissionDialog;
import com.synolix.mathstricks.dialogs.PermissionRequester;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.ConfigLoadTask;
import com.synolix.mathstricks.utils.Preferences;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so PermissionDialog and ConfigLoadTask call back into this
 * same instance; configListener ends up being this activity itself.
 */
public class LoginMainActivity extends AppCompatActivity implements PermissionDialog.PermissionDialogCallback, ConfigLoadTask.ConfigListener{


    /**
     * Static so other code can post to it without a reference to this activity. onCreate replaces
     * it with a handler that finishes the activity, so messages reach whichever instance was
     * created last. Until then it is a plain Handler that does nothing with messages.
     */
    public static Handler mainHandler = new Handler();
    /**
     * Created only on the not-logged-in path of onCreate and null otherwise, which is why
     * onActivityResult checks it before dispatching.
     */
    private CallbackManager facebookCallbackManager;
    private static final String TAG = "LoginMainActivity";

    /**
     * Progress text handed to every ConfigLoadTask started from this screen, both in onCreate and
     * on Refresh.
     */
    private String configMessage = "Configuration on progress... Please wait...";

    private ConfigLoadTask.ConfigListener configListener;
    /**
     * Built only on the not-logged-in path of onCreate, with the Google sign-in API added;
     * OnGoogleButtonClick and the revoke call in onActivityResult both use it.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Shows the rationale or settings prompt after a denial; onResume checks isShowing to react
     * when the user returns with permissions now granted.
     */
    private PermissionDialog permissionManager;
    /**
     * Wraps runtime permission requests; every request here uses code 101, and results reach it
     * only through onRequestPermissionsResult.
     */
    private PermissionRequester permissionHelper;

    /**
     * Screen label passed to tracking and appended to event names, e.g. "Permission_Allow_" +
     * screenName gives "Permission_Allow_Login_Main".
     */
    private String screenName = "Login_Main";
    /**
     * Label chosen when a social-login permission request is denied, e.g. "After_Google_Register"
     * for a new Google account; onConfirmed hands it to runPermissionCheck. It holds null until
     * one of those denials sets it.
     */
    private String afterLoginEvent;
    /**
     * Written from the server reply in each login task before the permission request starts, then
     * read by the permission callbacks and runPermissionCheck for tracking.
     */
    private String customerId;

    /**
     * Email login and email sign-up both pass this activity to AppHelper and keep no state here.
     */
    public void OnEmailLoginButtonClick(View view){
        AppHelper.openEmailLogin(LoginMainActivity.this);
    }

    public void OnEmailSigninButtonClick(View view){
        AppHelper.openEmailSignin(LoginMainActivity.this);
    }

    public void OnFacebookButtonClick(View view){
        if(AppHelper.isNetworkAvailable(this)){
            AppHelper.trackButtonClick(LoginMainActivity.this, "Facebook", "Login", screenName);
            // The SDK LoginButton is clicked in code, so the callback registered on it in onCreate
            // receives the result through facebookCallbackManager.
            LoginButton fbButton = findViewById(R.id.login_with_fb_button);
            fbButton.performClick();
        }
        else{
            AppHelper.showNoInternet(this);
        }
    }

    public void OnGoogleButtonClick(View view){
        if(AppHelper.isNetworkAvailable(this)){
            AppHelper.trackButtonClick(LoginMainActivity.this, "Google", "Login", screenName);
            // googleApiClient exists only when onCreate took the not-logged-in path; the result
            // comes back to onActivityResult under request code 7.
            Intent loginGoogle = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(loginGoogle, 7);
        }
        else{
            AppHelper.showNoInternet(this);
        }
    }

    /**
     * Requests the user's profile from the Graph API with the token from the SDK login. When the
     * profile arrives, it is posted to the server in an AsyncTask. A null or empty profile stops
     * the flow and shows a message instead.
     */
    private void loginWithFacebook(final LoginResult loginResult){
        final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject json, GraphResponse response) {
                Log.i("FB Graph Response", response.toString());
                // A null json means the Graph call returned no object; a length of 0 means no
                // fields came back. In either case no server request is made.
                if(json != null && json.length() > 0){
                    AsyncTask<String, Void, String> loginTask = new AsyncTask<String, Void, String>() {

                        // Kept on the task instance so the permission callbacks created in
                        // onPostExecute, which run later, still know whether the account was just
                        // registered.
                        boolean isNewRegistration = false;

                        ProgressDialog progressDialog;

                        @Override
                        protected String doInBackground(String... params) {
                            String loginReponse = null;
                            try {
                                // Adds the source tag to the Graph JSON itself before it is
                                // serialized. A failure here is only printed, and the request
                                // still goes out without the tag.
                                json.put("login_source", "android_app_MATHSTRICKS");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                // The whole profile travels as one form field: the JSON text is
                                // URL-encoded into fb_response, so {"id":"1"} is sent as
                                // %7B%22id%22%3A%221%22%7D. Any exception leaves loginReponse
                                // null, which onPostExecute reports as a connection error.
                                loginReponse = AppHelper.postRequest(LoginMainActivity.this
                                        , "https://www.ebookshop.example/index.php?route=account/register/registerWithFB"
                                        , "fb_response=" + URLEncoder.encode(json.toString(), "UTF-8"));
                                Log.i(TAG, "Login Details via Facebook: " + loginReponse);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return loginReponse;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            // isFinishing is checked because the activity may have closed while
                            // the request ran, and its window can no longer host the dialog.
                            if(!isFinishing() && progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }

                            if (s != null) {
                                try {
                                    // getBoolean and getString throw if status, customer_id or
                                    // email is missing. That jumps to the catch below, which only
                                    // prints the stack trace, so no dialog appears. customerId is
                                    // assigned before status is checked, so it is set even when
                                    // the login is refused.
                                    JSONObject response = new JSONObject(s);
                                    boolean loginStatus = response.getBoolean("status");
                                    customerId = response.getString("customer_id");
                                    String email = response.getString("email");
                                    String newRegistration = null;
                                    // new_registration is optional; only the exact string "1"
                                    // counts as a new account, so "0", "true" or no key at all
                                    // give a Login event.
                                    if (response.has("new_registration")) {
                                        newRegistration = response.getString("new_registration");
                                    }
                                    if (loginStatus) {
                                        String eventName;
                                        if (newRegistration != null && newRegistration.equals("1")) {
                                            isNewRegistration = true;
                                            AppConstants.showMessage(response.getString("messageStatus"), LoginMainActivity.this);
                                            eventName = "Register";
                                        } else {
                                            eventName = "Login";
                                        }

                                        AppHelper.trackEvent(eventName, "Facebook", customerId);
                                        // Login details are saved and the application object is
                                        // notified before any permission request, so they stay
                                        // stored whatever the user answers.
                                        Preferences preferences = Preferences.getInstance(LoginMainActivity.this);
                                        preferences.saveLogin(email, customerId);

                                        SynolixApplication.getInstance().onUserLoggedIn(LoginMainActivity.this);

                                        // completeLogin runs only after a grant, either here or in
                                        // runPermissionCheck once the rationale is confirmed. A
                                        // plain denial records afterLoginEvent so that retry can
                                        // use the right label.
                                        permissionHelper.request(LoginMainActivity.this, AppConstants.LOGIN_PERMISSIONS , 101, new PermissionRequester.PermissionCallback() {
                                            @Override
                                            public void onPermissionGranted() {
                                                AppHelper.completeLogin(LoginMainActivity.this);
                                                AppHelper.syncCustomer(LoginMainActivity.this, null, false);
                                                String eventName = isNewRegistration ? "Facebook_Register" : "Facebook_Login";
                                                AppHelper.trackEvent("Permission_Allow" + screenName, eventName, customerId);
                                            }

                                            @Override
                                            public void onPermissionDenied() {
                                                String eventName = "Facebook_Login";
                                                afterLoginEvent = "After_Facebook_Login";
                                                if(isNewRegistration){
                                                    eventName = "Facebook_Register";
                                                    afterLoginEvent = "After_Facebook_Register";
                                                }
                                                permissionManager.showRationalePrompt();
                                                AppHelper.trackEvent("Permission_Denied", eventName, customerId);
                                            }

                                            @Override
                                            public void onPermissionPermanentlyDenied() {
                                                // After a permanent denial the system no longer
                                                // shows its own request, so the settings prompt is
                                                // shown instead; afterLoginEvent is left unchanged
                                                // here.
                                                permissionManager.showSettingsPrompt();
                                                String permissionName = isNewRegistration ? "Facebook_Register" : "Facebook_Login";
                                                AppHelper.trackEvent("Permission_Permanently_Denied", permissionName, customerId);
                                            }
                                        });
                                    }
                                    else {
                                        // The server refused the login, so messageStatus is shown
                                        // in the shared message dialog. Views are looked up only
                                        // after show(), because an AlertDialog builds its content
                                        // when shown.
                                        if (!isFinishing()) {
                                            AppHelper.trackEvent("Login", response.getString("messageStatus"), email);
                                            final AlertDialog dialog = AppHelper.createMessageDialog(LoginMainActivity.this);
                                            dialog.show();
                                            ImageView imageView = (ImageView) dialog.findViewById(R.id.dialog_icon);
                                            imageView.setImageResource(R.drawable.error_icon);
                                            TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title);
                                            titleTextView.setText("Error");
                                            TextView messageTextView = (TextView) dialog.findViewById(R.id.dialog_message);
                                            messageTextView.setText(response.getString("messageStatus"));
                                            View oneButtonRootLayout = dialog.findViewById(R.id.dialog_one_button);
                                            oneButtonRootLayout.setVisibility(View.VISIBLE);
                                            Button oneButton = (Button) dialog.findViewById(R.id.dialog_one_button_button);
                                            oneButton.setText("Ok");

                                            oneButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (dialog.isShowing()) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A null reply means the post threw or returned nothing, so the
                                // message points to the connection.
                                Log.e("Error Login", "Problem in login");
                                String errorMessage = "Error in Login. Check Internet Connection.";
                                AppConstants.showMessage(errorMessage, LoginMainActivity.this);
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // The dialog is created even when the activity is finishing, so
                            // onPostExecute always has an object to check; setCancelable(false)
                            // stops Back from closing it during the request.
                            progressDialog = new ProgressDialog(LoginMainActivity.this);
                            progressDialog.setMessage("Logging in progress...");
                            progressDialog.setCancelable(false);
                            if(!isFinishing()){
                                progressDialog.show();
                            }
                        }
                    };

                    // Started inside the Graph callback, so the server post begins only once the
                    // profile has arrived.
                    loginTask.execute();
                }
                else{
                    AppConstants.showMessage("Some error in Login with Facebook", LoginMainActivity.this);
                }
            }
        });

        Bundle parameters = new Bundle();
        // Fields requested from the Graph API; whichever come back are forwarded in fb_response
        // with login_source added.
        parameters.putString("fields", "id,email,birthday,first_name,gender,last_name,link,location,locale,name,updated_time,verified");

        request.setParameters(parameters);

        // Runs asynchronously; this method returns before either the profile or the server reply
        // exists.
        request.executeAsync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook callback manager gets the result first so the LoginButton callback from
        // onCreate receives its own result; the manager is null on the logged-in path.
        super.onActivityResult(requestCode, resultCode, data);

        if(facebookCallbackManager != null){
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        try {
            // Google access is revoked on every activity result, not only for code 7, so the app's
            // grant is dropped each time. Any exception, including one from an unset or
            // unconnected client, is caught so the handling below still runs.
            Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Log.d(TAG, "Revoke Access of Google Login : " + status);
                }
            });
        }
        catch(IllegalStateException ise) {
            ise.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        // 7 is the request code of the Google sign-in screen
        if (requestCode == 7) {
            // The account is read from the returned Intent rather than from the client, so it is
            // still available after the revoke above.
            GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(googleSignInResult);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21. Clearing the translucent flag and adding the
        // bar-background flag are both needed for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.action_bar_background_dark));
        }

        // Both permission objects are created before the branch because the logged-in check and
        // the later login flows both use them.
        permissionHelper = new PermissionRequester();
        permissionManager = new PermissionDialog(this, this);

        configListener = this;

        Preferences preferences = Preferences.getInstance(this);
        // On the logged-in path no layout is set and no login clients are built. The screen only
        // checks the logged-in permissions, then moves on or prompts.
        if (preferences.isLoggedIn()){
            permissionHelper.request(this, AppConstants.LOGGED_IN_PERMISSIONS, 101, new PermissionRequester.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    Preferences preferenceValue = Preferences.getInstance(LoginMainActivity.this);
                    // An APP_ID of "0" starts ConfigLoadTask, which reports back through this
                    // activity's listener methods. Any other value opens LibraryActivity and
                    // finishes this screen. equals is called on the stored value, so getValue must
                    // return non-null here.
                    if(preferenceValue.getValue("APP_ID").equals("0")){
                        new ConfigLoadTask(LoginMainActivity.this, configMessage, configListener).execute();
                    }
                    else{
                        Intent intent = new Intent(LoginMainActivity.this, LibraryActivity.class);
                        startActivity(intent);
                        finish();
                        if(AppHelper.isNetworkAvailable(LoginMainActivity.this)){
                            AppHelper.trackEvent("Permission_Allow_" + screenName, "Logged_In", preferenceValue.getValue("CUSTOMER_ID"));
                        }
                    }
                    // Runs in both branches with the stored customer id, after the task is started
                    // or the next screen is opened.
                    AppHelper.syncCustomer(LoginMainActivity.this, preferenceValue.getValue("CUSTOMER_ID"), false);
                }

                @Override
                public void onPermissionDenied() {
                    // The prompt is shown regardless of connectivity; only tracking is skipped
                    // offline.
                    permissionManager.showRationalePrompt();
                    if(AppHelper.isNetworkAvailable(LoginMainActivity.this)){
                        AppHelper.trackEvent("Permission_Denied_" + screenName, "Logged_In", Preferences.getInstance(LoginMainActivity.this).getValue("CUSTOMER_ID"));
                    }
                }

                @Override
                public void onPermissionPermanentlyDenied() {
                    permissionManager.showSettingsPrompt();
                    if(AppHelper.isNetworkAvailable(LoginMainActivity.this)){
                        AppHelper.trackEvent("Permission_Permanently_Denied_" + screenName, "Logged_In", Preferences.getInstance(LoginMainActivity.this).getValue("CUSTOMER_ID"));
                    }
                }
            });
        }
        else{

        // The SDK is initialized before its CallbackManager is created and before the layout
        // containing its LoginButton is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());

            facebookCallbackManager = CallbackManager.Factory.create();

            setContentView(R.layout.activity_main_login);

            TextView privacyPolicyTextView = findViewById(R.id.privacy_policy_text_view);
            String privacyText = getString(R.string.privacy_policy_text);
            // Html.fromHtml turns the resource markup into spans, and LinkMovementMethod makes the
            // link spans respond to taps.
            privacyPolicyTextView.setText(Html.fromHtml(privacyText));
            privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

            LoginButton loginButton = (LoginButton) findViewById(R.id.login_with_fb_button);
            // Read permissions requested at login; the Graph request in loginWithFacebook later
            // uses the token these grant.
            loginButton.setReadPermissions("public_profile", "email");

            // Callback registration
            loginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // loginWithFacebook builds the Graph request with loginResult's token before
                    // returning, so logOut clears the SDK session while that request keeps its
                    // token. Cancel is ignored and errors are only printed.
                    loginWithFacebook(loginResult);
                    LoginManager.getInstance().logOut();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    error.printStackTrace();
                }
            });

            GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // enableAutoManage ties the client's connection to this activity's lifecycle;
            // connection failures are only logged.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Log.d("onConnectionFailed:", connectionResult.toString());
                        }
                    }).addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).build();

            googleApiClient.connect();
        }

        // Message 0 closes this screen
        mainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int messageValue = msg.what;
                // Any other what value is ignored.
                if(messageValue == 0){
                    finish();
                }
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to permissionHelper; every request here uses code 101, so
        // that is the code the helper gets back.
        permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    /**
     * A failed result or a null account ends the flow with only the debug log, and the user sees
     * no message.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount signInAccount = result.getSignInAccount();

            if(signInAccount != null){

                String givenName = signInAccount.getGivenName();
                String familyName = signInAccount.getFamilyName();
                String email = signInAccount.getEmail();
                String userID = signInAccount.getId();


                Log.e(TAG, "Google Login Details: First Name : " + givenName + ", Last Name : " + familyName + ", Email ID : " + email + ", ID : " + userID);

                loginWithGoogle(givenName, familyName, email, userID);
            }
        }
    }

    /**
     * Repeats the login-permission request after the rationale prompt is confirmed, labelled with
     * afterLoginEvent, e.g. After_Facebook_Register. Unlike the callbacks inside the login tasks,
     * it tracks only when online.
     */
    private void runPermissionCheck(final String eventName){
        permissionHelper.request(this, AppConstants.LOGIN_PERMISSIONS , 101, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                AppHelper.completeLogin(LoginMainActivity.this);
                AppHelper.syncCustomer(LoginMainActivity.this, null, false);
                if(AppHelper.isNetworkAvailable(LoginMainActivity.this)){
                    AppHelper.trackEvent("Permission_Allow", eventName, customerId);
                }
            }

            @Override
            public void onPermissionDenied() {
                permissionManager.showRationalePrompt();
                if(AppHelper.isNetworkAvailable(LoginMainActivity.this)){
                    AppHelper.trackEvent("Permission_Denied", eventName, customerId);
                }
            }

            @Override
            public void onPermissionPermanentlyDenied() {
                permissionManager.showSettingsPrompt();
                if(AppHelper.isNetworkAvailable(LoginMainActivity.this)){
                    AppHelper.trackEvent("Permission_Permanently_Denied", eventName, customerId);
                }
            }
        });
    }

    /**
     * Posts the Google profile as an ordinary form body with each value URL-encoded, e.g. a given
     * name Ann Lee becomes firstname=Ann+Lee. A null name, email or id makes URLEncoder.encode
     * throw, and the catch turns that into a null reply.
     */
    private void loginWithGoogle(final String firstName, final String lastName, final String email, final String id) {
        if(AppHelper.isNetworkAvailable(LoginMainActivity.this)){
            AsyncTask<String, Void, String> loginTask = new AsyncTask<String, Void, String>() {
                boolean isNewRegistration = false;
                ProgressDialog progressDialog;

                @Override
                protected String doInBackground(String... params) {
                    String loginReponse = null;
                    try {
                        String googleData = "firstname=" + URLEncoder.encode(firstName, "UTF-8") +
                                        "&lastname=" + URLEncoder.encode(lastName, "UTF-8") +
                                        "&email=" + URLEncoder.encode(email, "UTF-8") +
                                        "&id=" + URLEncoder.encode(id, "UTF-8") +
                                        "&login_source=" + URLEncoder.encode("android_app_MATHSTRICKS", "UTF-8");

                        loginReponse = AppHelper.postRequest(LoginMainActivity.this
                            , "https://www.ebookshop.example/index.php?route=account/register/registerWithGoogle"
                            , googleData);
                        Log.i(TAG, "Login Detail via Google: " + loginReponse);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return loginReponse;
                }

                // Handles the reply like the Facebook task, except that a null reply is not
                // reported: only the progress dialog is dismissed.
                @Override
                protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(!isFinishing() && progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                if (s != null) {
                    try {
                        JSONObject response = new JSONObject(s);
                        boolean loginStatus = response.getBoolean("status");
                        customerId = response.getString("customer_id");
                        String email = response.getString("email");
                        String newRegistration = null;
                        if(response.has("new_registration")){
                            newRegistration = response.getString("new_registration");
                        }
                        if (loginStatus) {
                            String eventName = null;
                            if(newRegistration != null && newRegistration.equals("1")){
                                isNewRegistration = true;
                                AppConstants.showMessage(response.getString("messageStatus"), LoginMainActivity.this);
                                eventName = "Register";
                            }
                            else{
                                eventName = "Login";
                            }

                            AppHelper.trackEvent(eventName, "Google", customerId);
                            Preferences preferences = Preferences.getInstance(LoginMainActivity.this);
                            preferences.saveLogin(email, customerId);
                            SynolixApplication.getInstance().onUserLoggedIn(LoginMainActivity.this);

                            permissionHelper.request(LoginMainActivity.this, AppConstants.LOGIN_PERMISSIONS , 101, new PermissionRequester.PermissionCallback() {
                                @Override
                                public void onPermissionGranted() {
                                    AppHelper.completeLogin(LoginMainActivity.this);
                                    AppHelper.syncCustomer(LoginMainActivity.this, null, false);
                                    String eventName = isNewRegistration ? "Google_Register" : "Google_Login";
                                    AppHelper.trackEvent("Permission_Allow", eventName, customerId);
                                }

                                @Override
                                public void onPermissionDenied() {
                                    // afterLoginEvent gets the Google label, so a confirmed
                                    // rationale retries under After_Google_Login or
                                    // After_Google_Register.
                                    String eventName = "Google_Login";
                                    afterLoginEvent = "After_Google_Login";
                                    if(isNewRegistration){
                                        eventName = "Google_Register";
                                        afterLoginEvent = "After_Google_Register";
                                    }

                                    permissionManager.showRationalePrompt();
                                    AppHelper.trackEvent("Permission_Denied", eventName, customerId);
                                }

                                @Override
                                public void onPermissionPermanentlyDenied() {
                                    LoginMainActivity.this.permissionManager.showSettingsPrompt();
                                    String permissionStatus = isNewRegistration ? "Google_Register" : "Google_Login";
                                    AppHelper.trackEvent("Permission_Permanently_Denied", permissionStatus, customerId);
                                }
                            });
                        } else {
                            // Same refusal dialog as the Facebook flow, shown only while the
                            // activity is still alive.
                            if (!isFinishing()) {
                                AppHelper.trackEvent("Login", response.getString("messageStatus"), email);
                                final AlertDialog dialog = AppHelper.createMessageDialog(LoginMainActivity.this);
                                dialog.show();
                                ImageView imageView = (ImageView) dialog.findViewById(R.id.dialog_icon);
                                imageView.setImageResource(R.drawable.error_icon);
                                TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title);
                                titleTextView.setText("Error");
                                TextView messageTextView = (TextView) dialog.findViewById(R.id.dialog_message);
                                messageTextView.setText(response.getString("messageStatus"));
                                View oneButtonRootLayout = dialog.findViewById(R.id.dialog_one_button);
                                oneButtonRootLayout.setVisibility(View.VISIBLE);
                                Button oneButton = (Button) dialog.findViewById(R.id.dialog_one_button_button);
                                oneButton.setText("Ok");

                                oneButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Same non-cancelable progress dialog as the Facebook task, with its own text.
                    progressDialog = new ProgressDialog(LoginMainActivity.this);
                    progressDialog.setMessage("Please wait, Logging in progress...");
                    progressDialog.setCancelable(false);
                    if(!isFinishing()){
                        progressDialog.show();
                    }
                }
            };

            loginTask.execute();
        }else {
            // Offline, no task starts and the user is only told there is no connection.
            AppHelper.showNoInternet(LoginMainActivity.this);
        }
    }

    @Override
    public void onConfirmed() {
        // Dismisses the rationale prompt first, then asks again, labelled with whatever the last
        // denied social login left in afterLoginEvent.
        permissionManager.dismiss();
        runPermissionCheck(afterLoginEvent);
    }

    @Override
    public void onRegistrationComplete() {
        // Same hand-off as the granted logged-in path: opens LibraryActivity and finishes this
        // screen, then tracks only if online.
        Intent intent = new Intent(LoginMainActivity.this, LibraryActivity.class);
        startActivity(intent);
        finish();
        if(AppHelper.isNetworkAvailable(LoginMainActivity.this)){
            AppHelper.trackEvent("Register_Device_Id", "Success", Preferences.getInstance(LoginMainActivity.this).getValue("CUSTOMER_ID"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppHelper.trackScreen(this, screenName);

        // Acts only while the permission dialog is up, for example after returning from system
        // settings. A logged-in user who now holds the logged-in permissions moves on to
        // LibraryActivity. A new user who now holds the login permissions only has the dialog
        // dismissed, and completeLogin waits for a later grant.
        if(permissionManager.isShowing()) {
            Preferences preferences = Preferences.getInstance(LoginMainActivity.this);
            if(preferences.isLoggedIn()){
                if(AppHelper.hasPermissions(this, AppConstants.LOGGED_IN_PERMISSIONS)){
                    permissionManager.dismiss();
                    Intent intent = new Intent(LoginMainActivity.this, LibraryActivity.class);
                    startActivity(intent);
                    finish();
                    AppHelper.syncCustomer(LoginMainActivity.this, preferences.getValue("CUSTOMER_ID"), false);
                }
            }
            else{
                if(AppHelper.hasPermissions(this, AppConstants.LOGIN_PERMISSIONS)){
                    permissionManager.dismiss();
                }
            }
        }
    }

    @Override
    public void showMissingConfiguration() {
        if (!isFinishing()) {
            // Shows a Refresh dialog that reruns ConfigLoadTask with the same message and
            // listener, so each retry reports back to this activity again.
            final AlertDialog dialog = AppHelper.createDialog(this, R.layout.library_dialog_box);
            // Only outside touches are blocked, so Back can still close the dialog without
            // starting a retry.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            TextView title = (TextView) dialog.findViewById(R.id.dialog_title_text);
            ListView listView = (ListView) dialog.findViewById(R.id.dialog_list_view);
            View textExplain = dialog.findViewById(R.id.dialog_info_text);
            // The info text is hidden but keeps its space, because INVISIBLE is used rather than
            // GONE.
            textExplain.setVisibility(View.INVISIBLE);
            Button button = (Button) dialog.findViewById(R.id.dialog_bottom_button);
            title.setText("Missing Configuration");
            button.setText("Refresh");

            String[] messageList = new String[]{"Please follow below steps to access the app:", "1. Connect to WiFi or Mobile network", "2. Press the refresh button"};
            listView.setAdapter(new ArrayAdapter<String>(LoginMainActivity.this, R.layout.library_textview, messageList));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    new ConfigLoadTask(LoginMainActivity.this, configMessage, configListener).execute();
                }
            });
        }
        // The error event is tracked even when the activity is finishing and no dialog was shown.
        if(AppHelper.isNetworkAvailable(LoginMainActivity.this)){
            AppHelper.trackEvent("Register_Device_Id", "Error_Occurred", Preferences.getInstance(LoginMainActivity.this).getValue("CUSTOMER_ID"));
        }
    }
}
