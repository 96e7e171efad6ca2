/*
 * Static helpers that the screens call for network access, library files, navigation, dialogs,
 * images, customer sync and analytics. Requests pass resolveUrl, then openConnection, then
 * postRequest, and the image loader's downloader also uses openConnection, so one SERVER_URL
 * setting redirects every request. Library files live under files/library/ as Base64-encoded JSON,
 * decoded by readLibraryFile for tab names and combo checks. State is shared through Preferences
 * keys (CONFIG, CUSTOMER_ID, STREAMS_CONFIGURED, LAST_SYNC, VIEW_MODE) and through mutable static
 * fields. The analytics methods only write to the log.
 */
package com.synolix.mathstricks.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.synolix.mathstricks.R;
import com.synolix.mathstricks.SynolixApplication;
import com.synolix.mathstricks.activity.EmailLoginActivity;
import com.synolix.mathstricks.activity.LibraryActivity;
import com.synolix.mathstricks.activity.WebViewActivity;
import com.synolix.mathstricks.data.BookInfo;
import com.synolix.mathstricks.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Static helpers of the app: network access (every request goes through resolveUrl and
 * openConnection), the library files, navigation to the other screens, dialogs, the image loader,
 * the customer sync and the analytics log.
 */
public class AppHelper {

    private static final String TAG = "AppHelper";
    private static final String ANALYTICS_TAG = "Analytics";
    /**
     * Routes are appended to this prefix, e.g. "account/customer/sync"; its scheme and host can
     * still be replaced by resolveUrl.
     */
    private static final String SHOP_URL = "https://www.bookhaven.example/index.php?route=";
    /**
     * Sent as login_source in every customer sync form.
     */
    private static final String LOGIN_SOURCE = "android_app_MATHSTRICKS";
    /**
     * Used for both the connect and the read timeout of every connection from openConnection.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** Set from the configuration's streams_enabled; the library then asks for a stream once. */
    public static boolean streamsEnabled;
    /**
     * Public flags read and written by other screens with no logic here; they live only in process
     * memory, so they return to these defaults when the process restarts.
     */
    public static boolean firstProductGuideActive;
    public static boolean syncGuideActive;
    public static boolean syncGuidePending = true;
    public static boolean showGuideOnLoad = true;

    private static String searchQuery = "";
    /**
     * The application context the image loader was last set up with, compared by reference in
     * getImageLoader.
     */
    private static Context imageLoaderContext;

    // ---- network ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and then the device counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNoInternet(Context context) {
        AppConstants.showMessage("No Internet Connection. Please check your network and try again.", context);
    }

    /**
     * The one place the SERVER_URL setting is read: when it is set, it replaces the scheme and
     * host of url; otherwise url is returned unchanged.
     */
    public static String resolveUrl(Context context, String url) {
        String server = Preferences.getInstance(context).getValue("SERVER_URL");
        if (server.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^https?://[^/]+", Matcher.quoteReplacement(server));
    }

    /** Opens an HttpURLConnection to resolveUrl(url) with 15 s connect and read timeouts. */
    public static HttpURLConnection openConnection(Context context, String url) throws IOException {
        // The cast needs the resolved url to use http or https.
        HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(context, url)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    /**
     * POSTs the url-encoded form and returns the reply body as UTF-8 text; for an HTTP status of
     * 400 or more the error body is returned.
     */
    public static String postRequest(Context context, String url, String form) throws IOException {
        HttpURLConnection connection = openConnection(context, url);
        try {
            // The body is encoded first so that its exact byte length can be declared before any
            // output is opened.
            byte[] body = form.getBytes("UTF-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Sets Content-Length and streams the body without buffering it; it has to be called
            // before getOutputStream.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // getInputStream throws for an error status, so the error stream is read instead; it
            // can be null when the reply has no body, which gives "".
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return in == null ? "" : readText(in);
        } finally {
            // Runs also when the write or the read throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }

    /**
     * Reads to the end of the stream, closes it and decodes the bytes as UTF-8.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String encode(String value) throws IOException {
        // A null value is sent as an empty field, "key=", instead of the text "null".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    // ---- dialogs ----

    /** The dialog's views exist only after show(). */
    public static AlertDialog createDialog(Activity activity, int layout) {
        return new AlertDialog.Builder(activity).setView(layout).create();
    }

    /** A dialog of layout message_dialog (icon, title, message, one hidden button). */
    public static AlertDialog createMessageDialog(Activity activity) {
        return createDialog(activity, R.layout.message_dialog);
    }

    /**
     * Lists the "streams" of the stored configuration; the choice is stored as STREAMS_CONFIGURED
     * and synced. The dialog cannot be cancelled without a choice.
     */
    public static void showStreamSelection(final Activity activity) {
        try {
            // An empty or non-JSON CONFIG throws, is logged at the catch and shows no dialog; a
            // missing "streams" array returns quietly.
            JSONArray streams = new JSONObject(Preferences.getInstance(activity).getValue("CONFIG")).optJSONArray("streams");
            if (streams == null || streams.length() == 0) {
                return;
            }
            final String[] items = new String[streams.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = streams.getString(i);
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Select your stream")
                    .setCancelable(false)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored before the sync starts, because the sync task reads
                            // STREAMS_CONFIGURED when streamChanged is true.
                            Preferences.getInstance(activity).setValue("STREAMS_CONFIGURED", items[which]);
                            syncCustomer(activity, null, true);
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            Log.e(TAG, "No streams in the configuration", e);
        }
    }

    // ---- login and sync ----

    /** Loads the configuration; the activity must implement ConfigLoadTask.ConfigListener. */
    public static void completeLogin(Activity activity) {
        // The cast throws ClassCastException when the activity does not implement the listener.
        new ConfigLoadTask(activity, "Configuration on progress... Please wait...", (ConfigLoadTask.ConfigListener) activity).execute();
    }

    /**
     * POSTs account/customer/sync in the background (customerId null = the stored CUSTOMER_ID;
     * streamChanged also sends the stored stream) and stores LAST_SYNC when the server accepts it.
     */
    public static void syncCustomer(Context context, final String customerId, final boolean streamChanged) {
        // Only the application context reaches the background task, so a finished activity is not
        // held by it.
        final Context appContext = context.getApplicationContext();
        // THREAD_POOL_EXECUTOR lets the sync run alongside other AsyncTasks instead of waiting on
        // the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Preferences preferences = Preferences.getInstance(appContext);
                try {
                    String id = customerId != null ? customerId : preferences.getValue("CUSTOMER_ID");
                    // For customer "42" the form is
                    // customer_id=42&app_id=…&login_source=android_app_MATHSTRICKS, with &stream=…
                    // appended when the stream changed.
                    String form = "customer_id=" + encode(id)
                            + "&app_id=" + encode(preferences.getValue("APP_ID"))
                            + "&login_source=" + encode(LOGIN_SOURCE);
                    if (streamChanged) {
                        form += "&stream=" + encode(preferences.getValue("STREAMS_CONFIGURED"));
                    }
                    String response = postRequest(appContext, SHOP_URL + "account/customer/sync", form);
                    // A non-JSON reply throws and is logged; a missing or false "status" leaves
                    // LAST_SYNC unchanged. LAST_SYNC holds epoch milliseconds as text.
                    if (new JSONObject(response).optBoolean("status")) {
                        preferences.setValue("LAST_SYNC", String.valueOf(System.currentTimeMillis()));
                    }
                } catch (Exception e) {
                    // Every failure ends here; the caller gets no result or callback.
                    Log.e(TAG, "Customer sync failed", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Returns false at the first permission not granted; an empty array gives true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // On any failure the version code is reported as 0.
            return 0;
        }
    }

    public static void setNotificationPending(Context context, boolean pending) {
        // Stored as the strings "1" and "0".
        Preferences.getInstance(context).setValue("NOTIFICATION_PENDING", pending ? "1" : "0");
    }

    // ---- navigation ----

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openEmailLogin(Activity activity) {
        start(activity, new Intent(activity, EmailLoginActivity.class).putExtra("mode", "login"));
    }

    public static void openEmailSignin(Activity activity) {
        start(activity, new Intent(activity, EmailLoginActivity.class).putExtra("mode", "signup"));
    }

    public static void openLibrary(Context context, String productType) {
        start(context, new Intent(context, LibraryActivity.class).putExtra("product_type", productType));
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(context, WebViewActivity.class).putExtra("web_url", url));
    }

    public static void openStore(Context context) {
        openUrl(context, SHOP_URL + "account/account/store");
    }

    public static void openRecommendations(Context context) {
        // The id is Uri-encoded so characters such as "&" cannot break the query; "&" joins it
        // because the route itself is a query parameter.
        openUrl(context, SHOP_URL + "product/recommendations/page&customer_id="
                + Uri.encode(Preferences.getInstance(context).getValue("CUSTOMER_ID")));
    }

    /** Opens the downloaded book file in an outside viewer (PDF, or Flash for "flash" books). */
    public static void openBook(Context context, BookInfo book) {
        File file = new File(getBookFilePath(context, book.getProductLink()));
        // The authority has to match the FileProvider that the app declares, and the file has to
        // lie under one of its paths.
        Uri uri = FileProvider.getUriForFile(context, "com.synolix.mathstricks.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "flash".equals(book.getDefaultFormatText()) ? "application/x-shockwave-flash" : "application/pdf");
        // The read grant lets the outside viewer open the content URI; NEW_TASK is needed because
        // the context need not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppConstants.showMessage("No application found to open this book.", context);
        }
    }

    // ---- library files ----

    /** files/library/ of the app, with a trailing slash; created when missing. */
    public static String getLibraryDir(Context context) {
        File dir = new File(context.getFilesDir(), "library");
        // Created on every call; the trailing slash lets callers append file names directly.
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    /** The local file of a book: library/books/ + the link's "file" query value or last path segment. */
    public static String getBookFilePath(Context context, String productLink) {
        File dir = new File(getLibraryDir(context) + "books/");
        dir.mkdirs();
        Uri uri = Uri.parse(productLink);
        String name = uri.getQueryParameter("file");
        if (name == null || name.isEmpty()) {
            // E.g. ".../get.php?file=algebra.pdf" maps to books/algebra.pdf and
            // ".../books/geometry.pdf" to books/geometry.pdf.
            name = uri.getLastPathSegment();
        }
        return dir.getPath() + "/" + name;
    }

    /** A library file's JSON: the file holds it Base64-encoded. */
    public static JSONObject readLibraryFile(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        byte[] bytes = new byte[(int) file.length()];
        int read = 0;
        // read may return fewer bytes than asked, so the loop continues until the buffer is full
        // or the stream ends.
        while (read < bytes.length) {
            int n = in.read(bytes, read, bytes.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        in.close();
        // Base64.DEFAULT accepts line breaks in the encoded text; the decoded bytes are parsed as
        // UTF-8 JSON.
        return new JSONObject(new String(Base64.decode(bytes, Base64.DEFAULT), "UTF-8"));
    }

    /**
     * The tab names of a library: the category names of the type's file, or the tab names of the
     * combo's entry when comboProductId is not empty. Null when the file is missing or unreadable.
     */
    public static List<String> getTabNames(Context context, String productType, String comboProductId) {
        boolean combo = comboProductId != null && !comboProductId.isEmpty();
        // Runs of spaces and commas become one underscore: "E-books, Video" gives
        // "E-books_Video_app_library.json".
        File file = new File(getLibraryDir(context) + (combo ? "app_library_combo_products.json"
                : productType.replaceAll("(\\s|,)+", "_") + "_app_library.json"));
        if (!file.exists()) {
            return null;
        }
        try {
            JSONObject json = readLibraryFile(file);
            // A missing array gives an empty list, not null; null is kept for a missing or
            // unreadable file.
            JSONArray tabs = json.optJSONArray(combo ? comboProductId : "products");
            List<String> names = new ArrayList<>();
            for (int i = 0; tabs != null && i < tabs.length(); i++) {
                names.add(tabs.getJSONObject(i).optString("name"));
            }
            return names;
        } catch (Exception e) {
            Log.e(TAG, "Unreadable library file " + file, e);
            return null;
        }
    }

    /** True when the combo file holds the products of that combo. */
    public static boolean isComboSynced(Context context, String comboProductId) {
        File file = new File(getLibraryDir(context) + "app_library_combo_products.json");
        try {
            // Only checks that the combo's key exists, not what it holds.
            return file.exists() && readLibraryFile(file).has(comboProductId);
        } catch (Exception e) {
            Log.e(TAG, "Unreadable combo file", e);
            return false;
        }
    }

    /** Removes an expired product: its book file, its downloaded_books row and its cached cover. */
    public static void deleteExpiredProduct(Context context, String productLink, String imageUrl, String productId) {
        if (productLink != null && !productLink.isEmpty()) {
            File file = new File(getBookFilePath(context, productLink));
            if (file.exists()) {
                file.delete();
            }
        }
        // The row is removed even when productLink is empty and there is no file to delete.
        DatabaseHelper.getInstance(context).delete("downloaded_books", "product_id = ?", new String[]{productId});
        ImageLoader loader = getImageLoader(context);
        // The cover is cleared from both caches, so a later display fetches it again and does not
        // reuse the cached image.
        DiskCacheUtils.removeFromCache(imageUrl, loader.getDiskCache());
        MemoryCacheUtils.removeFromCache(imageUrl, loader.getMemoryCache());
    }

    // ---- stored choices ----

    public static String getViewMode() {
        String mode = Preferences.getInstance(SynolixApplication.getInstance()).getValue("VIEW_MODE");
        // GridView is the default until a mode has been saved.
        return mode.isEmpty() ? "GridView" : mode;
    }

    public static void saveViewMode(String viewMode) {
        Preferences.getInstance(SynolixApplication.getInstance()).setValue("VIEW_MODE", viewMode);
    }

    public static String getSearchQuery() {
        return searchQuery;
    }

    public static void setSearchQuery(String query) {
        searchQuery = query;
    }

    /** The drawer_menu entries of the stored configuration; null when there are none. */
    public static List<HashMap<String, String>> getDrawerMenuItems() {
        try {
            String config = Preferences.getInstance(SynolixApplication.getInstance()).getValue("CONFIG");
            // An empty CONFIG gives null directly, without being parsed.
            JSONArray menu = config.isEmpty() ? null : new JSONObject(config).optJSONArray("drawer_menu");
            if (menu == null) {
                return null;
            }
            List<HashMap<String, String>> items = new ArrayList<>();
            for (int i = 0; i < menu.length(); i++) {
                JSONObject entry = menu.getJSONObject(i);
                HashMap<String, String> item = new HashMap<>();
                Iterator<String> keys = entry.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns numbers and nested values into their text form.
                    item.put(key, entry.getString(key));
                }
                items.add(item);
            }
            return items;
        } catch (Exception e) {
            Log.e(TAG, "Unreadable drawer menu", e);
            return null;
        }
    }

    // ---- images ----

    /**
     * The Universal Image Loader, set up once per application (again when the application
     * changes, as between Robolectric tests). Its downloads go through openConnection.
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        final Context appContext = context.getApplicationContext();
        ImageLoader loader = ImageLoader.getInstance();
        // A different application context makes the loader be torn down and set up again for the
        // new one.
        if (loader.isInited() && imageLoaderContext != appContext) {
            loader.destroy();
        }
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .showImageOnLoading(R.drawable.placeholder_book)
                    .showImageForEmptyUri(R.drawable.placeholder_book)
                    .showImageOnFail(R.drawable.placeholder_book)
                    .build();
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(appContext)
                    .imageDownloader(new BaseImageDownloader(appContext) {
                        @Override
                        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
                            // Uri.encode escapes spaces and other unsafe characters but keeps the
                            // URI delimiters. openConnection then applies the SERVER_URL rewrite,
                            // and the loader's own timeouts replace its 15 s defaults.
                            HttpURLConnection connection = openConnection(appContext, Uri.encode(url, ALLOWED_URI_CHARS));
                            connection.setConnectTimeout(connectTimeout);
                            connection.setReadTimeout(readTimeout);
                            return connection;
                        }
                    })
                    .defaultDisplayImageOptions(options)
                    .build();
            loader.init(configuration);
            imageLoaderContext = appContext;
        }
        return loader;
    }

    // ---- analytics (no SDK: the events go to the log) ----

    public static boolean isTrackingEnabled(Context context) {
        // Tracking is on exactly when a network is connected.
        return isNetworkAvailable(context);
    }

    public static void trackEvent(String category, String action, String label) {
        // Events go to the log under the "Analytics" tag, their fields separated by " | ".
        Log.i(ANALYTICS_TAG, "event " + category + " | " + action + " | " + label);
    }

    public static void logEvent(Context context, String event, String name, String value) {
        Log.i(ANALYTICS_TAG, "log " + event + " | " + name + " | " + value);
    }

    public static void trackScreen(Context context, String screen) {
        Log.i(ANALYTICS_TAG, "screen " + screen);
    }

    public static void trackButtonClick(Context context, String button, String action, String screen) {
        Log.i(ANALYTICS_TAG, "click " + button + " | " + action + " | " + screen);
    }

    public static void logTooltipEvent(String tooltip, String action, String customerId) {
        Log.i(ANALYTICS_TAG, "tooltip " + tooltip + " | " + action + " | " + customerId);
    }

    public static void trackOfflineEvent(String category, String action, String label) {
        Log.i(ANALYTICS_TAG, "offline " + category + " | " + action + " | " + label);
    }
}
