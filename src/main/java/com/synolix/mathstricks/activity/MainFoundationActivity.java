/*
 * Base activity for the library screen. It reads the logged-in customer id at creation and runs
 * three background jobs against the shop server. CatalogLoadTask writes each library type the
 * customer owns to a Base64 JSON file, prunes types no longer returned, and can store a combo
 * product's tabs in one shared combo file. StartupTask refreshes the recommendations table, then
 * calls the application's onLibraryReady. VersionPopupTask shows a server message dialog and
 * records its expiry. Subclasses supply runStartupTasks and goBack, which two hooks call. Every
 * request sends customerId, so onCreate must run before any task.
 */
package com.synolix.mathstricks.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.SynolixApplication;
import com.synolix.mathstricks.data.DatabaseHelper;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base of the library screen: the logged-in customer, and the background tasks that sync the
 * library files, fetch recommendations and show the version popup.
 */
public abstract class MainFoundationActivity extends AppCompatActivity {
    private static final String TAG = "MainFoundationActivity";
    private static final String BASE_URL = "https://www.bookhaven.example/index.php?route=";
    /**
     * Marks a library type file. Both the existence check and pruning match on this suffix, so
     * other files in the directory, such as the combo file, are never deleted.
     */
    private static final String LIBRARY_SUFFIX = "_app_library.json";
    private static final String COMBO_FILE = "app_library_combo_products.json";
    /**
     * Success marker of the task steps; any other returned string is a message for the user.
     */
    private static final String RESULT_OK = "OK";

    /**
     * Read once in onCreate, so a login made later is seen only by a new instance.
     */
    protected String customerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerId = Preferences.getInstance(this).getValue("CUSTOMER_ID");
    }

    /**
     * The drawer's sync entry re-opens the library with is_sync: the library is synced again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent; other intents reaching this
        // activity change nothing.
        if (intent.getBooleanExtra("is_sync", false)) {
            setIntent(intent);
            refreshLibrary();
        }
    }

    protected void refreshLibrary() {
        // A forced sync with no combo: sync=true fetches even when library files and LAST_SYNC
        // already exist.
        new CatalogLoadTask(this, true, null, false).execute();
    }

    public abstract void runStartupTasks();

    public abstract void goBack();

    public void onFirstCategoryLoaded() {
        runStartupTasks();
    }

    public void onComboTabSelected() {
        goBack();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * The server's reason for a failed reply, or the given text when it names none.
     */
    private static String failureMessage(JSONObject reply, String fallback) {
        // optString gives an empty string when error is absent, and the fallback is used then.
        String error = reply.optString("error");
        return error.isEmpty() ? fallback : error;
    }

    /**
     * Stores the Base64 text of the JSON's UTF-8 bytes, overwriting any existing file;
     * Base64.DEFAULT inserts line breaks, and the finally block closes the stream even when the
     * write fails.
     */
    private static void writeBase64(File file, String json) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(Base64.encode(json.getBytes("UTF-8"), Base64.DEFAULT));
        } finally {
            out.close();
        }
    }

    /**
     * Syncs the library files with the server when asked to (or when the library was never
     * synced), and fetches a combo's tabs that are not stored yet. The result, "OK" or the
     * message to show, reaches onCatalogLoaded.
     */
    public class CatalogLoadTask extends AsyncTask {
        private final Context context;
        private final boolean sync;
        private final String comboProductId;
        private final boolean comboSynced;
        /**
         * Set on the background thread only after a successful library fetch and read in
         * onCatalogLoaded, so LAST_SYNC moves only when the files were refreshed.
         */
        private boolean librarySynced = false;

        public CatalogLoadTask(Context context, boolean sync, String comboProductId, boolean comboSynced) {
            this.context = context;
            this.sync = sync;
            this.comboProductId = comboProductId;
            this.comboSynced = comboSynced;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            File dir = new File(AppHelper.getLibraryDir(context));
            boolean online = AppHelper.isNetworkAvailable(context);
            boolean hasFiles = hasLibraryFiles(dir);
            try {
                // Fetch when forced, when no library file exists, or when LAST_SYNC was never
                // written. Offline with files present, the stored copy is used; offline with none,
                // the task reports no connection. Example: sync=false, files present, LAST_SYNC
                // set, so it goes straight to the combo step.
                if (sync || !hasFiles || Preferences.getInstance(context).getValue("LAST_SYNC").isEmpty()) {
                    if (online) {
                        String result = fetchLibrary(dir);
                        if (!RESULT_OK.equals(result)) {
                            return result;
                        }
                        librarySynced = true;
                    } else if (!hasFiles) {
                        return "No Internet Connection";
                    }
                }
                // A failed library fetch has already returned, so the combo is fetched only after
                // success or a skipped sync. Offline, this step is skipped and OK is returned.
                if (comboProductId != null && !comboProductId.isEmpty() && !comboSynced && online) {
                    return fetchComboProducts(dir);
                }
                return RESULT_OK;
            } catch (Exception e) {
                Log.e(TAG, "Library sync failed", e);
                return "Unable to load your library. Please try again.";
            }
        }

        private boolean hasLibraryFiles(File dir) {
            // File.list returns null for a missing or unreadable directory, which counts as having
            // no files.
            String[] names = dir.list();
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(LIBRARY_SUFFIX)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Writes every library type of the reply to its file and deletes the files of types the
         * customer no longer owns.
         */
        private String fetchLibrary(File dir) throws Exception {
            String reply = AppHelper.postRequest(context, BASE_URL + "account/library/products",
                    "customer_id=" + encode(customerId));
            JSONObject json = new JSONObject(reply);
            if (!json.optBoolean("status")) {
                return failureMessage(json, "Unable to load your library. Please try again.");
            }
            JSONObject libraries = json.optJSONObject("libraries");
            Set<String> written = new HashSet<>();
            if (libraries != null) {
                Iterator<String> types = libraries.keys();
                while (types.hasNext()) {
                    String type = types.next();
                    // Runs of whitespace and commas become one underscore; for example, type
                    // "Maths, Video" gives Maths_Video_app_library.json.
                    String fileName = type.replaceAll("(\\s|,)+", "_") + LIBRARY_SUFFIX;
                    writeBase64(new File(dir, fileName), libraries.getJSONObject(type).toString());
                    written.add(fileName);
                }
            }
            // Pruning runs after all writes, so no type in the reply loses its file; a successful
            // reply without a libraries object deletes every library file.
            String[] names = dir.list();
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(LIBRARY_SUFFIX) && !written.contains(name)) {
                        new File(dir, name).delete();
                    }
                }
            }
            return RESULT_OK;
        }

        /**
         * Stores the combo's tabs under its product id in the combo file, keeping the other combos.
         */
        private String fetchComboProducts(File dir) throws Exception {
            String reply = AppHelper.postRequest(context, BASE_URL + "account/library/comboProducts",
                    "customer_id=" + encode(customerId) + "&combo_product_id=" + encode(comboProductId));
            JSONObject json = new JSONObject(reply);
            if (!json.optBoolean("status")) {
                return failureMessage(json, "Unable to load the package. Please try again.");
            }
            File file = new File(dir, COMBO_FILE);
            // Read, modify, write: the other combos are kept, this id's entry is replaced by the
            // products array, and the whole file is rewritten.
            JSONObject combos = file.exists() ? AppHelper.readLibraryFile(file) : new JSONObject();
            combos.put(comboProductId, json.getJSONArray("products"));
            writeBase64(file, combos.toString());
            return RESULT_OK;
        }

        /**
         * Records the sync time after a successful sync; any other result is shown to the user.
         */
        protected void onCatalogLoaded(String result) {
            if (RESULT_OK.equals(result)) {
                if (librarySynced) {
                    // Milliseconds since the epoch as text; doInBackground checks only that it is
                    // non-empty.
                    Preferences.getInstance(context).setValue("LAST_SYNC", String.valueOf(System.currentTimeMillis()));
                }
            } else {
                AppConstants.showMessage(result, context);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Every return path of doInBackground yields a String, so the cast holds.
            onCatalogLoaded((String) result);
        }
    }

    /**
     * Replaces the stored recommendations with the server's, then lets the application hand one
     * to the library screen.
     */
    public class StartupTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                String reply = AppHelper.postRequest(MainFoundationActivity.this, BASE_URL + "product/recommendations",
                        "customer_id=" + encode(customerId));
                JSONObject json = new JSONObject(reply);
                if (json.optBoolean("status")) {
                    JSONArray products = json.getJSONArray("products");
                    DatabaseHelper database = DatabaseHelper.getInstance(MainFoundationActivity.this);
                    // The delete follows a successful parse of the products array, so a reply
                    // without one leaves the old rows. A failure part way through the loop keeps
                    // the rows inserted so far.
                    database.delete("recommendations2", null, null);
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject product = products.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("product_id", product.optString("product_id"));
                        values.put("name", product.optString("name"));
                        values.put("href", product.optString("href"));
                        values.put("image_url", product.optString("image_url"));
                        database.insert("recommendations2", values);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Recommendations not loaded", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs whether or not the fetch succeeded, so previously stored recommendations can
            // still be offered.
            SynolixApplication.getInstance().onLibraryReady();
        }
    }

    /**
     * Shows the server's version popup, and keeps it away for the number of days the server gives.
     */
    public class VersionPopupTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                String reply = AppHelper.postRequest(MainFoundationActivity.this, BASE_URL + "common/app/versionPopup",
                        "login_source=" + encode("android_app_MATHSTRICKS"));
                JSONObject json = new JSONObject(reply);
                if (json.optBoolean("status")) {
                    return json;
                }
            } catch (Exception e) {
                Log.e(TAG, "Version popup not loaded", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A failed request, a false status or a closing activity shows nothing and leaves the
            // stored expiry unchanged.
            if (result == null || isFinishing()) {
                return;
            }
            JSONObject json = (JSONObject) result;
            final Dialog dialog = AppHelper.createDialog(MainFoundationActivity.this, R.layout.update_app_dialog_box);
            dialog.show();
            ((TextView) dialog.findViewById(R.id.title_text_view)).setText(Html.fromHtml(json.optString("title")));
            ((TextView) dialog.findViewById(R.id.message_text_view)).setText(Html.fromHtml(json.optString("message")));
            Button okButton = (Button) dialog.findViewById(R.id.button_one_view);
            okButton.setText("OK");
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            // The second button is hidden, leaving a single OK that only dismisses.
            dialog.findViewById(R.id.button_two_view).setVisibility(View.GONE);
            // Days times 86,400,000 ms, computed as a long; for example, expiry_days 3 sets it
            // 259,200,000 ms ahead. A missing value gives 0, so the expiry is the current time.
            long expiry = System.currentTimeMillis() + json.optInt("expiry_days") * 86400000L;
            Preferences.getInstance(MainFoundationActivity.this).setValue("version_popup_expiry_time", String.valueOf(expiry));
        }
    }
}
