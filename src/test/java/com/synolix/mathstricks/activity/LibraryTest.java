/*
 * Drives LibraryActivity under Robolectric against the ShopServer. Each test opens the activity
 * with an optional product_type extra. It waits with loaded() until the progress bar is gone and
 * with books() until a tab's RecyclerView holds an expected count. It then checks tab titles, book
 * names, the library files the sync writes, started intents and dialogs. Statics on
 * LibraryActivity and AppHelper are reset before each test and customer "1" is logged in; tests
 * that need an empty account switch to customer "3". Library files hold Base64-encoded JSON, which
 * library() reads, writeLibrary() writes and age() backdates.
 */
package com.synolix.mathstricks.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.ShopTestBase;
import com.synolix.mathstricks.adapters.BookListAdapter;
import com.synolix.mathstricks.adapters.DrawerMenuAdapter;
import com.synolix.mathstricks.components.LibrarySlidingTabStrip;
import com.synolix.mathstricks.data.BookInfo;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.ConfigLoadTask;
import com.synolix.mathstricks.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library (LibraryActivity, LibraryFragment) as the app starts it, against the shop server replacement. */
public class LibraryTest extends ShopTestBase {
    /**
     * The product_type for tests: both test types, as the bottom navigation sends it.
     */
    private static final String TESTS = "test_preparation, mock_test";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void resetStatics() {
        // Statics survive between tests, so a drawer, streams flag, guide state or search query
        // left by an earlier test would change this one.
        LibraryActivity.drawerLayout = null;
        AppHelper.streamsEnabled = false;
        AppHelper.firstProductGuideActive = false;
        AppHelper.syncGuideActive = false;
        AppHelper.setSearchQuery("");
        // Customer "1" owns the products these assertions count.
        loggedIn("1", "reader@example.com");
    }

    @Test
    public void openingAsksPermissionsSyncsAndShowsOneGridTabPerCategory() throws Exception {
        // With the permissions denied, onCreate requests them and does not sync, so no e-book
        // library file is written yet.
        shadowOf(app).denyPermissions(AppConstants.PERMISSIONS);
        LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(AppConstants.PERMISSIONS, asked);
        assertFalse(new File(AppHelper.getLibraryDir(app) + "ebook_app_library.json").exists());
        shadowOf(app).grantPermissions(AppConstants.PERMISSIONS);
        // Robolectric shows no permission prompt, so the result is delivered by hand with request
        // code 101 and two grants.
        a.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        loaded(a);
        assertTrue(library("ebook_app_library.json").contains("Logical Reasoning Guide"));
        // The sync writes one file per product type, and the two test types share one file named
        // after both.
        for (String f : new String[]{"test_preparation_mock_test", "video", "combo", "goUnlimited"}) {
            assertTrue(f, new File(AppHelper.getLibraryDir(app) + f + "_app_library.json").exists());
        }
        // The e-book library has one tab per category, here two, followed by Study Packages and
        // Store.
        assertEquals(Arrays.asList("Quantitative Aptitude", "Reasoning", "Study Packages", "Store"), titles(a));
        LibrarySlidingTabStrip strip = a.findViewById(R.id.library_tab);
        // The Study Packages tab carries a "New" label under its title.
        assertEquals("Study Packages\nNew\n", texts(strip.getTabsContainer().getChildAt(2)));
        RecyclerView first = books(a, 0, 3);
        assertTrue(first.getLayoutManager() instanceof GridLayoutManager);
        // Grid tiles have no author view; list rows show the author, as the view-change test
        // checks.
        assertNull(first.getChildAt(0).findViewById(R.id.book_author));
        assertEquals(Arrays.asList("Quantitative Aptitude Made Easy", "Data Interpretation Practice Sets", "Arithmetic Shortcuts"), names(first));
        // onFirstCategoryLoaded runs the startup tasks: the recommendations reach the promo widget.
        final View promo = a.findViewById(R.id.bottom_promotional_product_widget);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return promo.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void withoutNetworkTheLastSyncIsShown() throws Exception {
        // The first open syncs while online and writes the library files. The second, offline,
        // must show the same tabs and books read from those files.
        loaded(open(null));
        offline();
        LibraryActivity a = loaded(open(null));
        assertEquals(Arrays.asList("Quantitative Aptitude", "Reasoning", "Study Packages", "Store"), titles(a));
        assertEquals(3, books(a, 0, 3).getAdapter().getItemCount());
    }

    @Test
    public void eachProductTypeShowsItsTabs() throws Exception {
        // Each row holds the product_type, the number of books in the first tab, then the expected
        // tab titles.
        String[][] expected = {{TESTS, "2", "Banking Tests", "Study Packages", "Store"},
                {"video", "1", "Video Lectures", "Study Packages", "Store"}, {"combo", "1", "Combos"}, {"goUnlimited", "1", "Study Packages"}};
        LibraryActivity a = null;
        for (String[] e : expected) {
            a = loaded(open(e[0]));
            assertEquals(Arrays.asList(e).subList(2, e.length), titles(a));
            books(a, 0, Integer.parseInt(e[1]));
        }
        // a is now the goUnlimited library, whose bottom navigation labels the e-book button Study
        // Packages and the tests button My Library.
        assertEquals("Study Packages", text(a, R.id.ebook_bottom_navigation_button));
        assertEquals("My Library", text(a, R.id.test_preparation_bottom_navigation_button));
    }

    @Test
    public void emptyTypesShowTheirStateAndButton() throws Exception {
        // Customer "3" owns no products, so each library shows its empty state.
        loggedIn("3", "empty@example.com");
        LibraryActivity a = loaded(open("ebook"));
        assertEquals("No E-books\nin your Account Yet.\n", texts(a.findViewById(R.id.library_flipper)));
        String[][] expected = {{TESTS, "No Mock Test / Test Preparation\nin your Account Yet.", "product_type[]=mock_test&product_type[]=test_preparation"},
                {"video", "No Videos in your Account Yet.", "product_type[]=video"},
                {"goUnlimited", "No Study Packages in your Account Yet.", "product_type[]=goUnlimited"}};
        for (String[] e : expected) {
            a = loaded(open(e[0]));
            String screen = texts(a.findViewById(R.id.library_flipper));
            // The message comes first and the Shop Now button last.
            assertTrue(screen, screen.startsWith(e[1]) && screen.endsWith("Shop Now\n"));
            a.findViewById(R.id.no_product_button).performClick();
            Intent web = shadowOf(a).getNextStartedActivity();
            // Shop Now opens the store route in WebViewActivity, with the type filter as the
            // product_type[] extra; for example, both test types become two product_type[]
            // parameters.
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals("https://www.bookhaven.example/index.php?route=account/account/store", web.getStringExtra("web_url"));
            assertEquals(e[2], web.getStringExtra("product_type[]"));
        }
        // An empty combo library shows a different panel, with Refresh, Explore Store and Settings
        // buttons.
        a = loaded(open("combo"));
        assertTrue(texts(a.findViewById(R.id.library_flipper)).startsWith("Nothing to show\nRefresh\nExplore Store\nSettings"));
    }

    @Test
    public void viewChangeSwitchesTheTabAtOnceSavesTheModeAndSwitchesTheOthers() throws Exception {
        final LibraryActivity a = loaded(open(null));
        books(a, 0, 3);
        final RecyclerView second = books(a, 1, 3);
        // The current tab switches synchronously, which is asserted right after the click; the
        // second tab only follows later, hence the waitFor.
        a.findViewById(R.id.library_view_change).performClick();
        assertFalse(books(a, 0, 3).getLayoutManager() instanceof GridLayoutManager);
        assertTrue(LibraryActivity.isListView());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !(page(a, 1).getLayoutManager() instanceof GridLayoutManager);
            }
        });
        // The mode is persisted as "ListView", and list rows show the name and the author.
        assertEquals("ListView", AppHelper.getViewMode());
        assertEquals("Logical Reasoning Guide\nAnita Desai\n", texts(second.getChildAt(0)));
        // A library opened later starts in the saved mode.
        LibraryActivity b = loaded(open(null));
        RecyclerView list = books(b, 0, 3);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Quantitative Aptitude Made Easy\nR. S. Mehta\n", texts(list.getChildAt(0)));
    }

    @Test
    public void searchFiltersTheFlatListByNameAndOpensTheStoreSearch() throws Exception {
        LibraryActivity a = loaded(open(null));
        // search() checks that the flat list shows all six e-books before any query.
        search(a);
        // Matching ignores case: "REASON" finds the two names containing "Reasoning". The result
        // is sorted because the filter's order is not asserted.
        assertEquals(Arrays.asList("Logical Reasoning Guide", "Verbal Reasoning Workbook"), sorted(names(query(a, "REASON", 2))));
        a.findViewById(R.id.search_to_store_button).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        // The store search carries the query as typed, uppercase included.
        assertEquals("https://www.bookhaven.example/index.php?route=product/search&filter_name=REASON", web.getStringExtra("web_url"));
    }

    @Test
    public void searchWithNoMatchListsNothingAndClearingItListsAll() throws Exception {
        LibraryActivity a = loaded(open(null));
        search(a);
        // A query matching nothing leaves zero rows, and clearing it brings back all six.
        query(a, "calculus", 0);
        query(a, "", 6);
    }

    @Test
    public void aBundleTileOpensItsChildLibrary() throws Exception {
        LibraryActivity parent = loaded(open("combo"));
        // The only combo tile starts a child library for product 501, marked as not yet synced so
        // that the child fetches its products.
        books(parent, 0, 1).getChildAt(0).performClick();
        Intent child = shadowOf(parent).getNextStartedActivity();
        assertEquals("501", child.getStringExtra("combo_product_id"));
        assertFalse(child.getBooleanExtra("isComboProductsSynced", true));
        LibraryActivity a = loaded(Robolectric.buildActivity(LibraryActivity.class, child).setup().get());
        // The child library has tabs for the kinds inside the combo, here E-books and Tests, with
        // two books in the first.
        assertEquals(Arrays.asList("E-books", "Tests"), titles(a));
        assertEquals(Arrays.asList("Logical Reasoning Guide", "Quantitative Aptitude Made Easy"), sorted(names(books(a, 0, 2))));
        assertEquals("Combos", text(a, R.id.ebook_bottom_navigation_button));
        assertEquals("My Library", text(a, R.id.test_preparation_bottom_navigation_button));
        // Back finishes the child at once, without a confirmation dialog.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // Fetched once: the second opening finds it synced.
        books(parent, 0, 1).getChildAt(0).performClick();
        child = shadowOf(parent).getNextStartedActivity();
        assertTrue(child.getBooleanExtra("isComboProductsSynced", false));
        LibraryActivity again = loaded(Robolectric.buildActivity(LibraryActivity.class, child).setup().get());
        books(again, 0, 2);
        // In the child, the e-book navigation button (labelled Combos) finishes it, which returns
        // to the parent.
        again.findViewById(R.id.ebook_bottom_navigation_button).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void downloadedLibraryListsOnlyBooksOnTheDevice() throws Exception {
        // This library lists only products whose file exists on the device; none do yet, so it
        // shows No Downloads Yet.
        LibraryActivity a = loaded(open("downloaded_ebook"));
        assertTrue(texts(a.findViewById(R.id.library_flipper)).startsWith("No Downloads Yet\n"));
        a.findViewById(R.id.no_product_button).performClick();
        // Its empty-state button opens the e-book library.
        assertEquals("ebook", shadowOf(a).getNextStartedActivity().getStringExtra("product_type"));
        // An empty file at the path derived from the download URL is enough for the book to count
        // as downloaded.
        assertTrue(new File(AppHelper.getBookFilePath(app, "https://www.bookhaven.example/index.php?route=account/download/file&file=logical-reasoning.pdf")).createNewFile());
        a = loaded(open("downloaded_ebook"));
        final RecyclerView list = a.findViewById(R.id.libraryBookView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(Arrays.asList("Logical Reasoning Guide"), names(list));
        // A refresh keeps the downloaded list, without tabs.
        a.OnRefreshButtonClick(null);
        assertNull(((ViewPager) loaded(a).findViewById(R.id.view_pager)).getAdapter());
    }

    @Test
    public void anExpiredProductIsDroppedWithItsFileButNoLeftDaysNeverExpires() throws Exception {
        // The first open syncs the video library file so that it can be aged.
        loaded(open("video"));
        final File video = new File(AppHelper.getBookFilePath(app, "https://videos.bookhaven.example/algebra-intro.mp4"));
        assertTrue(video.createNewFile());
        // age() backdates the library files: the video file by 31 days and an hour, past its
        // product's allowed time, and the e-book file by 400 days, whose products carry no left
        // days.
        age("video", 31 * DAY + 3600000L);
        age("ebook", 400 * DAY);
        LibraryActivity a = loaded(open("video"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !video.exists();
            }
        });
        // One more looper run lets the list rebuild after the file is deleted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page(a, 0).getAdapter().getItemCount());
        // Even 400 days old, the e-book library keeps all three books.
        assertEquals(3, books(loaded(open("ebook")), 0, 3).getAdapter().getItemCount());
    }

    @Test
    public void aProductIsKeptOnItsLastDay() throws Exception {
        loaded(open("video"));
        File video = new File(AppHelper.getBookFilePath(app, "https://videos.bookhaven.example/algebra-intro.mp4"));
        assertTrue(video.createNewFile());
        // 31 days minus an hour stays inside the limit, so together with the test above this
        // brackets the expiry between these two ages.
        age("video", 31 * DAY - 3600000L);
        assertEquals(Arrays.asList("Algebra Video Lectures"), names(books(loaded(open("video")), 0, 1)));
        assertTrue(video.exists());
    }

    @Test
    public void offlineWithoutLibraryFilesShowsTheEmptyState() throws Exception {
        // Offline on a fresh install there are no files to read, so the toast and the e-book empty
        // state show.
        offline();
        LibraryActivity a = loaded(open(null));
        assertTrue(ShadowToast.showedToast("No Internet Connection"));
        assertEquals("No E-books\nin your Account Yet.\n", texts(a.findViewById(R.id.library_flipper)));
    }

    @Test
    public void bottomNavigationOpensEachSectionAndHidesOnScroll() throws Exception {
        LibraryActivity a = loaded(open(null));
        final RecyclerView list = books(a, 0, 3);
        TextView ebook = a.findViewById(R.id.ebook_bottom_navigation_button);
        // Opening without a type selects E-books and gives its button the enabled colour.
        assertEquals("E-books", AppConstants.getSelectedNav());
        assertEquals(a.getResources().getColor(R.color.bottom_navigation_widget_button_enable_color), ebook.getCurrentTextColor());
        ebook.performClick();
        // Clicking the section already shown starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Each other button starts an activity, and clickNav returns its intent.
        assertEquals(TESTS, clickNav(a, R.id.test_preparation_bottom_navigation_button).getStringExtra("product_type"));
        assertEquals("video", clickNav(a, R.id.video_bottom_navigation_button).getStringExtra("product_type"));
        assertEquals("goUnlimited", clickNav(a, R.id.study_packages_bottom_navigation_button).getStringExtra("product_type"));
        assertTrue(clickNav(a, R.id.store_bottom_navigation_button).getStringExtra("web_url").endsWith("account/account/store"));
        // Scrolling down 20 px hides the bottom bar and scrolling up shows it; a long smooth
        // scroll to the end shows it again. bar() advances looper time by 100 ms per poll so the
        // animations and delayed posts run.
        list.scrollBy(0, 20);
        bar(a, View.GONE);
        list.scrollBy(0, -20);
        bar(a, View.VISIBLE);
        list.scrollBy(0, 20);
        bar(a, View.GONE);
        list.smoothScrollBy(0, 5000);
        bar(a, View.VISIBLE);
        // The activity's own listeners serve a library without tabs; Recommendations needs the network.
        loggedIn("3", "empty@example.com");
        LibraryActivity empty = loaded(open("goUnlimited"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.recommendation_bottom_navigation_button).getVisibility());
        // The recommendations URL ends with the logged-in customer's id, here 3.
        assertTrue(clickNav(empty, R.id.recommendation_bottom_navigation_button).getStringExtra("web_url").endsWith("product/recommendations/page&customer_id=3"));
        offline();
        empty.findViewById(R.id.recommendation_bottom_navigation_button).performClick();
        // Offline, the click starts nothing and only shows the toast.
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast("No Internet Connection. Please check your network and try again."));
        // In this library the tests button opens the e-book library instead.
        assertEquals("ebook", clickNav(empty, R.id.test_preparation_bottom_navigation_button).getStringExtra("product_type"));
    }

    @Test
    public void aLibraryRestoredWithoutPermissionKeepsItsBottomNavigation() throws Exception {
        // The controller is kept so the same activity can be recreated below.
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        books(loaded(controller.get()), 0, 3);
        shadowOf(app).denyPermissions(AppConstants.PERMISSIONS);
        // Recreation with the permissions now denied must still wire the bottom navigation
        // buttons.
        controller.recreate();
        assertEquals(TESTS, clickNav(controller.get(), R.id.test_preparation_bottom_navigation_button).getStringExtra("product_type"));
    }

    @Test
    public void drawerMenuOpensLibrariesSyncsAndRefreshes() throws Exception {
        // The drawer menu is built from the CONFIG that registration stores.
        loadConfig();
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        final LibraryActivity a = loaded(controller.get());
        final ExpandableListView menu = a.findViewById(R.id.menu_list_view);
        // The Sync Library row is attached later; its view must be a child of the menu list before
        // menu positions are used.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DrawerMenuAdapter.getSyncView() != null && DrawerMenuAdapter.getSyncView().getParent() == menu;
            }
        });
        assertEquals("My Library\nMy E-books\nMy Tests\nMy Videos\nMy Combos\nStudy Packages\nDownloaded E-books\nSync Library\n", texts(menu));
        DrawerLayout drawer = LibraryActivity.drawerLayout;
        drawer.openDrawer(Gravity.LEFT, false);
        // Flat position 2 is My Tests, after the My Library header and My E-books; it starts the
        // tests library.
        clickChild(menu, 2);
        assertEquals(TESTS, shadowOf(a).getNextStartedActivity().getStringExtra("product_type"));
        // Position 5, Study Packages, switches this activity's pager to tab 2 instead of starting
        // anything.
        clickChild(menu, 5);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem());
        drawer.openDrawer(Gravity.LEFT, false);
        a.findViewById(R.id.menu_list_header_back_button).performClick();
        // The header's back button closes the drawer, and settle runs the slide so that
        // isDrawerOpen reflects it.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // The sync entry reopens the library with is_sync, which syncs it again.
        writeLibrary("ebook", "{\"products\":[{\"name\":\"Stale\",\"products\":[]}]}");
        // "Stale" contains no "Reasoning", so the later waitFor passes only once the sync has
        // rewritten the file.
        clickChild(menu, menu.getPositionForView(DrawerMenuAdapter.getSyncView()));
        assertTrue(ShadowToast.showedToast("Preparing Library, Please wait..."));
        Intent sync = shadowOf(a).getNextStartedActivity();
        assertTrue(sync.getBooleanExtra("is_sync", false));
        // Delivers the sync intent to the existing activity rather than to a new one.
        controller.newIntent(sync);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return library("ebook_app_library.json").contains("Reasoning");
            }
        });
        loaded(a);
        assertEquals(Arrays.asList("Quantitative Aptitude", "Reasoning", "Study Packages", "Store"), titles(a));
        // REQUEST_ACCEPT rebuilds the menu from the stored configuration.
        Preferences.getInstance(app).setValue("CONFIG", "{\"drawer_menu\":[{\"text\":\"My Videos\",\"left_drawer_icon\":\"ic_video\",\"product_type\":\"video\"}]}");
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("REQUEST_ACCEPT"));
        // The menu then holds the fixed header, the one configured entry and the sync entry.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(menu).equals("My Library\nMy Videos\nSync Library\n");
            }
        });
    }

    @Test
    public void emptyStateButtonsAndTheNotificationFlag() throws Exception {
        loggedIn("3", "empty@example.com");
        // A pending notification flag plus BY_NOTIFICATION on the intent; opening resets the flag
        // to "0".
        Preferences.getInstance(app).setValue("NOTIFICATION_PENDING", "1");
        Intent intent = new Intent(app, LibraryActivity.class).putExtra("product_type", "combo").putExtra("BY_NOTIFICATION", true);
        LibraryActivity a = loaded(Robolectric.buildActivity(LibraryActivity.class, intent).setup().get());
        assertEquals("0", Preferences.getInstance(app).getValue("NOTIFICATION_PENDING"));
        // Child 2 of the flipper is the empty panel; its children 1 to 3 are Refresh, Explore
        // Store and Settings, matching the combo empty state.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) a.findViewById(R.id.library_flipper)).getChildAt(2);
        // A marker in LAST_SYNC: Refresh runs a sync that rewrites it, which the wait then
        // detects.
        Preferences.getInstance(app).setValue("LAST_SYNC", "1");
        buttons.getChildAt(1).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Preferences.getInstance(app).getValue("LAST_SYNC").equals("1");
            }
        });
        buttons.getChildAt(2).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("web_url").endsWith("account/account/store"));
        buttons.getChildAt(3).performClick();
        // Settings opens the system settings screen by its action.
        assertEquals("android.settings.SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void storeAndStudyPackagesTabsAndTheMenuItem() throws Exception {
        LibraryActivity a = loaded(open(null));
        ViewPager pager = a.findViewById(R.id.view_pager);
        // Fragments are found by the tag "fragment:" plus the position, as page() also does. Tab 3
        // is Store and tab 2 is Study Packages, and both WebViews load under the server's base
        // URL.
        WebView store = a.getSupportFragmentManager().findFragmentByTag("fragment:3").getView().findViewById(R.id.store_web_view);
        assertEquals(server.baseUrl() + "/index.php?route=account/account/store", shadowOf(store).getLastLoadedUrl());
        WebView packages = a.getSupportFragmentManager().findFragmentByTag("fragment:2").getView().findViewById(R.id.store_web_view);
        // The Study Packages page carries the customer id, here 1.
        assertEquals(server.baseUrl() + "/index.php?route=account/account/studyPackages&customer_id=1", shadowOf(packages).getLastLoadedUrl());
        MenuItem item = ((Toolbar) a.findViewById(R.id.library_toolbar)).getMenu().findItem(R.id.study_package_menu_item);
        assertTrue(item.isVisible());
        // The toolbar menu item's action view jumps the pager to Study Packages, tab 2.
        item.getActionView().performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void firstStartAsksForAStreamUntilOneIsChosen() throws Exception {
        loadConfig();
        // An empty STREAMS_CONFIGURED makes the library ask for a stream; loadConfig has stored
        // the configuration first.
        Preferences.getInstance(app).setValue("STREAMS_CONFIGURED", "");
        LibraryActivity a = loaded(open(null));
        AlertDialog picker = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getTitle().toString().equals("Select your stream")) {
                picker = (AlertDialog) d;
            }
        }
        // Item 1 of the picker is SSC, and choosing it stores that stream.
        assertEquals("SSC", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker).clickOnItem(1);
        assertEquals("SSC", Preferences.getInstance(app).getValue("STREAMS_CONFIGURED"));
        // Only dialogs shown after this count are checked, so the earlier picker does not fail the
        // check.
        int shown = ShadowDialog.getShownDialogs().size();
        loaded(open(null));
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d instanceof AlertDialog && "Select your stream".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
        }
    }

    @Test
    public void firstStartGuidesTheLibraryThenTheSyncEachOnce() throws Exception {
        loadConfig();
        // Both guide flags are set, as after a first login. guided() opens the library, waits for
        // three books and lets three seconds of looper time pass so the guide can appear.
        AppHelper.showGuideOnLoad = true;
        AppHelper.syncGuidePending = true;
        LibraryActivity a = guided();
        // guide() with no button reads the current step. The guide starts at the e-book tab, Next
        // and Back step through it, and one Next after Store closes it.
        assertEquals(a.getString(R.string.ebook_tab_des), guide(a, null));
        assertEquals(a.getString(R.string.first_prod_des), guide(a, "guide_next"));
        assertEquals(a.getString(R.string.ebook_tab_des), guide(a, "guide_back"));
        assertEquals(a.getString(R.string.first_prod_des), guide(a, "guide_next"));
        assertEquals(a.getString(R.string.test_prep_des), guide(a, "guide_next"));
        assertEquals(a.getString(R.string.video_des), guide(a, "guide_next"));
        assertEquals(a.getString(R.string.store_des), guide(a, "guide_next"));
        assertNull(guide(a, "guide_next"));
        AppHelper.showGuideOnLoad = true;
        // A second opening with only the library flag again starts at the e-book tab. Next reaches
        // the first product, then the sync step opens the drawer, and Skip ends the guide.
        a = guided();
        assertEquals(a.getString(R.string.first_prod_des), guide(a, "guide_next"));
        assertEquals(a.getString(R.string.sync_des), guide(a, "guide_next"));
        assertTrue(settle(LibraryActivity.drawerLayout).isDrawerOpen(Gravity.LEFT));
        assertEquals(a.getString(R.string.test_prep_des), guide(a, "guide_next"));
        assertNull(guide(a, "guide_skip"));
        // A new login asks for both again (SynolixApplication.onUserLoggedIn): GuidePreferences keeps them shown once.
        AppHelper.showGuideOnLoad = true;
        AppHelper.syncGuidePending = true;
        a = guided();
        assertNull(guide(a, null));
        // Each guide button logs an event under the Analytics tag, checked here for Next, Back and
        // Skip.
        String log = ShadowLog.getLogsForTag("Analytics").toString();
        assertTrue(log, log.contains("tooltip Library_Tooltip | Library_Tooltip_next | 1")
                && log.contains("Library_Tooltip_previous") && log.contains("Library_Tooltip_skip"));
    }

    // ---- helpers ----

    private LibraryActivity open(String type) {
        // Without a type no product_type extra is set, which opens the e-book library.
        Intent intent = new Intent(app, LibraryActivity.class);
        if (type != null) {
            intent.putExtra("product_type", type);
        }
        return Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
    }

    private LibraryActivity loaded(final LibraryActivity a) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The library counts as loaded once its progress bar is gone.
                return a.findViewById(R.id.library_progressBar).getVisibility() == View.GONE;
            }
        });
        return a;
    }

    private LibraryActivity guided() throws Exception {
        LibraryActivity a = loaded(open(null));
        books(a, 0, 3);
        // Advances looper time so that delayed guide steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return a;
    }

    /** Clicks the guide's button (none: reads the shown step), returns the text of the step shown then. */
    private static String guide(Activity a, String button) {
        View decor = a.getWindow().getDecorView();
        if (button != null) {
            // Guide buttons are found by view tag, and the idle lets the next step be drawn.
            decor.findViewWithTag(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView text = decor.findViewWithTag("guide_text");
        // Returns null when no guide is showing.
        return text == null ? null : text.getText().toString();
    }

    private RecyclerView page(LibraryActivity a, int position) {
        // Each pager fragment is tagged "fragment:" plus its position, so the fragment must
        // already exist to be found.
        return a.getSupportFragmentManager().findFragmentByTag("fragment:" + position).getView().findViewById(R.id.bookListView);
    }

    /** The book list of a tab once it holds count books. */
    private RecyclerView books(final LibraryActivity a, final int position, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits both for the adapter count and for at least one laid-out child, so callers
                // can click or read row views.
                RecyclerView list = page(a, position);
                return list.getAdapter().getItemCount() == count && list.getChildCount() > 0;
            }
        });
        return page(a, position);
    }

    private static List<String> titles(LibraryActivity a) {
        ViewPager pager = a.findViewById(R.id.view_pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Titles come from the pager adapter, including tabs not yet created.
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter's items, not from the rows on screen, and keep the adapter's
        // order.
        for (BookInfo book : ((BookListAdapter) list.getAdapter()).getItems()) {
            names.add(book.getName());
        }
        return names;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list.
        java.util.Collections.sort(list);
        return list;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent clickNav(Activity a, int id) {
        a.findViewById(id).performClick();
        // Returns null when the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Opens the search over the flat list of the library's products (six e-books). */
    private void search(LibraryActivity a) throws Exception {
        MenuItem icon = ((Toolbar) a.findViewById(R.id.library_toolbar)).getMenu().findItem(R.id.search_icon);
        assertTrue(icon.isVisible());
        // Calls the menu handler directly; search swaps the tab pager for the flat
        // libraryBookView.
        a.onOptionsItemSelected(icon);
        assertEquals(View.VISIBLE, a.findViewById(R.id.library_search_toolbar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.view_pager).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.libraryBookView).getVisibility());
        // A null query types nothing and only waits for all six books.
        query(a, null, 6);
    }

    /** Types the query (if any) into the search view; returns the list once it shows count books. */
    private RecyclerView query(LibraryActivity a, String text, final int count) throws Exception {
        Toolbar bar = a.findViewById(R.id.library_search_toolbar);
        // setQuery with submit false runs the filter on the text change alone.
        if (text != null) {
            ((SearchView) bar.getMenu().findItem(R.id.action_filter_search).getActionView()).setQuery(text, false);
        }
        final RecyclerView list = a.findViewById(R.id.libraryBookView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        });
        return list;
    }

    private void bar(final Activity a, final int visibility) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll moves looper time by 100 ms, so visibility animations finish within
                // the 15 s limit.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return a.findViewById(R.id.bottom_navigation_widget).getVisibility() == visibility;
            }
        });
    }

    /** Runs the drawer's slide to its end (Robolectric does not draw, which would drive it). */
    private static DrawerLayout settle(DrawerLayout drawer) {
        // 20 steps of 50 ms give the slide a full second.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        return drawer;
    }

    private static void clickChild(ExpandableListView menu, int flatPosition) {
        // The flat position doubles as the index of the visible child row, which holds only while
        // the list is scrolled to its top.
        menu.performItemClick(menu.getChildAt(flatPosition), flatPosition, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers the device as the login does: the configuration (CONFIG, streams) is stored. */
    private void loadConfig() throws Exception {
        final boolean[] done = {false};
        // A bare Activity hosts the progress dialog, with an empty message. A failed registration
        // calls the empty showMissingConfiguration, so done stays false until waitFor fails.
        new ConfigLoadTask(Robolectric.setupActivity(Activity.class), "", new ConfigLoadTask.ConfigListener() {
            public void onRegistrationComplete() {
                done[0] = true;
            }

            public void showMissingConfiguration() {
            }
        }).execute();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    private String library(String name) throws Exception {
        File file = new File(AppHelper.getLibraryDir(app) + name);
        // Library files hold Base64 of the UTF-8 JSON; the file is read whole and decoded here.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(bytes);
        in.close();
        return new String(Base64.decode(bytes, Base64.DEFAULT), "UTF-8");
    }

    private void writeLibrary(String type, String json) throws Exception {
        java.io.FileOutputStream out = new java.io.FileOutputStream(AppHelper.getLibraryDir(app) + type + "_app_library.json");
        // Written in the same Base64 form the app reads.
        out.write(Base64.encode(json.getBytes("UTF-8"), Base64.DEFAULT));
        out.close();
    }

    private void age(String type, long millis) {
        // Moves the library file's modification time back by millis; assertTrue catches a failed
        // setLastModified.
        assertTrue(new File(AppHelper.getLibraryDir(app) + type + "_app_library.json").setLastModified(System.currentTimeMillis() - millis));
    }
}
