/*
 * Robolectric tests of the prompts LibraryActivity raises: the rating and sharing dialog after a
 * book opens, the rate-app dialog on back, the forced-update and "What's new" dialogs, the
 * promoted product widget and the recommendations button. Each test builds the activity through
 * library or start, which return only once a given book title is on screen. openBook then makes
 * the book count as downloaded so a tap opens it, and ask posts forms to the test server to read
 * back what the app stored there. setUp resets the static version code and pushes the popup expiry
 * a day ahead, so the "What's new" popup stays away unless a test moves it back.
 */
package com.synolix.mathstricks.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.ShopTestBase;
import com.synolix.mathstricks.data.BookInfo;
import com.synolix.mathstricks.data.DatabaseHelper;
import com.synolix.mathstricks.dialogs.RatingDialog;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.AppSession;
import com.synolix.mathstricks.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of issue 6 from the library: product rating and sharing, rate-app prompt, version checks, promoted product. */
public class PromptsTest extends ShopTestBase {
    private static final String QUANT = "Quantitative Aptitude Made Easy";
    private static final String QUANT_LINK = "https://www.bookhaven.example/index.php?route=account/download/file&file=quant-made-easy.pdf";
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private Preferences prefs;

    /** The last reported version outlives a test. */
    @Before
    public void setUp() {
        // Zeroed before login and before any activity starts, so no value from an earlier test
        // reaches the next LibraryActivity.
        AppSession.latestVersionCode = 0;
        prefs = Preferences.getInstance(app);
        loggedIn("1", "reader@example.com");
        // A day in the future hides the "What's new" popup; the startup test overwrites this with
        // a past time to make it appear.
        prefs.setValue("version_popup_expiry_time", String.valueOf(System.currentTimeMillis() + DAY));
    }

    /** The library of a type (null: e-books), once the book is on screen. */
    private ActivityController<LibraryActivity> library(String type, String book) throws Exception {
        return start(new Intent(app, LibraryActivity.class).putExtra("product_type", type), book);
    }

    private ActivityController<LibraryActivity> start(Intent intent, final String book) throws Exception {
        // setup() takes the activity through create, start and resume, but the list is filled
        // later, so the caller waits until the title shows up anywhere under the decor view.
        final ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
        waitFor(() -> texts(controller.get().getWindow().getDecorView()).contains(book));
        return controller;
    }

    /** Taps QUANT in the list, its file on the device already: the book opens. */
    private void openBook(LibraryActivity activity) throws Exception {
        // An empty file at the path AppHelper derives from the link is enough for the library to
        // open the book instead of downloading it; the assertion then checks that a PDF viewer
        // intent was started.
        new File(AppHelper.getBookFilePath(app, QUANT_LINK)).createNewFile();
        View row = find(activity.getWindow().getDecorView(), QUANT);
        // Climbs from the title TextView to the RecyclerView's direct child, the item view that
        // handles the tap; if no view shows QUANT, find returns null and getParent throws.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
    }

    /**
     * Depth-first search returning the first TextView whose whole text equals the given text, or
     * null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the app logged the n-th getRating reply, and its result reached the main thread. */
    private void waitForRatingReply(final int n) throws Exception {
        // The number of log entries under LibraryActivity's class name stands for the number of
        // getRating replies received, so n = 2 waits for the second reply. The short sleep and the
        // idle that follows let the result posted to the main thread run before assertions.
        waitFor(() -> ShadowLog.getLogsForTag(LibraryActivity.class.getName()).size() >= n);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String ask(String route, String form) throws Exception {
        // setDoOutput makes the connection send the form as a POST body; the reply body is
        // returned as a UTF-8 string.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/index.php?route=" + route).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, so the caller can assert on
        // its effects right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingIsPostedOnceAndTheServerReportsItNextTime() throws Exception {
        LibraryActivity activity = library(null, QUANT).get();
        openBook(activity);
        Dialog dialog = waitForDialog();
        assertEquals(QUANT, text(dialog, R.id.product_name_text_view));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.share_and_earn_image_view).getVisibility());
        RatingBar bar = dialog.findViewById(R.id.product_rating_bar);
        bar.setRating(4f);
        assertTrue(bar.isIndicator());
        assertEquals("You have rated 4.0", text(dialog, R.id.selected_rating_text_view));
        // Polls the server until it reports rating 4.0 for customer 1 and product 101, which
        // proves the dialog posted the rating.
        waitFor(() -> ask("product/product/getRating", "customer_id=1&product_id=101")
                .equals("{\"status\":true,\"rating\":{\"rating\":\"4.0\",\"review_id\":\"1\"}}"));
        click(dialog, R.id.product_rating_dialog_close_image_button);
        assertFalse(dialog.isShowing());
        openBook(activity);
        waitForRatingReply(2);
        // The latest dialog is still the closed one, so the second opening, whose reply now
        // carries a rating, showed no new rating dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // Without a previous rating reply, the rating still names the product and customer.
        new RatingDialog(activity).show("1", new BookInfo("102", "Reasoning", "", "ebook", "", "Author", "Anita Desai", "u", QUANT_LINK, "pdf", ""), null);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.product_rating_bar)).setRating(3f);
        // A rating set on a dialog shown with a null reply is still stored under product 102 for
        // customer 1.
        waitFor(() -> ask("product/product/getRating", "customer_id=1&product_id=102").contains("\"rating\":\"3.0\""));
    }

    @Test
    public void ratingDialogSharesTheBookAndItsAuthor() throws Exception {
        LibraryActivity activity = library(null, QUANT).get();
        openBook(activity);
        Dialog dialog = waitForDialog();
        String text = "I am reading " + QUANT + " by R. S. Mehta\n\nGet your copy now @ " + QUANT_LINK;
        // With activity checking on, starting an intent that nothing resolves throws, which makes
        // the WhatsApp button show its toast instead.
        shadowOf(app).checkActivities(true);
        click(dialog, R.id.share_and_earn_on_whatsApp);
        assertEquals("Can't Share! WhatsApp have not been installed.", ShadowToast.getTextOfLatestToast());
        // Checking is off again, so Facebook without its app falls back to opening the web sharer
        // URL with the book link.
        shadowOf(app).checkActivities(false);
        click(dialog, R.id.share_and_earn_on_facebook);
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + QUANT_LINK,
                shadowOf(activity).getNextStartedActivity().getDataString());
        install("com.whatsapp");
        install("com.facebook.katana");
        click(dialog, R.id.share_and_earn_on_whatsApp);
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(text, whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        click(dialog, R.id.share_and_earn_on_facebook);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
        assertEquals(text, facebook.getStringExtra(Intent.EXTRA_TEXT));
        click(dialog, R.id.share_and_earn_on_all);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, which carries the same share text.
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // No catalogue book with an empty link reaches RatingDialog (the library refuses to open it), so it is shown directly.
        BookInfo noLink = new BookInfo("106", "Puzzles", "", "ebook", "", "Author", "Meera Nair", "u", "", "pdf", "");
        new RatingDialog(activity).show("1", noLink, "{\"status\":false}");
        Dialog second = ShadowDialog.getLatestDialog();
        // Every share button refuses a book with an empty link; the toast is reset each time so
        // the assertion sees the toast from this click.
        for (int id : new int[] {R.id.share_and_earn_on_whatsApp, R.id.share_and_earn_on_facebook, R.id.share_and_earn_on_all}) {
            ShadowToast.reset();
            click(second, id);
            assertEquals("Something went wrong. Can't Share!", ShadowToast.getTextOfLatestToast());
        }
        // None of the three clicks started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Registers an activity named <package>.Share that accepts ACTION_SEND of text/plain in the
     * DEFAULT category, so a send intent aimed at that package resolves.
     */
    private void install(String packageName) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void backOffersRateAppAndStoresTheChoice() throws Exception {
        LibraryActivity activity = library(null, QUANT).get();
        String[] choices = {"done", "later", "never"};
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        // Each round clears the stored choice, presses back and taps one button. The choice is
        // stored as "choice|millis" and split on an escaped bar, because split takes a regex. The
        // time must lie within a minute of now.
        for (int i = 0; i < 3; i++) {
            prefs.setValue("RateApp", "");
            activity.onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String[] stored = prefs.getValue("RateApp").split("\\|");
            assertEquals(choices[i], stored[0]);
            assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(stored[1])) < 60000);
            assertTrue(activity.isFinishing());
        }
        // The first started intent not yet read opens the store page of the app's own package.
        assertEquals("market://details?id=com.synolix.mathstricks", shadowOf(activity).getNextStartedActivity().getDataString());

        // The next three back presses must show no dialog. The first happens while the stored
        // choice is still "never" from the last round. The second is in a combo library opened
        // with a product filter, and the third is in a library started offline. The unchanged
        // count of shown dialogs proves it.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onBackPressed();
        prefs.setValue("RateApp", "");
        Intent child = new Intent(app, LibraryActivity.class).putExtra("product_type", "combo")
                .putExtra("combo_product_id", "501").putExtra("isProductFilterApplied", true);
        LibraryActivity filtered = start(child, QUANT).get();
        filtered.onBackPressed();
        assertTrue(filtered.isFinishing());
        offline();
        LibraryActivity offline = library(null, QUANT).get();
        offline.onBackPressed();
        assertTrue(offline.isFinishing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateAppComesBackOnlyAfterTheDelay() throws Exception {
        LibraryActivity activity = library(null, QUANT).get();
        // A "later" choice made 3 days minus one minute ago is still inside the delay, so back
        // finishes without a dialog; one minute past 3 days, the dialog shows again.
        prefs.setValue("RateApp", "later|" + (System.currentTimeMillis() - 3 * DAY + 60000));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        prefs.setValue("RateApp", "later|" + (System.currentTimeMillis() - 3 * DAY - 60000));
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forcedUpdateAsksUntilTheLatestVersionIsInstalled() throws Exception {
        // The server forces 1 and names 12 the latest: an installed 0 is forced to update, an installed 12 is the latest.
        installedVersion(0);
        ActivityController<LibraryActivity> controller = library(null, QUANT);
        Dialog dialog = waitForDialog();
        assertEquals("Update available", text(dialog, R.id.title_text_view));
        click(dialog, R.id.button_one_view);
        assertEquals("market://details?id=com.synolix.mathstricks",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Pausing and resuming while version 0 is still installed keeps the update dialog up;
        // after version 12 is installed, resume dismisses it.
        controller.pause().resume();
        assertTrue(dialog.isShowing());
        installedVersion(12);
        controller.pause().resume();
        assertFalse(dialog.isShowing());
        // The second button finishes the activity, even though the dialog is already dismissed.
        click(dialog, R.id.button_two_view);
        assertTrue(controller.get().isFinishing());
    }

    private void installedVersion(int code) {
        // Sets the version code that the package manager reports for the app's own package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(code);
    }

    @Test
    public void startupTasksRunOncePerLibraryWithTheVersionPopup() throws Exception {
        prefs.setValue("version_popup_expiry_time", String.valueOf(System.currentTimeMillis() - 1000));
        LibraryActivity activity = library(null, QUANT).get();
        Dialog popup = waitForDialog();
        assertEquals("What's new", text(popup, R.id.title_text_view));
        // Showing the popup moves the expiry to 7 days from now, checked to within a minute.
        long expiry = Long.parseLong(prefs.getValue("version_popup_expiry_time"));
        assertTrue(Math.abs(System.currentTimeMillis() + 7 * DAY - expiry) < 60000);
        click(popup, R.id.button_one_view);
        assertFalse(popup.isShowing());
        // With the expiry cleared, a second runStartupTasks call would show the popup again if it
        // ran; the popup stays the latest dialog and the expiry stays empty.
        prefs.setValue("version_popup_expiry_time", "");
        activity.runStartupTasks();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(popup, ShadowDialog.getLatestDialog());
        assertEquals("", prefs.getValue("version_popup_expiry_time"));
    }

    @Test
    public void promotedProductShowsOpensAndHidesAfter20Seconds() throws Exception {
        LibraryActivity activity = library(null, QUANT).get();
        final View promo = activity.findViewById(R.id.bottom_promotional_product_widget);
        waitFor(() -> promo.getVisibility() == View.VISIBLE);
        View toggle = activity.findViewById(R.id.library_view_change);
        // The view toggle stays hidden while the promoted product is on screen.
        assertEquals(View.INVISIBLE, toggle.getVisibility());
        String name = ((TextView) activity.findViewById(R.id.promotional_product_name_text_view)).getText().toString();
        List<HashMap<String, String>> rows = DatabaseHelper.getInstance(app).query("recommendations2", null, null, -1);
        assertEquals(4, rows.size());
        String href = null;
        // The shown name picks its row among the 4 stored recommendations. That row's href must
        // appear in the server's reply and is the URL the click opens.
        for (HashMap<String, String> row : rows) {
            if (row.get("name").equals(name)) {
                href = row.get("href");
            }
        }
        assertTrue(ask("product/recommendations", "customer_id=1").contains(href));
        promo.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(href, web.getStringExtra("web_url"));
        // After 19 seconds the widget is still visible; at 20 it is gone and the view toggle is
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, promo.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, promo.getVisibility());
        assertEquals(View.VISIBLE, toggle.getVisibility());
    }

    @Test
    public void recommendationsButtonOpensThem() throws Exception {
        LibraryActivity activity = library("combo", "Banking Combo Pack").get();
        View button = activity.findViewById(R.id.recommendation_bottom_navigation_button);
        assertTrue(button.isShown());
        button.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The recommendations page URL carries the logged-in customer id 1.
        assertTrue(web.getStringExtra("web_url").endsWith("route=product/recommendations/page&customer_id=1"));
    }

    @Test
    public void ratingReplyThatIsNotJsonShowsNoDialog() throws Exception {
        LibraryActivity activity = library(null, QUANT).get();
        // Every request now reaches the store's HTML page (the first route value wins).
        prefs.setValue("SERVER_URL", server.baseUrl() + "/index.php?route=account/account/store&");
        openBook(activity);
        waitForRatingReply(1);
        // The first logged reply is that HTML page, and no rating dialog follows from it.
        assertTrue(ShadowLog.getLogsForTag(LibraryActivity.class.getName()).get(0).msg.contains("<!DOCTYPE html>"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
