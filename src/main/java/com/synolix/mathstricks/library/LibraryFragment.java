/*
 * Shows one category of the user's stored library products in a RecyclerView, and also drives the
 * activity's bottom navigation bar and two tooltip tours. BookLoadTask reads a Base64-encoded JSON
 * file from the library directory and picks the category at position, or the combo at comboKey and
 * position. It drops products whose days have run out and streams each remaining BookInfo to the
 * adapter on the UI thread. When loading ends it notifies the listener for the first category and,
 * if AppHelper.showGuideOnLoad is set, starts a tour after a delay. Bottom-nav clicks use
 * AppConstants.getSelectedNav() and disableSelectedTab() to move the highlight before opening
 * another section, and the tours keep their step state in static AppHelper flags.
 */
package com.synolix.mathstricks.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.adapters.BookListAdapter;
import com.synolix.mathstricks.adapters.DrawerMenuAdapter;
import com.synolix.mathstricks.activity.LibraryActivity;
import com.synolix.mathstricks.components.Button;
import com.synolix.mathstricks.components.LibraryAutofitRecyclerView;
import com.synolix.mathstricks.listeners.LibraryCallback;
import com.synolix.mathstricks.data.BookInfo;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.Preferences;
import com.showcase.GuidePreferences;
import com.showcase.GuideView;
import com.showcase.config.DismissType;
import com.showcase.listener.GuideListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its arguments live in fields set by the five-argument constructor rather than in a Bundle; the
 * lint suppression silences the warning about that non-default constructor.
 */
@SuppressLint("ValidFragment")
public class LibraryFragment extends Fragment {
    /**
     * Row view at index 0 of bookList, read again at the start of each tour. It is the target of
     * the first-product step and is null when the list has no laid-out rows.
     */
    View firstChild;
    /**
     * Persists whether the library and sync tours have already been shown. It is created in
     * onCreateView, so the tour methods must run after that.
     */
    GuidePreferences guideState;

    /**
     * Tooltip analytics key. Every AppHelper.logTooltipEvent call pairs it with one of the three
     * keys below (skip, previous, next), and each such call is made only when the network is
     * available.
     */
    String tooltipKey = "Library_Tooltip";
    String tooltipSkipKey = "Library_Tooltip_skip";
    String tooltipPreviousKey = "Library_Tooltip_previous";
    String tooltipNextKey = "Library_Tooltip_next";

    private Button ebookButton;
    private Button studyPackagesButton;
    private Button testPrepButton;
    private Button videoButton;
    private Button storeButton;
    private Button recommendationButton;
    /**
     * Last GuideView built and shown by a tour; it is replaced at every step.
     */
    private GuideView guideView;
    /**
     * One builder shared by every step of the current tour. Each step changes only its text and
     * target; gravity, dismiss type and listener are set once, when the builder is created.
     */
    private GuideView.Builder guideViewBuilder;

    /**
     * Receives combo-tab selection and first-category-loaded events and is handed to each
     * BookListAdapter. Direct calls on it are guarded by a null check; passing it to adapters is
     * not.
     */
    private LibraryCallback listener;
    /**
     * Read once in the constructor and attached to every analytics event this fragment logs.
     */
    private String customerId;
    private Context context;
    /**
     * The fragment's own RecyclerView; list versus grid is switched through useListLayout and
     * useGridLayout.
     */
    private LibraryAutofitRecyclerView bookList;
    private LinearLayout bottomNav;
    private BookListAdapter adapter;
    /**
     * Shared backing list for the current adapter. It is cleared at the start of each load and
     * returned by loadBooks, so showBooks receives this same instance.
     */
    private List<BookInfo> books = new ArrayList<>();
    /**
     * tabName picks the per-tab JSON file and changes what some buttons open. A non-empty comboKey
     * switches loading to the combo products file and makes the e-book button act as the combo
     * tab.
     */
    private String tabName, comboKey;
    /**
     * Index of the category, or with comboKey of the combo entry, inside the JSON array. A value
     * of 0 also marks the fragment that reports onFirstCategoryLoaded.
     */
    private int position;

    /**
     * Leaves context, tabName, comboKey and listener null and position 0; only the other
     * constructor fills them.
     */
    public LibraryFragment() {
    }

    /**
     * Stores the arguments for onCreateView and BookLoadTask. Context must be non-null because it
     * is used right away to read the customer id from preferences.
     */
    public LibraryFragment(Context context, String tabName, String comboKey, int position, LibraryCallback listener) {
        this.context = context;
        this.tabName = tabName;
        this.comboKey = comboKey;
        this.position = position;
        this.listener = listener;

        Preferences preferences = Preferences.getInstance(context);
        customerId = preferences.getValue("CUSTOMER_ID");
    }

    /**
     * Returns the currently selected bottom-nav button, as named by AppConstants.getSelectedNav(),
     * to its disabled icon, normal weight and disabled colour. Click handlers call it first, then
     * highlight their own button. An unmatched page value changes nothing, and any exception is
     * printed and swallowed.
     */
    private void disableSelectedTab() {
        try {
            // getResources() needs an attached fragment, so nothing is touched once the fragment
            // is detached.
            if (getActivity() != null && isAdded()) {
                String page = AppConstants.getSelectedNav();

                if (page.equals("E-books")) {
                    ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook_disabled, 0, 0);
                    ebookButton.setTypeface(null, Typeface.NORMAL);
                    ebookButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
                } else if (page.equals("Test Preparation")) {
                    testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_test_preparation_disabled, 0, 0);
                    testPrepButton.setTypeface(null, Typeface.NORMAL);
                    testPrepButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
                } else if (page.equals("Video")) {
                    videoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_video_disabled, 0, 0);
                    videoButton.setTypeface(null, Typeface.NORMAL);
                    videoButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
                } else if (page.equals("Store")) {
                    storeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_store_disabled, 0, 0);
                    storeButton.setTypeface(null, Typeface.NORMAL);
                    storeButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
                } else if (page.equals("Recommendation")) {
                    recommendationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_recommendation_disabled, 0, 0);
                    recommendationButton.setTypeface(null, Typeface.NORMAL);
                    recommendationButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
                } else if (page.equals("combo")) {
                    // The combo and goUnlimited pages are shown on the e-book button slot, so
                    // these two cases reset ebookButton with their own disabled icons.
                    ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_combo_disabled, 0, 0);
                    ebookButton.setTypeface(null, Typeface.NORMAL);
                    ebookButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
                } else if (page.equals("goUnlimited")) {
                    ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_go_unlimited_disabled, 0, 0);
                    ebookButton.setTypeface(null, Typeface.NORMAL);
                    ebookButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the library tour if guideState says it is still due. The steps are: e-book tab, first
     * list row, test preparation, video, then store. Each GuideView event re-enters the listener
     * below, which picks the next target from the view that raised it. When this tour is not due,
     * the sync tour is tried instead.
     */
    private void showFirstRunGuide() {
        firstChild = bookList.getChildAt(0);

        if (guideState.shouldShowLibraryGuide()) {
            // The tour is marked shown before it is displayed, so leaving it part-way still keeps
            // it from appearing again.
            guideState.setLibraryGuideShown();

            // The tour starts on the e-book button. com.showcase.config.Gravity is written out in
            // full because android.view.Gravity is imported for the drawer.
            guideViewBuilder = new GuideView.Builder(context)
                    .setContentText(context.getString(R.string.ebook_tab_des))
                    .setGravity(com.showcase.config.Gravity.center)
                    .setDismissType(DismissType.anywhere)
                    .setTargetView(ebookButton)
                    .setGuideListener(new GuideListener() {
                        // Called for each action on the current step. Dismissed ends the tour and
                        // logs a skip. Clicked moves one step back and logs previous. Anything
                        // else moves one step forward and logs next.
                        @Override
                        public void onGuideAction(View view, boolean clicked, boolean dismissed) {
                            // The first-row step cannot be recognised by view.getId() in the
                            // switch below, which lists only bottom-nav button ids, so this static
                            // flag marks that the first-row step is being shown.
                            if (AppHelper.firstProductGuideActive) {
                                // Clears the flag so that a later tour does not start in this
                                // branch.
                                if (dismissed) {
                                    AppHelper.firstProductGuideActive = false;
                                    if (AppHelper.isNetworkAvailable(context)) {
                                        AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                    }
                                    return;
                                } else {
                                    // Back from the first row returns to the e-book step.
                                    if (clicked) {
                                        guideViewBuilder
                                                .setContentText(context.getString(R.string.ebook_tab_des))
                                                .setTargetView(ebookButton)
                                                .build();

                                        if (AppHelper.isNetworkAvailable(context)) {
                                            AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                        }
                                    } else {
                                        // Forward from the first row goes to test preparation.
                                        guideViewBuilder
                                                .setContentText(context.getString(R.string.test_prep_des))
                                                .setTargetView(testPrepButton)
                                                .build();

                                        if (AppHelper.isNetworkAvailable(context)) {
                                            AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                        }
                                    }

                                    // Reset after either move, since the next step targets a
                                    // button again.
                                    AppHelper.firstProductGuideActive = false;
                                }
                            } else {
                                // Every other step is identified by the id of the button it
                                // targets.
                                switch (view.getId()) {
                                    case R.id.ebook_bottom_navigation_button:
                                        if (dismissed) {
                                            if (AppHelper.isNetworkAvailable(context)) {
                                                AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                            }
                                            return;
                                        } else {
                                            // Forward from the e-book step goes to the first list
                                            // row and sets the flag, so that step's next event
                                            // lands in the branch above.
                                            if (!clicked) {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.first_prod_des))
                                                        .setTargetView(firstChild)
                                                        .build();

                                                AppHelper.firstProductGuideActive = true;

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                                }
                                            } else {
                                                // There is no step before the e-book step, so back
                                                // shows the same step again.
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.ebook_tab_des))
                                                        .setTargetView(ebookButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                                }
                                            }
                                        }
                                        break;
                                    case R.id.test_preparation_bottom_navigation_button:
                                        if (dismissed) {
                                            if (AppHelper.isNetworkAvailable(context)) {
                                                AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                            }
                                            return;
                                        } else {
                                            // Forward from test preparation goes to video.
                                            if (!clicked) {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.video_des))
                                                        .setTargetView(videoButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                                }
                                            } else {
                                                // Back from test preparation returns to the first
                                                // row, so the first-row flag is set again.
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.first_prod_des))
                                                        .setTargetView(firstChild)
                                                        .build();

                                                AppHelper.firstProductGuideActive = true;

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                                }
                                            }
                                        }
                                        break;
                                    case R.id.video_bottom_navigation_button:
                                        if (dismissed) {
                                            if (AppHelper.isNetworkAvailable(context)) {
                                                AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                            }
                                            return;
                                        } else {
                                            // Forward from video goes to the store button; back
                                            // returns to test preparation.
                                            if (!clicked) {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.store_des))
                                                        .setTargetView(storeButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                                }
                                            } else {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.test_prep_des))
                                                        .setTargetView(testPrepButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                                }
                                            }
                                        }
                                        break;
                                    case R.id.store_bottom_navigation_button:
                                        if (dismissed) {
                                            if (AppHelper.isNetworkAvailable(context)) {
                                                AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                            }
                                            return;
                                        } else {
                                            // Store is the last step. Back returns to video, while
                                            // forward only logs next and returns without building,
                                            // which ends the tour.
                                            if (clicked) {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.video_des))
                                                        .setTargetView(videoButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                                }
                                            } else {
                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                                }
                                                return;
                                            }
                                        }
                                        break;
                                }
                            }

                            // Builds from the builder as the branches above left it and shows the
                            // result. The dismiss and end-of-tour paths return earlier and show
                            // nothing. A view id that matches no case reaches here with the
                            // builder unchanged and shows the current step again.
                            guideView = guideViewBuilder.build();

                            if (guideView != null) {
                                guideView.show();
                            }
                        }
                    });

            // Shows the first step; later steps are built from inside the listener.
            guideView = guideViewBuilder.build();

            if (guideView != null) {
                guideView.show();
            }
        } else {
            // Within one call, either the library tour or the sync tour is considered, never both.
            showSyncGuide();
        }
    }

    /**
     * Runs the sync tour: the library tour with one extra step after the first row, targeting the
     * sync entry in the activity's navigation drawer. It starts only when both the static
     * AppHelper.syncGuidePending flag and guideState allow it. The drawer is opened for the sync
     * step and closed when leaving it.
     */
    private void showSyncGuide() {
        firstChild = bookList.getChildAt(0);

        if (AppHelper.syncGuidePending && guideState.shouldShowSyncGuide()) {
            guideState.setSyncGuideShown();

            guideViewBuilder = new GuideView.Builder(getContext())
                    .setContentText(context.getString(R.string.ebook_tab_des))
                    .setGravity(com.showcase.config.Gravity.center)
                    .setDismissType(DismissType.anywhere)
                    .setTargetView(ebookButton)
                    .setGuideListener(new GuideListener() {
                        @Override
                        public void onGuideAction(View view, boolean clicked, boolean dismissed) {
                            // Same first-row marker as in the library tour, but here forward leads
                            // to the drawer's sync entry instead of test preparation.
                            if (AppHelper.firstProductGuideActive) {
                                if (dismissed) {
                                    AppHelper.firstProductGuideActive = false;
                                    if (AppHelper.isNetworkAvailable(context)) {
                                        AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                    }
                                    return;
                                } else {
                                    if (clicked) {
                                        guideViewBuilder
                                                .setContentText(context.getString(R.string.ebook_tab_des))
                                                .setTargetView(ebookButton)
                                                .build();

                                        if (AppHelper.isNetworkAvailable(context)) {
                                            AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                        }
                                    } else {
                                        // The drawer is opened before the sync view from
                                        // DrawerMenuAdapter is set as the target.
                                        LibraryActivity.drawerLayout.openDrawer(Gravity.LEFT);

                                        guideViewBuilder
                                                .setContentText(context.getString(R.string.sync_des))
                                                .setTargetView(DrawerMenuAdapter.getSyncView())
                                                .build();

                                        // Like the first-row flag, this marks a step whose target
                                        // is not a bottom-nav button, so the next event is routed
                                        // to the branch below.
                                        AppHelper.syncGuideActive = true;

                                        if (AppHelper.isNetworkAvailable(context)) {
                                            AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                        }
                                    }

                                    AppHelper.firstProductGuideActive = false;
                                }
                            } else if (AppHelper.syncGuideActive) {
                                // Every exit from the sync step closes the drawer again: on skip,
                                // on back to the first row, and on forward to test preparation.
                                if (dismissed) {
                                    LibraryActivity.drawerLayout.closeDrawer(Gravity.LEFT);
                                    AppHelper.syncGuideActive = false;

                                    if (AppHelper.isNetworkAvailable(context)) {
                                        AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                    }
                                    return;
                                } else {
                                    // Back from sync returns to the first row and sets that step's
                                    // flag.
                                    if (clicked) {
                                        LibraryActivity.drawerLayout.closeDrawer(Gravity.LEFT);

                                        guideViewBuilder
                                                .setContentText(context.getString(R.string.first_prod_des))
                                                .setTargetView(firstChild)
                                                .build();

                                        AppHelper.firstProductGuideActive = true;

                                        if (AppHelper.isNetworkAvailable(context)) {
                                            AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                        }
                                    } else {
                                        LibraryActivity.drawerLayout.closeDrawer(Gravity.LEFT);

                                        guideViewBuilder
                                                .setContentText(context.getString(R.string.test_prep_des))
                                                .setTargetView(testPrepButton)
                                                .build();

                                        if (AppHelper.isNetworkAvailable(context)) {
                                            AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                        }
                                    }

                                    // Cleared after either move; the drawer has already been
                                    // closed in both branches.
                                    AppHelper.syncGuideActive = false;
                                }
                            } else {
                                // Button steps match the library tour, except that back from test
                                // preparation returns to the sync step.
                                switch (view.getId()) {
                                    case R.id.ebook_bottom_navigation_button:
                                        if (dismissed) {
                                            if (AppHelper.isNetworkAvailable(context)) {
                                                AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                            }
                                            return;
                                        } else {
                                            if (!clicked) {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.first_prod_des))
                                                        .setTargetView(firstChild)
                                                        .build();

                                                AppHelper.firstProductGuideActive = true;

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                                }
                                            } else {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.ebook_tab_des))
                                                        .setTargetView(ebookButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                                }
                                            }
                                        }
                                        break;
                                    case R.id.test_preparation_bottom_navigation_button:
                                        if (dismissed) {
                                            if (AppHelper.isNetworkAvailable(context)) {
                                                AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                            }
                                            return;
                                        } else {
                                            if (!clicked) {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.video_des))
                                                        .setTargetView(videoButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                                }
                                            } else {
                                                // Back from test preparation reopens the drawer for
                                                // the sync step.
                                                LibraryActivity.drawerLayout.openDrawer(Gravity.LEFT);

                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.sync_des))
                                                        .setTargetView(DrawerMenuAdapter.getSyncView())
                                                        .build();

                                                AppHelper.syncGuideActive = true;

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                                }
                                            }
                                        }
                                        break;
                                    case R.id.video_bottom_navigation_button:
                                        if (dismissed) {
                                            if (AppHelper.isNetworkAvailable(context)) {
                                                AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                            }
                                            return;
                                        } else {
                                            if (!clicked) {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.store_des))
                                                        .setTargetView(storeButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                                }
                                            } else {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.test_prep_des))
                                                        .setTargetView(testPrepButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                                }
                                            }
                                        }
                                        break;
                                    case R.id.store_bottom_navigation_button:
                                        if (dismissed) {
                                            if (AppHelper.isNetworkAvailable(context)) {
                                                AppHelper.logTooltipEvent(tooltipKey, tooltipSkipKey, customerId);
                                            }
                                            return;
                                        } else {
                                            if (clicked) {
                                                guideViewBuilder
                                                        .setContentText(context.getString(R.string.video_des))
                                                        .setTargetView(videoButton)
                                                        .build();

                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipPreviousKey, customerId);
                                                }
                                            } else {
                                                if (AppHelper.isNetworkAvailable(context)) {
                                                    AppHelper.logTooltipEvent(tooltipKey, tooltipNextKey, customerId);
                                                }
                                                return;
                                            }
                                        }
                                        break;
                                }
                            }

                            guideView = guideViewBuilder.build();

                            if (guideView != null) {
                                guideView.show();
                            }
                        }
                    });

            guideView = guideViewBuilder.build();

            if (guideView != null) {
                guideView.show();
            }

            // Cleared only when the tour actually starts, so a pending sync tour that guideState
            // blocks stays pending.
            AppHelper.syncGuidePending = false;
        }
    }

    /**
     * Switches to the list layout and a new adapter with the list row over the same books list.
     * Does nothing until BookLoadTask has created the first adapter.
     */
    public void showListView() {
        if (adapter != null) {
            bookList.useListLayout();

            adapter = new BookListAdapter(context, books, R.layout.library_list, "ListView", listener);

            bookList.setAdapter(adapter);
        }
    }

    /**
     * Grid counterpart of showListView, with the same precondition that an adapter already exists.
     */
    public void showGridView() {
        if (adapter != null) {
            bookList.useGridLayout();

            adapter = new BookListAdapter(context, books, R.layout.library_grid, "GridView", listener);

            bookList.setAdapter(adapter);
        }
    }

    /**
     * Inflates the library layout, starts loading this fragment's books and takes over the
     * activity's bottom-navigation buttons. The buttons are found through
     * getActivity().findViewById, so they belong to the activity and getActivity() must be
     * non-null here. A click listener set here replaces any listener set on the same button
     * before.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the load task starts, since showBooks can lead to the tours that read it.
        guideState = new GuidePreferences(getContext());

        View view = inflater.inflate(R.layout.library_main, container, false);

        bookList = (LibraryAutofitRecyclerView) view.findViewById(R.id.bookListView);
        // Tells RecyclerView that adapter changes do not change its own size, so adding rows one
        // at a time does not re-measure it.
        bookList.setHasFixedSize(true);

        // The task's onPreExecute sets an adapter on bookList, which is why bookList is looked up
        // above before the task starts.
        if (isAdded()) {
            new BookLoadTask().execute();
        }

        // The listener reads bottomNav only when scrolling happens, by which time the assignment
        // below has run.
        bookList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When the list cannot scroll further down, the bar is shown again even though the
                // last scroll was downward.
                if (!recyclerView.canScrollVertically(1) && !bottomNav.isShown()) {
                    LibraryActivity activity = (LibraryActivity) getActivity();

                    if (activity != null) {
                        activity.showBottomNav();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling toward the end (dy > 0) hides the bar and scrolling back (dy < 0)
                // shows it. The isShown() checks avoid repeating a call when the bar is already in
                // that state.
                if (dy > 0 && bottomNav.isShown()) {
                    LibraryActivity activity = (LibraryActivity) getActivity();

                    if (activity != null) {
                        activity.hideBottomNav();
                    }
                } else if (dy < 0 && !bottomNav.isShown()) {
                    LibraryActivity activity = (LibraryActivity) getActivity();

                    if (activity != null) {
                        activity.showBottomNav();
                    }
                }
            }
        });

        bottomNav = (LinearLayout) getActivity().findViewById(R.id.bottom_navigation_widget);
        ebookButton = (Button) getActivity().findViewById(R.id.ebook_bottom_navigation_button);
        // Looked up inside bottomNav rather than the whole activity, unlike the other buttons.
        studyPackagesButton = (Button) bottomNav.findViewById(R.id.study_packages_bottom_navigation_button);
        testPrepButton = (Button) getActivity().findViewById(R.id.test_preparation_bottom_navigation_button);
        videoButton = (Button) getActivity().findViewById(R.id.video_bottom_navigation_button);
        storeButton = (Button) getActivity().findViewById(R.id.store_bottom_navigation_button);
        recommendationButton = (Button) getActivity().findViewById(R.id.recommendation_bottom_navigation_button);

        // With a comboKey, the e-book slot acts as the combo or goUnlimited tab and hands control
        // to the listener; otherwise it opens the e-book library.
        ebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    String page = AppConstants.getSelectedNav();

                    if (comboKey != null && !comboKey.isEmpty()) {
                        if (listener != null) {
                            disableSelectedTab();

                            ebookButton.setTypeface(null, Typeface.BOLD);
                            ebookButton.setTextColor(getActivity().getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));

                            if (tabName.equals("combo")) {
                                ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_combo, 0, 0);
                                AppHelper.logEvent(context, "BottomNavigation", "Combos", customerId);
                            } else if (tabName.equals("goUnlimited")) {
                                ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_go_unlimited, 0, 0);
                                AppHelper.logEvent(context, "BottomNavigation", "StudyPackages", customerId);
                            } else {
                                // A tabName other than combo or goUnlimited returns here after the
                                // button has already been made bold and coloured, and
                                // onComboTabSelected is not called.
                                return;
                            }

                            listener.onComboTabSelected();
                        }
                    } else {
                        // Already on a page shown by this button, so there is nothing to switch
                        // to.
                        if (page.equals("E-books") || page.equals("combo") || page.equals("goUnlimited")) {
                            return;
                        }

                        disableSelectedTab();

                        ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook, 0, 0);

                        ebookButton.setTypeface(null, Typeface.BOLD);
                        ebookButton.setTextColor(getActivity().getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));

                        // The order is: reset the old tab, highlight this one, open the library
                        // for the given product type, then log.
                        AppHelper.openLibrary(context, "ebook");
                        AppHelper.logEvent(context, "BottomNavigation", "E-books", customerId);
                    }
                }
            }
        });

        // Opens the goUnlimited section; it is ignored when goUnlimited is already the selected
        // page.
        studyPackagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    String page = AppConstants.getSelectedNav();

                    if (page.equals("goUnlimited")) {
                        return;
                    }

                    disableSelectedTab();

                    studyPackagesButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_go_unlimited, 0, 0);

                    studyPackagesButton.setTypeface(null, Typeface.BOLD);
                    studyPackagesButton.setTextColor(getActivity().getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));

                    AppHelper.openLibrary(context, "goUnlimited");
                    AppHelper.logEvent(context, "BottomNavigation", "StudyPackages", customerId);
                }
            }
        });

        // On combo and goUnlimited tabs this button opens the e-book library with the e-book icon
        // and event. On other tabs it opens test preparation.
        testPrepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    String page = AppConstants.getSelectedNav();

                    if (page.equals("Test Preparation")) {
                        return;
                    }

                    disableSelectedTab();

                    if (tabName.equals("combo") || tabName.equals("goUnlimited")) {
                        testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook, 0, 0);

                        testPrepButton.setTypeface(null, Typeface.BOLD);
                        testPrepButton.setTextColor(getActivity().getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));

                        AppHelper.openLibrary(context, "ebook");
                        AppHelper.logEvent(context, "BottomNavigation", "E-books", customerId);
                    } else {
                        testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_test_preparation, 0, 0);

                        testPrepButton.setTypeface(null, Typeface.BOLD);
                        testPrepButton.setTextColor(getActivity().getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));

                        // A comma-separated pair of product types is passed as one string.
                        AppHelper.openLibrary(context, "test_preparation, mock_test");
                        AppHelper.logEvent(context, "BottomNavigation", "Test Preparation", customerId);
                    }
                }
            }
        });

        // Same pattern: skip if already selected, reset the old tab, highlight this one, open the
        // video library, then log.
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    String page = AppConstants.getSelectedNav();

                    if (page.equals("Video")) {
                        return;
                    }

                    disableSelectedTab();

                    videoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_video, 0, 0);

                    videoButton.setTypeface(null, Typeface.BOLD);
                    videoButton.setTextColor(getActivity().getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));

                    AppHelper.openLibrary(context, "video");
                    AppHelper.logEvent(context, "BottomNavigation", "Video", customerId);
                }
            }
        });

        // Opens the store through AppHelper.openStore rather than openLibrary.
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    String page = AppConstants.getSelectedNav();

                    if (page.equals("Store")) {
                        return;
                    }

                    disableSelectedTab();

                    storeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_store, 0, 0);

                    storeButton.setTypeface(null, Typeface.BOLD);
                    storeButton.setTextColor(getActivity().getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));

                    AppHelper.openStore(context);
                    AppHelper.logEvent(context, "BottomNavigation", "Store", customerId);
                }
            }
        });

        // Needs a network connection. Without one, the highlight stays where it is and a
        // no-internet message is shown.
        recommendationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    String page = AppConstants.getSelectedNav();

                    if (page.equals("Recommendation")) {
                        return;
                    }

                    if (AppHelper.isNetworkAvailable(context)) {
                        disableSelectedTab();

                        recommendationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_recommendation, 0, 0);

                        recommendationButton.setTypeface(null, Typeface.BOLD);
                        recommendationButton.setTextColor(getActivity().getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));

                        AppHelper.openRecommendations(context);
                    } else {
                        AppHelper.showNoInternet(context);
                    }

                    // The event is logged whether or not the section opened.
                    AppHelper.logEvent(context, "BottomNavigation", "Recommendation", customerId);
                }
            }
        });

        return view;
    }

    /**
     * Loads the category's products off the UI thread and hands each kept BookInfo back through
     * publishProgress, so rows appear one by one. onPostExecute then runs showBooks.
     */
    private class BookLoadTask extends AsyncTask<String, BookInfo, List<BookInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The adapter is created before the background work starts, so progress updates always
            // have an adapter to add to. It holds the books field, emptied for each new view and
            // added to only on this thread, through addBook.
            books.clear();
            // The row layout follows the activity's current list/grid mode, as showListView and
            // showGridView do later.
            if (LibraryActivity.isListView()) {
                adapter = new BookListAdapter(getContext(), books, R.layout.library_list, "ListView", listener);
            } else {
                adapter = new BookListAdapter(getContext(), books, R.layout.library_grid, "GridView", listener);
            }

            bookList.setAdapter(adapter);
        }

        @Override
        protected List<BookInfo> doInBackground(String... strings) {
            return loadBooks(strings);
        }

        @Override
        protected void onPostExecute(List<BookInfo> loaded) {
            // Runs on the UI thread after loadBooks returns, including after a load that failed
            // part-way.
            showBooks(loaded);
        }

        @Override
        protected void onProgressUpdate(BookInfo... values) {
            // Runs on the UI thread, which is where the adapter is changed during loading.
            addBook(values);
        }

        /**
         * Reads the tab file or the combo file, decodes it from Base64, parses the JSON and walks
         * the chosen products. Products with no expiry or with days left are published; expired
         * ones are handed to AppHelper for deletion. Any exception stops the walk, and books
         * published before it stay in the list.
         */
        protected List<BookInfo> loadBooks(String... strings) {
            try {
                List<HashMap<String, String>> products = new ArrayList<>();
                JSONObject jsonObject;
                // Used by plain string concatenation below, so the directory string has to end in
                // a path separator.
                String locationUri = AppHelper.getLibraryDir(context);
                FileInputStream file;
                byte[] bytes;

                // Runs of whitespace or commas become a single underscore. For example, a tabName
                // of "test_preparation, mock_test" gives
                // "test_preparation_mock_test_app_library.json".
                String jsonFileName = tabName.replaceAll("(\\s|,)+", "_") + "_app_library.json";
                File jsonFile = new File(locationUri + jsonFileName);
                // This file's modification time is the base for product age. File.lastModified()
                // returns 0 for a missing file. It is read from the tab file even when the combo
                // file is used.
                long jsonSyncTime = jsonFile.lastModified();
                long currentTime = new Date().getTime();
                long diff;
                String imageUrl, productId, name, productType, description, optionName, optionValue, url, productLink, defaultFormatText, dateAdded;
                int leftDays;

                // Combo mode: the combo file maps each comboKey to an array of combos, and the
                // combo at position holds the products.
                if (comboKey != null && !comboKey.isEmpty()) {
                    File productsFile = new File(AppHelper.getLibraryDir(context) + "app_library_combo_products.json");
                    file = new FileInputStream(productsFile);
                    // The whole file is read with one read() into a buffer sized by available().
                    bytes = new byte[file.available()];
                    file.read(bytes);
                    file.close();
                    JSONArray comboArray;
                    jsonObject = new JSONObject(new String(Base64.decode(bytes, Base64.DEFAULT)));

                    if (jsonObject.length() > 0) {
                        // If the key is missing, products stays the empty list and nothing is
                        // shown.
                        if (jsonObject.has(comboKey)) {
                            comboArray = jsonObject.getJSONArray(comboKey);
                            // getJSONObject throws when position is past the end, which the outer
                            // catch turns into an empty load.
                            jsonObject = comboArray.getJSONObject(position);
                            products = new com.google.gson.Gson().fromJson(jsonObject.getJSONArray("products").toString(), new com.google.gson.reflect.TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType());
                        }
                    }
                } else {
                    file = new FileInputStream(jsonFile);
                    bytes = new byte[file.available()];
                    file.read(bytes);
                    file.close();

                    jsonObject = new JSONObject(new String(Base64.decode(bytes, Base64.DEFAULT)));
                    // Tab mode: the top-level products array holds categories, each with its own
                    // products array.
                    JSONArray categories = jsonObject.getJSONArray("products");
                    JSONObject object = categories.getJSONObject(position);
                    products = new com.google.gson.Gson().fromJson(object.getJSONArray("products").toString(), new com.google.gson.reflect.TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                }

                if (products != null) {
                    if (products.size() > 0) {
                        for (HashMap<String, String> book : products) {
                            imageUrl = book.get("image_url");
                            // The stored image path is prefixed with IMAGE_BASE_URL, both in the
                            // map and in the value given to BookInfo and deleteExpiredProduct.
                            book.put("image_url", AppConstants.IMAGE_BASE_URL + imageUrl);

                            imageUrl = AppConstants.IMAGE_BASE_URL + imageUrl;
                            productId = book.get("product_id");
                            name = book.get("name");
                            productType = book.get("product_type");
                            description = book.get("description");
                            optionName = book.get("option_name");
                            optionValue = book.get("option_value");
                            url = book.get("url");
                            productLink = book.get("product_link");
                            defaultFormatText = book.get("default_format_text");
                            dateAdded = book.get("date_added");

                            // Whole days since the file time, truncated. For example, 3.5 days is
                            // 302,400,000 ms, and 302,400,000 / 86,400,000 = 3. abs() keeps a file
                            // time later than the clock from giving a negative age.
                            diff = Math.abs(currentTime - jsonSyncTime) / 86400000;

                            // A missing or empty left_days is stored as 999999 so Integer.valueOf
                            // below gets a number. A non-numeric value still throws and ends the
                            // load.
                            if (book.get("left_days") == null || book.get("left_days").isEmpty() || book.get("left_days").equals("")) {
                                book.put("left_days", "999999");
                            }

                            // 999999 marks a product without an expiry; others are dropped once their days run out
                            leftDays = Integer.valueOf(book.get("left_days"));

                            if (leftDays == 999999) {
                                BookInfo bookInfo = new BookInfo(
                                        productId,
                                        name,
                                        imageUrl,
                                        productType,
                                        description,
                                        optionName,
                                        optionValue,
                                        url,
                                        productLink,
                                        defaultFormatText,
                                        dateAdded
                                );
                                // addBook adds it to the field list as well, so showListView and
                                // showGridView can rebuild from it later.
                                publishProgress(bookInfo);
                            } else {
                                // A product is kept through its last day: left_days 3 with diff 3
                                // gives 0 and is kept, while diff 4 gives -1 and is deleted.
                                if (leftDays - diff >= 0) {
                                    BookInfo bookInfo = new BookInfo(
                                            productId,
                                            name,
                                            imageUrl,
                                            productType,
                                            description,
                                            optionName,
                                            optionValue,
                                            url,
                                            productLink,
                                            defaultFormatText,
                                            dateAdded
                                    );

                                    publishProgress(bookInfo);
                                } else {
                                    // The expired product is handed to AppHelper by link, image
                                    // URL and id, and is not published, so it never reaches the
                                    // adapter.
                                    AppHelper.deleteExpiredProduct(context, productLink, imageUrl, productId);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are only printed; the task still returns books and showBooks still
                // runs.
                e.printStackTrace();
            }

            // Returns the field that addBook fills, not a local list.
            return books;
        }

        /**
         * Notifies the listener for the first category and, when AppHelper.showGuideOnLoad is set,
         * schedules the tour.
         */
        protected void showBooks(List<BookInfo> loaded) {
            super.onPostExecute(loaded);

            if (position == 0) {
                if (listener != null) {
                    listener.onFirstCategoryLoaded();
                }
            }

            // The flag is cleared before scheduling, so later loads do not schedule the tour again
            // until the flag is set anew.
            if (AppHelper.showGuideOnLoad) {
                AppHelper.showGuideOnLoad = false;

                // new Handler() binds to the current thread's looper; this runs on the UI thread,
                // so the tour runs there too.
                Handler handler = new Handler();
                // The 2000 ms delay gives bookList time to lay out rows before showFirstRunGuide
                // reads getChildAt(0). Exceptions from the tour are printed instead of escaping
                // the Runnable.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showFirstRunGuide();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
            }
        }

        /**
         * Only the first element is added, so each publishProgress call must carry exactly one
         * book, as loadBooks does.
         */
        protected void addBook(BookInfo... bookInfo) {
            super.onProgressUpdate(bookInfo);
            adapter.addItem(bookInfo[0]);
        }
    }
}
