/*
 * Drives LibraryActivity as a logged-in customer against the base class's server replacement,
 * finding grid rows by their text and acting on them with clicks and long presses. Downloads are
 * not run by the framework: runDownload takes DownloadFileService's start intent from the
 * application's queue, runs the service until it stops itself, then idles the main looper so
 * anything posted back reaches the activity. onDevice files and rows inserted into
 * downloaded_books stand for books already saved on the device. Results are read from files on
 * disk, the downloaded_books table, row icons, dialogs, toasts and started intents.
 */
package com.synolix.mathstricks.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.ShopTestBase;
import com.synolix.mathstricks.data.DatabaseHelper;
import com.synolix.mathstricks.services.DownloadFileService;
import com.synolix.mathstricks.services.OnAppClearFromRecentService;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening products from the library: e-book downloads and reading, removal, the deleted-books check, videos and tests. */
@Config(shadows = {ProductsTest.RealResultReceiver.class, ProductsTest.PostingWebView.class})
public class ProductsTest extends ShopTestBase {
    /** Lets ResultReceiver.send post to the receiver's Handler as Android does (Robolectric's shadow calls it on the sending thread). */
    @Implements(ResultReceiver.class)
    public static class RealResultReceiver {
    }

    /** Records WebView.postUrl, which Robolectric does not. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Last URL and body passed to postUrl; both stay null until a page posts.
         */
        String url;
        byte[] data;

        /**
         * Replaces the real postUrl so nothing is loaded; the empty-library test reads both fields
         * through Shadow.extract.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            this.url = url;
            this.data = data;
        }
    }

    // Each product_link used here is this prefix plus a file name; book() passes the whole link to
    // AppHelper.getBookFilePath to find the local file.
    private static final String LINK = "https://www.bookhaven.example/index.php?route=account/download/file&file=";
    // Title of product "101", whose file is quant-made-easy.pdf in these tests.
    private static final String QUANT = "Quantitative Aptitude Made Easy";

    @Before
    public void reader() {
        loggedIn("1", "reader@example.com");
        // Half of Long.MAX_VALUE is stored as the version popup's expiry time, a value no current
        // clock reading in milliseconds reaches.
        Preferences.getInstance(app).setValue("version_popup_expiry_time", String.valueOf(Long.MAX_VALUE / 2));
        // The flag is static and outlives a test, so it is reset before each one.
        DownloadFileService.isCancelled = false;
    }

    // A null type leaves product_type off the intent; any other string is passed as is, such as
    // the comma-separated "test_preparation, mock_test".
    private LibraryActivity library(String type) {
        Intent intent = new Intent(app, LibraryActivity.class);
        if (type != null) {
            intent.putExtra("product_type", type);
        }
        return Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
    }

    /** The row of the library's grid that shows name, once the list has filled. */
    private View tile(LibraryActivity activity, String name) throws Exception {
        // A one-element array carries the found row out of the lambda, which may only capture
        // effectively final locals.
        View[] row = new View[1];
        waitFor(() -> (row[0] = find(activity.getWindow().getDecorView(), name)) != null);
        return row[0];
    }

    // Depth-first search in child order; a child matches only when its parent is a RecyclerView
    // and its collected text contains name, so the same words in a header or dialog don't count.
    // contains() is a substring match, so the first row merely including name wins; null when
    // none, which tile() keeps polling on.
    private static View find(View view, String name) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (view instanceof RecyclerView && texts(child).contains(name)) {
                    return child;
                }
                View found = find(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private File book(String file) {
        return new File(AppHelper.getBookFilePath(app, LINK + file));
    }

    // Writes the bytes of "%PDF-1.4" to the book's path, creating or overwriting the file, so the
    // library finds the book already on the device.
    private File onDevice(String file) throws Exception {
        File book = book(file);
        Files.write(book.toPath(), "%PDF-1.4".getBytes());
        return book;
    }

    /** Runs the DownloadFileService the library started, until it stops itself. */
    private void runDownload() throws Exception {
        // Other started services, such as OnAppClearFromRecentService, are skipped; if
        // DownloadFileService was never started the queue yields null and the loop fails.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(DownloadFileService.class.getName()));
        // Robolectric only records started services, so the service is built and started by hand
        // with flags 0 and start id 1.
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Idling the main looper delivers what the service posted to the activity's handlers
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(View row) {
        // The shadow reports which drawable resource the row's image came from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.book_depiction)).getDrawable()).getCreatedFromResId();
    }

    private int rows(String productId) {
        return DatabaseHelper.getInstance(app).query("downloaded_books", "product_id = ?", new String[] {productId}, -1).size();
    }

    private AlertDialog longPress(View row) {
        // Assumes the long click opened an AlertDialog; the combo and goUnlimited checks call
        // performLongClick directly because no dialog is expected there.
        row.performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String items(AlertDialog dialog) {
        // Joins every adapter item with a trailing '|', so Read, Remove from device and Cancel
        // give "Read|Remove from device|Cancel|".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            out.append(dialog.getListView().getAdapter().getItem(i)).append('|');
        }
        return out.toString();
    }

    private Intent started(LibraryActivity activity, Class<?> cls) {
        // Takes the next started intent from the activity's queue and checks it targets cls.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // A tap shows the download dialog; after the service ran and the row is recorded, the dialog
    // is closed with its bar at "100%", the saved bytes match the stub server's file, a PDF viewer
    // is started, the icon turns to success and a dialog naming the product follows.
    @Test
    public void tappedBookDownloadsThenOpens() throws Exception {
        LibraryActivity activity = library(null);
        View row = tile(activity, QUANT);
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(QUANT, text(dialog, R.id.download_book_name));
        runDownload();
        waitFor(() -> rows("101") == 1);
        assertFalse(dialog.isShowing());
        assertEquals("100%", text(dialog, R.id.download_bar_completed));
        // The stub path is relative, so the test depends on the project directory being the
        // working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/quant-made-easy.pdf")),
                Files.readAllBytes(book("quant-made-easy.pdf").toPath()));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(R.drawable.success_icon, icon(row));
        assertEquals(QUANT, text(waitForDialog(), R.id.product_name_text_view));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        LibraryActivity activity = library(null);
        tile(activity, QUANT).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.download_cancel).performClick();
        assertFalse(dialog.isShowing());
        runDownload();
        assertFalse(book("quant-made-easy.pdf").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, rows("101"));
    }

    @Test
    public void failedDownloadShowsTheErrorAndKeepsNoFile() throws Exception {
        LibraryActivity activity = library(null);
        tile(activity, "Arithmetic Shortcuts").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        runDownload();
        // The server's JSON error body is expected verbatim after the "Download error: " prefix.
        waitForToast("Download error: {\"status\":false,\"error\":\"File not found\"}");
        assertFalse(dialog.isShowing());
        assertFalse(book("arithmetic-shortcuts.pdf").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bookOnDeviceOpensAtOnceOffline() throws Exception {
        onDevice("quant-made-easy.pdf");
        LibraryActivity activity = library(null);
        View row = tile(activity, QUANT);
        assertEquals(R.drawable.success_icon, icon(row));
        offline();
        row.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.synolix.mathstricks.fileprovider/library/books/quant-made-easy.pdf", open.getDataString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bookWithoutLinkOrInEpubShowsItsDialog() throws Exception {
        LibraryActivity activity = library(null);
        tile(activity, "Puzzles and Seating Arrangement").performClick();
        assertEquals("Opps! something went wrong", text(ShadowDialog.getLatestDialog(), R.id.title_text_view));
        tile(activity, "Verbal Reasoning Workbook").performClick();
        assertEquals("ePub Support", text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
    }

    @Test
    public void longPressRemovesBookFromDevice() throws Exception {
        File file = onDevice("quant-made-easy.pdf");
        ContentValues values = new ContentValues();
        values.put("product_id", "101");
        values.put("product_link", LINK + "quant-made-easy.pdf");
        DatabaseHelper.getInstance(app).insert("downloaded_books", values);
        LibraryActivity activity = library(null);
        View row = tile(activity, QUANT);
        AlertDialog options = longPress(row);
        assertEquals("Read|Remove from device|Cancel|", items(options));
        shadowOf(options).clickOnItem(1);
        assertFalse(file.exists());
        assertEquals(0, rows("101"));
        assertEquals(R.drawable.cloud_icon, icon(row));
    }

    @Test
    public void removingTheLastDownloadedBookShowsTheEmptyState() throws Exception {
        onDevice("quant-made-easy.pdf");
        LibraryActivity activity = library("downloaded_ebook");
        shadowOf(longPress(tile(activity, QUANT))).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        String screen = texts(activity.getWindow().getDecorView());
        assertFalse(screen, screen.contains(QUANT));
        assertTrue(screen, screen.contains("No Downloads Yet"));
    }

    @Test
    public void longPressOffersWhatEachProductAllows() throws Exception {
        LibraryActivity activity = library(null);
        AlertDialog options = longPress(tile(activity, QUANT));
        assertEquals("Download on device|Cancel|", items(options));
        shadowOf(options).clickOnItem(0);
        assertEquals(QUANT, text(ShadowDialog.getLatestDialog(), R.id.download_book_name));
        assertEquals("Play|Cancel|", items(longPress(tile(library("video"), "Algebra Video Lectures"))));
        assertEquals("Start Test Now|Cancel|", items(longPress(tile(library("test_preparation, mock_test"), "SBI PO Mock Test 1"))));
        // Long presses on combo and goUnlimited rows must open no dialog, so the latest dialog is
        // compared by identity before and after.
        Dialog last = ShadowDialog.getLatestDialog();
        tile(library("combo"), "Banking Combo Pack").performLongClick();
        tile(library("goUnlimited"), "Banking Study Package").performLongClick();
        assertTrue(last == ShadowDialog.getLatestDialog());
    }

    @Test
    public void deletedBooksAreListedAndForgotten() throws Exception {
        onDevice("quant-made-easy.pdf");
        for (String[] book : new String[][] {{"101", QUANT, "quant-made-easy.pdf"}, {"102", "Data Interpretation Practice Sets", "data-interpretation.pdf"}}) {
            ContentValues values = new ContentValues();
            values.put("product_id", book[0]);
            values.put("name", book[1]);
            values.put("product_link", LINK + book[2]);
            DatabaseHelper.getInstance(app).insert("downloaded_books", values);
        }
        library(null);
        Dialog dialog = waitForDialog();
        assertEquals("List of Deleted Books", text(dialog, R.id.dialog_title_text));
        String listed = texts(dialog.findViewById(R.id.dialog_list_view));
        assertEquals("Data Interpretation Practice Sets\n", listed);
        assertEquals(0, rows("102"));
        assertEquals(1, rows("101"));
    }

    @Test
    public void videoPlaysItsLinkAndTestOpensItsPage() throws Exception {
        LibraryActivity activity = library("video");
        tile(activity, "Algebra Video Lectures").performClick();
        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, started(activity, VideoViewActivity.class)).setup().get();
        assertEquals("Algebra Video Lectures", texts(video.findViewById(R.id.video_name_text_view)).trim());
        assertEquals(server.baseUrl() + "/algebra-intro.mp4", shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString());
        activity = library("test_preparation, mock_test");
        tile(activity, "SBI PO Mock Test 1").performClick();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started(activity, WebViewActivity.class)).setup().get();
        assertEquals(server.baseUrl() + "/online-test/202", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void emptyLibraryShopButtonPostsItsProductType() throws Exception {
        loggedIn("3", "empty@example.com");
        LibraryActivity activity = library("video");
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("No Videos in your Account Yet."));
        activity.findViewById(R.id.no_product_button).performClick();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started(activity, WebViewActivity.class)).setup().get();
        PostingWebView view = Shadow.extract(web.findViewById(R.id.web_view));
        assertEquals(server.baseUrl() + "/index.php?route=account/account/store", view.url);
        assertEquals("product_type[]=video", new String(view.data));
    }

    @Test
    public void offlineDownloadShowsNoInternet() throws Exception {
        LibraryActivity activity = library(null);
        View row = tile(activity, QUANT);
        offline();
        row.performClick();
        assertTrue(ShadowToast.showedToast("No Internet Connection. Please check your network and try again."));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void removingTheTaskCancelsTheRunningDownload() throws Exception {
        LibraryActivity activity = library(null);
        Intent watcher = shadowOf(app).getNextStartedService();
        assertEquals(OnAppClearFromRecentService.class.getName(), watcher.getComponent().getClassName());
        tile(activity, QUANT).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The watcher is created and started from its recorded intent so onTaskRemoved runs before
        // the download service does.
        OnAppClearFromRecentService service = Robolectric.buildService(OnAppClearFromRecentService.class, watcher).create().startCommand(0, 1).get();
        service.onTaskRemoved(activity.getIntent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        runDownload();
        assertFalse(dialog.isShowing());
        assertFalse(book("quant-made-easy.pdf").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
