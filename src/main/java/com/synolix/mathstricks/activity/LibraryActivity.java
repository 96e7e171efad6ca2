/*
 * Shows the signed-in user's product library for one product type and routes each tap to reading,
 * downloading, testing or watching. onCreate reads the type from the launching intent and asks for
 * permissions. The grant callback starts LibraryLoader, which, once the catalog has loaded, either
 * fills the single book list with downloaded books or builds a tabbed ViewPager of LibraryFragment
 * pages, adding Study Packages and Store pages when showStudyPackages is set. Product taps go
 * through onProductClick to openProduct, which opens a local file, starts DownloadFileService with
 * a DownloadFileReceiver for progress, or launches a web or video activity. Search runs
 * LoadProductsTask to fill productAdapter over the shared products list. Fields such as
 * productType, productFiltered, showStudyPackages and tabCount are shared by listeners, tasks and
 * the pager adapter, and the position maths in all of them assumes the two extra pages sit last.
 */
package com.synolix.mathstricks.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synolix.mathstricks.SynolixApplication;
import com.synolix.mathstricks.R;
import com.synolix.mathstricks.adapters.BookListAdapter;
import com.synolix.mathstricks.adapters.DrawerMenuAdapter;
import com.synolix.mathstricks.components.BadgeView;
import com.synolix.mathstricks.components.Button;
import com.synolix.mathstricks.components.LibraryAutofitRecyclerView;
import com.synolix.mathstricks.components.LibrarySlidingTabStrip;
import com.synolix.mathstricks.components.RateAppDialog;
import com.synolix.mathstricks.data.BookInfo;
import com.synolix.mathstricks.data.DatabaseHelper;
import com.synolix.mathstricks.dialogs.PermissionDialog;
import com.synolix.mathstricks.dialogs.PermissionRequester;
import com.synolix.mathstricks.dialogs.RatingDialog;
import com.synolix.mathstricks.library.LibraryFragment;
import com.synolix.mathstricks.library.StoreFragment;
import com.synolix.mathstricks.library.StudyPackagesFragment;
import com.synolix.mathstricks.listeners.LibraryCallback;
import com.synolix.mathstricks.services.DownloadFileService;
import com.synolix.mathstricks.services.OnAppClearFromRecentService;
import com.synolix.mathstricks.utils.AppConstants;
import com.synolix.mathstricks.utils.AppHelper;
import com.synolix.mathstricks.utils.AppSession;
import com.synolix.mathstricks.utils.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own permission, library and session-version callback, so PermissionRequester,
 * fragments, adapters and AppSession call straight back into this activity.
 */
public class LibraryActivity extends MainFoundationActivity implements PermissionRequester.PermissionCallback, LibraryCallback, AppSession.PermissionListener {
    /**
     * Static, and reassigned in each onCreate, so it holds the drawer of the most recently created
     * instance of this activity.
     */
    public static DrawerLayout drawerLayout = null;
    /**
     * Static view-mode flag read through isListView(); onCreate seeds it from the saved mode, the
     * view-change button flips it, and the load tasks pick list or grid layouts from it.
     */
    private static boolean listViewMode = false;
    private LibraryAutofitRecyclerView bookList;
    private LinearLayout bottomNavigation;
    private LinearLayout bottomWidget;
    /**
     * Set only when the intent carries isProductFilterApplied. It is passed to LibraryLoader, to
     * the tab-name lookup and to each LibraryFragment, and it is the key looked up in the combo
     * products file.
     */
    private String comboProductId;
    private Button ebookButton;
    /**
     * The download dialog, its percent text and its progress bar are rebuilt on each download in
     * openProduct, and DownloadFileReceiver writes to whichever set was built last.
     */
    private Dialog downloadDialog;
    private TextView downloadPercentText;
    private ProgressBar downloadProgressBar;
    /**
     * Always this activity; it is handed to adapters, fragments and the drawer menu so that their
     * item events come back here.
     */
    private LibraryCallback listener;
    private Button noProductButton;
    private ImageView noProductImage;
    private TextView noProductSubText;
    private TextView noProductText;
    private LinearLayout promoWidget;
    private TextView promoNameText;
    private PermissionDialog permissionPrompt;
    private PermissionRequester permissionHelper;
    private ProgressBar progressBar;
    private Button recommendationButton;
    /**
     * One row from the recommendations2 table, read for the keys "name", "href" and "product_id";
     * it stays null until loadRecommendation finds a row.
     */
    private HashMap<String, String> recommendation;
    protected LibrarySlidingTabStrip tabStrip;
    private Button testPrepButton;
    private Toolbar toolbar;
    private Toolbar searchToolbar;
    private Menu menu;
    private MenuItem searchItem;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private Button videoButton;
    private Button storeButton;
    private ViewFlipper viewFlipper;
    private ImageView viewChangeButton;
    private ViewPager viewPager;
    private Dialog updateDialog;
    private BroadcastReceiver refreshReceiver;
    private ExpandableListView menuList;
    private DrawerMenuAdapter drawerMenuAdapter;
    private LibraryPagerAdapter pagerAdapter;
    private BookListAdapter productAdapter;
    private BookListAdapter downloadedAdapter;
    private Button studyPackagesButton;
    private final String logTag = LibraryActivity.class.getName();
    /**
     * Decides whether onCreateOptionsMenu shows the search icon. It becomes true after a catalog
     * load and false whenever an empty state is shown, and each change is followed by
     * invalidateOptionsMenu.
     */
    private boolean searchEnabled = false;
    /**
     * Taken from the "is_sync" extra and passed to the LibraryLoader started when permissions are
     * granted.
     */
    private boolean syncOnStart = false;
    /**
     * Adds the Study Packages and Store pages as the last two tabs. It is cleared for combo and
     * goUnlimited libraries and for filtered views, and every "tabCount - 2" index in this class
     * relies on it.
     */
    private boolean showStudyPackages = true;
    /**
     * True when this instance shows the contents of one combo or package. Taps then open products
     * directly, back leaves without the rate prompt, and the drawer is locked closed.
     */
    private boolean productFiltered = false;
    private boolean comboSynced = false;
    /**
     * Lets runStartupTasks do its work once. It is cleared only on the online path, so an offline
     * first call leaves it set for a later try.
     */
    private boolean firstResume = true;
    private boolean searchActive = false;
    /**
     * Shared list that productAdapter is built over for search. LoadProductsTask adds to it
     * through the adapter on the UI thread, and the search icon starts that task only while the
     * list is still empty.
     */
    private List<BookInfo> products = new ArrayList<>();
    private LoadProductsTask productsTask;
    private List<String> tabNames;
    /**
     * Number of pager tabs including the extra pages. With showStudyPackages the last index
     * (tabCount - 1) is Store and the one before it is Study Packages.
     */
    private int tabCount;
    private boolean hasStudyPackageTab = false;
    /**
     * Set when the Study Packages page forces portrait, so leaving that page restores sensor
     * orientation only if this instance locked it.
     */
    private boolean orientationLocked = false;
    private String libraryBaseName = "Library";
    /**
     * Replaced in onCreate by "Library_" plus the product type with each run of spaces and commas
     * turned into "_"; used in the permission tracking event names.
     */
    private String analyticsName = libraryBaseName;
    /**
     * Defaults to "ebook" when the intent has no usable "product_type". Several click handlers
     * re-read it from the intent before branching.
     */
    private String productType = null;

    /**
     * Chooses the action by product type. Ebooks open from a local file or start a download, test
     * types open WebViewActivity, and videos open VideoViewActivity. Any other type returns
     * without doing anything, and each online-only branch that finds no network falls through to
     * the no-internet message at the end.
     */
    private void openProduct(final Context context, final BookInfo paramBookInfo, final View view) {
        String bookType = paramBookInfo.getProductType();
        String productId = paramBookInfo.getProductId();
        if (bookType.equals("ebook")) {
            final String productLink = paramBookInfo.getProductLink();
            // An ebook with no link cannot be opened or downloaded, so an error dialog with a mail
            // link is shown instead; it is skipped while the activity is finishing.
            if (productLink == null || productLink.isEmpty()) {
                if (!isFinishing()) {
                    final Dialog dialog = AppHelper.createDialog(this, R.layout.update_app_dialog_box);
                    dialog.show();
                    ((TextView) dialog.findViewById(R.id.title_text_view)).setText("Opps! something went wrong");
                    TextView messageTextView = (TextView) dialog.findViewById(R.id.message_text_view);
                    messageTextView.setText(Html.fromHtml("Looks like the book you are trying to open has some error. Please get in touch with us at <a href=info@bookhaven.example>info@bookhaven.example</a> to resolve this issue."));
                    messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    messageTextView.setLinkTextColor(getResources().getColor(R.color.link_color));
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
                }
                return;
            }
            String bookFormat = paramBookInfo.getDefaultFormatText();
            // Only "pdf" and "flash" formats are opened here. Any other format gets a dialog
            // pointing to a separate reader app and the method returns.
            if (!bookFormat.equals("pdf") && !bookFormat.equals("flash")) {
                if (!isFinishing()) {
                    final AlertDialog alertDialog = AppHelper.createMessageDialog(this);
                    alertDialog.show();

                    TextView titleTextView = (TextView) alertDialog.findViewById(R.id.dialog_title);
                    TextView errorMsg = (TextView) alertDialog.findViewById(R.id.dialog_message);
                    ((LinearLayout) alertDialog.findViewById(R.id.dialog_one_button)).setVisibility(View.VISIBLE);
                    Button okButton = (Button) alertDialog.findViewById(R.id.dialog_one_button_button);
                    titleTextView.setText("ePub Support");

                    String infoPageText = "Thank you for using " + this.getResources().getString(R.string.app_name) + " app";
                    errorMsg.setText(Html.fromHtml(infoPageText + ".<br/>Please install our Bookhaven Main App to access ePub(s)."
                            + "<br/><br/>"
                            + "<a href=https://play.google.com/store/apps/details?id=com.bookhaven.ereader>https://play.google.com/store/apps/details?id=com.bookhaven.ereader</a>"
                    ));
                    // LinkMovementMethod makes the anchor in the HTML message tappable; without it
                    // the link would be shown as plain text.
                    errorMsg.setMovementMethod(LinkMovementMethod.getInstance());
                    errorMsg.setLinkTextColor(getResources().getColor(R.color.link_color));
                    okButton.setText("OK");
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
                return;
            }
            // A file already at the path derived from the product link is opened straight away.
            // The rating check follows only when online, since it posts to a server.
            if (new File(AppHelper.getBookFilePath(context, productLink)).exists()) {
                AppHelper.openBook(context, paramBookInfo);
                if (!AppHelper.isNetworkAvailable(context)) {
                    return;
                }
                loadRating(paramBookInfo);
                return;
            }
            // Offline with no local copy, this branch is skipped and the method ends at the
            // no-internet message.
            if (AppHelper.isNetworkAvailable(context)) {
                downloadDialog = new Dialog(context);
                // Not cancelable, so back does not close the dialog while the service downloads;
                // only the cancel button or a result from the receiver dismisses it.
                downloadDialog.setCancelable(false);
                downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View downloadProgressLayout = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.download_progress, null);
                downloadDialog.setContentView(downloadProgressLayout);
                downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                final ImageView bookImage = (ImageView) downloadProgressLayout.findViewById(R.id.download_book_image);
                final TextView bookName = (TextView) downloadProgressLayout.findViewById(R.id.download_book_name);
                bookName.setText(paramBookInfo.getName());
                downloadProgressBar = ((ProgressBar) downloadProgressLayout.findViewById(R.id.download_bar));
                ImageButton cancelButton = (ImageButton) downloadProgressLayout.findViewById(R.id.download_cancel);
                downloadPercentText = ((TextView) downloadProgressLayout.findViewById(R.id.download_bar_completed));
                downloadDialog.show();
                // The cover loads asynchronously. Once a bitmap arrives the name text is hidden,
                // so the name is shown only until the cover replaces it; a failed load leaves the
                // name visible.
                AppHelper.getImageLoader(context).loadImage(paramBookInfo.getImageUrl(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View imageView) {}

                    @Override
                    public void onLoadingComplete(String imageUri, View imageView, Bitmap bitmap) {
                        bookImage.setImageBitmap(bitmap);
                        bookName.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View imageView, com.nostra13.universalimageloader.core.assist.FailReason failReason) {}

                    @Override
                    public void onLoadingCancelled(String imageUri, View imageView) {}
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }
                        // Cancellation is signalled through a static flag on the service rather
                        // than by stopping it, so the service has to check the flag itself.
                        DownloadFileService.isCancelled = true;
                    }
                });
                // The flag is reset before each start, so a cancel from an earlier download does
                // not stop this one.
                DownloadFileService.isCancelled = false;
                Intent intentService = new Intent(this, DownloadFileService.class);
                intentService.putExtra("productId", paramBookInfo.getProductId());
                intentService.putExtra("customerId", this.customerId);
                intentService.putExtra("url", productLink);
                // The Handler is created on the UI thread, so the receiver's callbacks, which
                // touch the dialog views, run on that thread.
                intentService.putExtra("receiver", new DownloadFileReceiver(new Handler(), paramBookInfo, view));
                startService(intentService);
                return;
            }
        } else {
            // Neither a test type nor a video: the method returns with no message.
            if (!bookType.equals("test_preparation") && !bookType.equals("mock_test")) {
                if (!bookType.equals("video")) {
                    return;
                }
                // Video playback is refused below Jelly Bean with a short message.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    AppConstants.showMessage("Your device doesn't support video features", context);
                    return;
                }
                if (AppHelper.isNetworkAvailable(context)) {
                    Intent videoIntent = new Intent(context, VideoViewActivity.class);
                    videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The product fields are copied into a HashMap, which is Serializable and can
                    // travel as a single extra under "product_detail".
                    HashMap<String, String> productDetail = new HashMap<>();
                    productDetail.put("name", paramBookInfo.getName());
                    productDetail.put("image_url", paramBookInfo.getImageUrl());
                    productDetail.put("description", paramBookInfo.getDescription());
                    productDetail.put("product_id", paramBookInfo.getProductId());
                    productDetail.put("product_type", paramBookInfo.getProductType());
                    productDetail.put("product_link", paramBookInfo.getProductLink());
                    videoIntent.putExtra("product_detail", productDetail);
                    this.startActivity(videoIntent);
                    // The NO_HISTORY flag is added to the intent that started this activity, not
                    // to the intent being launched.
                    getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    loadRating(paramBookInfo);
                    return;
                }
            } else if (AppHelper.isNetworkAvailable(context)) {
                // Test preparation and mock tests open in WebViewActivity from the product link,
                // with the id and type as extras.
                Intent webIntent = new Intent(context, WebViewActivity.class);
                webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webIntent.putExtra("product_id", productId);
                webIntent.putExtra("product_type", bookType);
                webIntent.putExtra("web_url", paramBookInfo.getProductLink());
                this.startActivity(webIntent);
                ((Activity) context).getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                loadRating(paramBookInfo);
                return;
            }
        }
        // Reached by an ebook with no local file, a video or a test product, each while offline.
        AppHelper.showNoInternet(context);
    }

    // Shows product options
    private void showProductOptions(final Context context, final BookInfo paramBookInfo, final View view) {
        // productType is refreshed from the intent here because the removal branch below checks
        // its "downloaded_" prefix.
        productType = getIntent().getStringExtra("product_type");
        if (productType == null || productType.equals("") || productType.isEmpty()) {
            productType = "ebook";
        }
        AlertDialog.Builder optionsDialog = new AlertDialog.Builder(context);
        String productName = paramBookInfo.getName();
        optionsDialog.setTitle(productName);
        // Long names are cut to 47 characters plus "..." for exactly 50. A 60-character name
        // therefore shows its first 47 characters followed by the ellipsis.
        if (productName.length() > 50) {
            optionsDialog.setTitle(productName.substring(0, 47) + "...");
        }
        String bookType = paramBookInfo.getProductType();
        String[] choices;
        // Test types get Start/Cancel, videos get Play/Cancel and ebooks get a menu that depends
        // on the local file. Any other type gets no items, so the dialog shows only its title.
        if (!bookType.equals("test_preparation") && !bookType.equals("mock_test")) {
            if (bookType.equals("video")) {
                choices = new String[]{"Play", "Cancel"};
                optionsDialog.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openProduct(context, paramBookInfo, view);
                                break;
                            case 1:
                                dialog.cancel();
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else if (bookType.equals("ebook")) {
                String productLink = paramBookInfo.getProductLink();
                final String productId = paramBookInfo.getProductId();
                final File pdfFile = new File(AppHelper.getBookFilePath(context, productLink));
                // With a local file the menu offers Read, Remove and Cancel. Without one it offers
                // Download and Cancel, and both Read and Download go through openProduct, which
                // picks open or download by the same file check.
                if (pdfFile.exists()) {
                    optionsDialog.setItems(new String[]{"Read", "Remove from device", "Cancel"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    openProduct(context, paramBookInfo, view);
                                    break;
                                case 1: {
                                    // Removal deletes the file, logs the event, removes the
                                    // downloaded_books row with the id escaped by toSqlLiteral,
                                    // and swaps the item's status image back to the cloud icon
                                    // when the row view has one.
                                    pdfFile.delete();
                                    AppHelper.logEvent(context, "Pdf_Delete", productId, customerId);
                                    DatabaseHelper.getInstance(LibraryActivity.this).execSql("DELETE FROM downloaded_books WHERE product_id = " + toSqlLiteral(productId));
                                    ImageView depiction = (ImageView) view.findViewById(R.id.book_depiction);
                                    if (depiction != null) {
                                        depiction.setImageResource(R.drawable.cloud_icon);
                                    }
                                    // Only the downloaded view removes the item from its list.
                                    // When the last item goes, it switches to the same "No
                                    // Downloads Yet" empty state that LoadDownloadedTask shows and
                                    // hides the search icon.
                                    if (productType.startsWith("downloaded_")) {
                                        downloadedAdapter.removeItem(paramBookInfo);
                                        if (downloadedAdapter.getItemCount() == 0) {
                                            searchEnabled = false;
                                            viewChangeButton.setVisibility(View.INVISIBLE);
                                            viewFlipper.setDisplayedChild(1);
                                            showEmptyState(getResources().getDrawable(R.drawable.no_download_ebooks), "No Downloads Yet", "Download your eBooks by Clicking on it\nTo Read without Internet Connection.", "My Books");
                                            invalidateOptionsMenu();
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                    dialog.cancel();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                } else {
                    choices = new String[]{"Download on device", "Cancel"};
                    optionsDialog.setItems(choices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    openProduct(context, paramBookInfo, view);
                                    break;
                                case 1:
                                    dialog.cancel();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        } else {
            choices = new String[]{"Start Test Now", "Cancel"};
            optionsDialog.setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            openProduct(context, paramBookInfo, view);
                            break;
                        case 1:
                            dialog.cancel();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        AlertDialog dialog = optionsDialog.create();
        // Tapping outside the options dialog dismisses it, the same as choosing Cancel.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static boolean isListView() {
        return listViewMode;
    }

    /**
     * Turns a value into an SQL literal for string-built statements. null becomes the bare word
     * NULL, and anything else is quoted with inner quotes doubled, so O'Neil becomes 'O''Neil'.
     */
    private static String toSqlLiteral(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Opens this app's listing through the market: scheme. If no app handles that scheme,
     * ActivityNotFoundException is caught and the https listing page opens instead.
     */
    private void openPlayStore() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    // Locks the drawer and turns the toolbar navigation into a back button
    private void setupDrawer() {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and stops swipes from opening it in the
        // filtered view.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation icon now routes through onBackPressed, which for a filtered view does a
        // plain back to the library that launched it.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Shows the stored recommendation's name, parsed as HTML, in the bottom promo bar. While the
     * bar is shown the view-change button is hidden, and the 20-second timer in onCreate reverses
     * both.
     */
    private void showPromotionalProduct() {
        if (recommendation != null) {
            promoNameText.setText(Html.fromHtml(recommendation.get("name")));
            if (!promoWidget.isShown()) {
                viewChangeButton.setVisibility(View.INVISIBLE);
                promoWidget.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the store when online and records the move; offline it shows the no-internet message.
     */
    public void OnExploreButtonClick(View paramView) {
        if (AppHelper.isNetworkAvailable(this))
        {
            AppHelper.openStore(this);
            AppHelper.trackEvent("Library_To_Store", this.customerId, "");
            return;
        }
        AppHelper.showNoInternet(this);
    }

    /**
     * Action of the empty-state button. A downloaded view reopens the ebook library, and test,
     * video and goUnlimited libraries open the matching store page in a web view. "ebook", "combo"
     * and any other type match no branch and do nothing.
     */
    public void OnNoProductButtonClick(View paramView)
    {
        this.productType = getIntent().getStringExtra("product_type");
        if ((this.productType == null) || (this.productType.equals("")) || (this.productType.isEmpty())) {
            this.productType = "ebook";
        }
        if (this.productType.startsWith("downloaded_"))
        {
            AppHelper.openLibrary(this, "ebook");
            return;
        }
        // "test_preparation, mock_test", comma and space included, is the exact type string the
        // test button passes to openLibrary, so equals must match it whole.
        if (this.productType.equals("test_preparation, mock_test"))
        {
            openWebView("product_type[]=mock_test&product_type[]=test_preparation", "https://www.bookhaven.example/index.php?route=account/account/store");
        }
        else if (this.productType.equals("video"))
        {
            openWebView("product_type[]=video", "https://www.bookhaven.example/index.php?route=account/account/store");
        }
        else if (this.productType.equals("goUnlimited"))
        {
            openWebView("product_type[]=goUnlimited", "https://www.bookhaven.example/index.php?route=account/account/store");
        }
    }

    public void OnRefreshButtonClick(View paramView)
    {
        // Starts a syncing LibraryLoader when online; offline the tap does nothing and shows no
        // message.
        if (AppHelper.isNetworkAvailable(this)) {
            new LibraryLoader(this, true).execute();
        }
    }

    public void OnSearchToStoreButtonClick(View paramView) {
        String query = AppHelper.getSearchQuery();
        // Null, empty and blank-length queries are ignored. Otherwise the query is URL-encoded
        // with Uri.encode before it is put into the store search link.
        if ((query != null) && (!query.equals("")) && (!query.isEmpty()))
        {
            if (AppHelper.isNetworkAvailable(this)) {
                AppHelper.openUrl(this, "https://www.bookhaven.example/index.php?route=product/search&filter_name=" + Uri.encode(AppHelper.getSearchQuery()));
                AppHelper.trackEvent("Library_Search_To_Store", this.customerId, "");
            } else {
                AppHelper.showNoInternet(this);
            }
        }
    }

    public void OnSettingsButtonClick(View paramView)
    {
        // Opens the system settings screen with request code 0.
        startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
    }

    public void setupSearchToolbar()
    {
        // The search toolbar is separate from the main toolbar. Its inflated menu is kept in the
        // menu field, which setupSearchView reads, so setupSearchView can only run after this
        // inflation.
        this.searchToolbar = ((Toolbar)findViewById(R.id.library_search_toolbar));
        if (this.searchToolbar != null)
        {
            this.searchToolbar.inflateMenu(R.menu.library_menu_search);
            this.menu = this.searchToolbar.getMenu();
            this.searchToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View paramAnonymousView)
                {
                    // The circular hide animation exists only from Lollipop; older devices just
                    // remove the toolbar.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        animateSearchReveal(R.id.library_search_toolbar, 1, true, false);
                    } else {
                        searchToolbar.setVisibility(View.GONE);
                    }
                    searchActive = false;
                    // A null tabStrip means no tabs were built (downloaded view or empty library),
                    // so the single book list is the main view to restore. Otherwise the pager
                    // comes back and the list used for search results is hidden.
                    if (tabStrip == null) {
                        bookList.setVisibility(View.VISIBLE);
                    } else {
                        bookList.setVisibility(View.GONE);
                        // The tab strip is restored only for two or more tabs, the same rule
                        // LibraryLoader uses when it first shows the strip.
                        if (tabNames.size() >= 2) {
                            tabStrip.setVisibility(View.VISIBLE);
                        }
                        viewPager.setVisibility(View.VISIBLE);
                    }
                }
            });
            this.searchItem = this.menu.findItem(R.id.action_filter_search);
            androidx.core.view.MenuItemCompat.setOnActionExpandListener(this.searchItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem paramAnonymousMenuItem)
                {
                    // Returning true lets the search item expand as normal.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem paramAnonymousMenuItem)
                {
                    // Collapsing the action view, for example through the search view's own
                    // collapse, undoes search the same way as the navigation icon, so both ways
                    // out leave the screen in the same state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        animateSearchReveal(R.id.library_search_toolbar, 1, true, false);
                    } else {
                        searchToolbar.setVisibility(View.GONE);
                    }
                    searchActive = false;
                    if (tabStrip == null) {
                        bookList.setVisibility(View.VISIBLE);
                    } else {
                        bookList.setVisibility(View.GONE);
                        if (tabNames.size() >= 2) {
                            tabStrip.setVisibility(View.VISIBLE);
                        }
                        viewPager.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
            setupSearchView();
        }
    }

    /**
     * Reveals or hides a toolbar with a circle centred near its right end. The x offset is the
     * width minus (count × button width − half a button) minus the overflow width, and it also
     * serves as the radius. Example: a 1000 px toolbar, one 48 px button and a 36 px overflow give
     * 1000 − 24 − 36 = 940, so the circle grows or shrinks between radius 0 and 940 around x =
     * 940.
     */
    public void animateSearchReveal(int viewId, int actionButtonCount, boolean hasOverflow, final boolean shouldReveal) {
        final View target = findViewById(viewId);
        int width = target.getWidth();
        if (actionButtonCount > 0) {
            // Precedence matters here: the whole bracket (count × width − width / 2) is
            // subtracted, so half a button width is added back, not removed again.
            width -= actionButtonCount * getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material)
                    - getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2;
        }
        if (hasOverflow) {
            width -= getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material);
        }
        int centerY = target.getHeight() / 2;
        Animator localAnimator;
        if (shouldReveal) {
            localAnimator = ViewAnimationUtils.createCircularReveal(target, width, centerY, 0.0F, (float) width);
        } else {
            localAnimator = ViewAnimationUtils.createCircularReveal(target, width, centerY, (float) width, 0.0F);
        }
        localAnimator.setDuration(220L);
        localAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a hide makes the view INVISIBLE, and only once the circle has closed, so
                // the shrinking circle stays visible for its full 220 ms.
                if (!shouldReveal) {
                    super.onAnimationEnd(animation);
                    target.setVisibility(View.INVISIBLE);
                }
            }
        });
        if (shouldReveal) {
            // A reveal must make the view visible before the animator starts, or the growing
            // circle would be drawn on a hidden view.
            target.setVisibility(View.VISIBLE);
        }
        localAnimator.start();
    }

    /**
     * Fills the empty-state page inside the flipper. Callers switch the flipper to child 1 and
     * hide the view-change button themselves.
     */
    public void showEmptyState(Drawable image, String title, String subtitle, String buttonText)
    {
        this.noProductImage.setImageDrawable(image);
        this.noProductText.setText(title);
        this.noProductSubText.setText(subtitle);
        this.noProductButton.setText(buttonText);
    }

    public void loadRating(BookInfo paramBookInfo)
    {
        try
        {
            String url = paramBookInfo.getUrl();
            if ((url != null) && (!url.isEmpty())) {
                // The rating request runs on the thread-pool executor, so it does not wait behind
                // other AsyncTasks that use the default serial executor, such as the save after a
                // download. Products without a url never reach the server.
                new ProductRatingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BookInfo[] { paramBookInfo });
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onProductClick(BookInfo paramBookInfo, View paramView)
    {
        // In an unfiltered combo or goUnlimited library, a tap opens another LibraryActivity
        // filtered to that package instead of opening the product. Every other case goes to
        // openProduct.
        if (!this.productFiltered) {
            String productId;
            boolean synced;
            Intent localIntent;
            if (this.productType.equals("goUnlimited")) {
                productId = paramBookInfo.getProductId();
                synced = AppHelper.isComboSynced(this, productId);
                // A package whose contents are already synced can be opened offline. Otherwise the
                // network is needed and the no-internet message is shown.
                if (!synced && !AppHelper.isNetworkAvailable(this)) {
                    AppHelper.showNoInternet(this);
                    return;
                }
                localIntent = new Intent(this, LibraryActivity.class);
            } else {
                if (!this.productType.equals("combo")) {
                    openProduct(this, paramBookInfo, paramView);
                    return;
                }
                productId = paramBookInfo.getProductId();
                synced = AppHelper.isComboSynced(this, productId);
                if (!synced && !AppHelper.isNetworkAvailable(this)) {
                    AppHelper.showNoInternet(this);
                    return;
                }
                localIntent = new Intent(this, LibraryActivity.class);
            }
            localIntent.putExtra("combo_product_id", productId);
            localIntent.putExtra("product_type", this.productType);
            localIntent.putExtra("isProductFilterApplied", true);
            // The synced state travels to the new instance, which reads it in onCreate into
            // comboSynced and passes it to its LibraryLoader.
            localIntent.putExtra("isComboProductsSynced", synced);
            startActivity(localIntent);
            // A zero transition makes the filtered instance appear in place of this one without
            // animation.
            overridePendingTransition(0, 0);
            return;
        }
        openProduct(this, paramBookInfo, paramView);
    }

    @Override
    public void showForceUpdateDialog(String title, String message)
    {
        this.updateDialog = AppHelper.createDialog(this, R.layout.update_app_dialog_box);
        // Not cancelable: the user must choose Update, which leaves the dialog open while the
        // store opens, or "No, Thanks", which closes this activity.
        this.updateDialog.setCancelable(false);
        this.updateDialog.show();

        TextView titleTextView = (TextView) this.updateDialog.findViewById(R.id.title_text_view);
        TextView messageTextView = (TextView) this.updateDialog.findViewById(R.id.message_text_view);
        Button noButton = (Button) this.updateDialog.findViewById(R.id.button_two_view);
        Button yesButton = (Button) this.updateDialog.findViewById(R.id.button_one_view);
        // Empty or null server text falls back to built-in HTML defaults, which is why both
        // strings go through Html.fromHtml.
        if (title == null || title.isEmpty()) {
            title = "Important Updates";
        }
        if (message == null || message.isEmpty()) {
            message = "You need to update the app to continue using it.<br/><br/>We have made the app faster, easier to use and loaded with amazing new features. Update app now";
        }
        titleTextView.setText(Html.fromHtml(title));
        messageTextView.setText(Html.fromHtml(message));
        noButton.setText("No, Thanks");
        yesButton.setText("Update");
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppHelper.isNetworkAvailable(LibraryActivity.this)) {
                    openPlayStore();
                    AppHelper.trackEvent("Force_Update_App", customerId, "");
                    return;
                }
                AppHelper.showNoInternet(LibraryActivity.this);
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
                if (AppHelper.isNetworkAvailable(LibraryActivity.this)) {
                    AppHelper.trackEvent("Force_Update_No_Thanks", customerId, "");
                }
                // Declining the update finishes the activity instead of only closing the dialog.
                finish();
            }
        });
        if (AppHelper.isNetworkAvailable(this)) {
            AppHelper.trackEvent("Force_Update_App_Appeared", this.customerId, "");
        }
    }

    @Override
    public void showStudyPackagesTab(boolean fromMenu)
    {
        if (this.viewPager != null) {
            // Study Packages is the second-to-last page. With three library tabs plus the two
            // extra pages, tabCount is 5 and this selects index 3.
            int studyPackagesPosition = this.tabCount - 2;
            if (this.viewPager.getCurrentItem() != studyPackagesPosition) {
                this.viewPager.setCurrentItem(studyPackagesPosition, true);
            }
        }
        if (AppHelper.isNetworkAvailable(this)) {
            AppHelper.trackEvent(fromMenu ? "Study_packages_Menu_Item" : "Study_packages_Drawer_Menu_Item", this.customerId, "");
        }
    }

    public void setupSearchView()
    {
        final SearchView localSearchView = (SearchView)this.menu.findItem(R.id.action_filter_search).getActionView();
        // Integer.MAX_VALUE lifts the SearchView's width cap so it spans the whole search toolbar.
        localSearchView.setMaxWidth(Integer.MAX_VALUE);
        localSearchView.setSubmitButtonEnabled(false);
        ((ImageView)localSearchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.ic_action_navigation_close);
        EditText localEditText = (EditText)localSearchView.findViewById(R.id.search_src_text);
        localEditText.setHint(getResources().getString(R.string.search_books_hint));
        localEditText.setHintTextColor(Color.DKGRAY);
        localEditText.setTextColor(getResources().getColor(R.color.black));
        AutoCompleteTextView searchText = (AutoCompleteTextView)localSearchView.findViewById(R.id.search_src_text);
        try
        {
            // Sets TextView's private cursor drawable field through reflection to tint the cursor.
            // Any exception here is only printed, and the search still works with the default
            // cursor.
            Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorField.setAccessible(true);
            cursorField.set(searchText, R.drawable.library_search_cursor);
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        localSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Both submit and every text change re-run productAdapter's filter. The null check
                // covers searches typed before LoadProductsTask has installed an adapter.
                if ((productAdapter != null) && (query != null)) {
                    productAdapter.getFilter().filter(query);
                }
                // Clearing focus after submit hides the keyboard while the search field stays
                // open.
                localSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query)
            {
                if ((productAdapter != null) && (query != null)) {
                    productAdapter.getFilter().filter(query);
                }
                return true;
            }
        });
    }

    @Override
    public void onProductLongClick(BookInfo paramBookInfo, View paramView)
    {
        // Long presses on package rows in an unfiltered combo or goUnlimited library are ignored,
        // since those rows open a filtered view and have no product options.
        if (!this.productFiltered && (this.productType.equals("goUnlimited") || this.productType.equals("combo"))) {
            return;
        }
        showProductOptions(this, paramBookInfo, paramView);
    }

    public void openWebView(String productTypeKey, String url)
    {
        if (AppHelper.isNetworkAvailable(this))
        {
            Intent localIntent = new Intent(this, WebViewActivity.class);
            localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.putExtra("web_url", url);
            // The query key goes under the extra named "product_type[]", so for example the video
            // store page receives "product_type[]=video".
            localIntent.putExtra("product_type[]", productTypeKey);
            startActivity(localIntent);
            getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            return;
        }
        AppHelper.showNoInternet(this);
    }

    @Override
    public void runStartupTasks()
    {
        // Runs the startup work once per instance, and only when study packages are shown and the
        // device is online. The version popup check is skipped while a stored expiry time in
        // milliseconds lies in the future.
        if (this.firstResume && this.showStudyPackages && AppHelper.isNetworkAvailable(this)) {
            this.firstResume = false;
            new MainFoundationActivity.StartupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            String expiry = Preferences.getInstance(this).getValue("version_popup_expiry_time");
            if (expiry == null || expiry.equals("") || expiry.isEmpty() || System.currentTimeMillis() > Long.parseLong(expiry)) {
                new MainFoundationActivity.VersionPopupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // This activity becomes AppSession's listener before the version check, so the check's
            // outcome can reach the PermissionListener methods implemented here.
            AppSession.getInstance(this).setListener(this).checkVersion();
            SynolixApplication application = SynolixApplication.getInstance();
            // The application object gets this activity as its library callback before
            // onLibraryReady is signalled.
            application.setLibraryCallback(this);
            application.onLibraryReady();
        }
    }

    @Override
    public void goBack()
    {
        onBackPressed();
    }

    @Override
    public void loadRecommendation()
    {
        // ORDER BY RANDOM() LIMIT 1 picks one random recommendation on each call. With no rows
        // nothing is shown and any earlier recommendation is kept.
        List<HashMap<String, String>> list = DatabaseHelper.getInstance(this)
                .rawQuery("SELECT * FROM recommendations2 ORDER BY RANDOM() LIMIT 1");
        if (list != null && list.size() >= 1) {
            this.recommendation = list.get(0);
            showPromotionalProduct();
        }
    }

    /**
     * Highlights the button named by the shared selected-nav value with its active icon, bold text
     * and enabled colour. For "combo" and "goUnlimited" the ebook button, relabelled in onResume,
     * carries the package icon and the test button gets the disabled ebook icon. Unknown names
     * such as "NONE" change nothing.
     */
    protected void updateBottomNavActive()
    {
        String selected = AppConstants.getSelectedNav();
        Button button;
        if (selected.equals("E-books")) {
            this.ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook, 0, 0);
            this.ebookButton.setTypeface(null, Typeface.BOLD);
            button = this.ebookButton;
        } else if (selected.equals("Test Preparation")) {
            this.testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_test_preparation, 0, 0);
            this.testPrepButton.setTypeface(null, Typeface.BOLD);
            button = this.testPrepButton;
        } else if (selected.equals("Video")) {
            this.videoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_video, 0, 0);
            this.videoButton.setTypeface(null, Typeface.BOLD);
            button = this.videoButton;
        } else if (selected.equals("Store")) {
            this.storeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_store, 0, 0);
            this.storeButton.setTypeface(null, Typeface.BOLD);
            button = this.storeButton;
        } else {
            if (!selected.equals("Recommendation")) {
                int icon;
                if (selected.equals("combo")) {
                    icon = R.drawable.ic_combo;
                } else {
                    if (!selected.equals("goUnlimited")) {
                        return;
                    }
                    icon = R.drawable.ic_go_unlimited;
                }
                this.ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
                this.ebookButton.setTypeface(null, Typeface.BOLD);
                this.ebookButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));
                this.testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook_disabled, 0, 0);
                return;
            }
            this.recommendationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_recommendation, 0, 0);
            this.recommendationButton.setTypeface(null, Typeface.BOLD);
            button = this.recommendationButton;
        }
        button.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));
    }

    /**
     * Returns the currently selected button to its disabled icon, normal weight and disabled
     * colour before another is highlighted. "combo" and "NONE" match no branch, and the method
     * returns without touching any button.
     */
    protected void resetBottomNavState()
    {
        String selected = AppConstants.getSelectedNav();
        Button button;
        if (selected.equals("E-books")) {
            this.ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook_disabled, 0, 0);
            this.ebookButton.setTypeface(null, Typeface.NORMAL);
            button = this.ebookButton;
        } else if (selected.equals("Test Preparation")) {
            this.testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_test_preparation_disabled, 0, 0);
            this.testPrepButton.setTypeface(null, Typeface.NORMAL);
            button = this.testPrepButton;
        } else if (selected.equals("Video")) {
            this.videoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_video_disabled, 0, 0);
            this.videoButton.setTypeface(null, Typeface.NORMAL);
            button = this.videoButton;
        } else if (selected.equals("Store")) {
            this.storeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_store_disabled, 0, 0);
            this.storeButton.setTypeface(null, Typeface.NORMAL);
            button = this.storeButton;
        } else if (selected.equals("Recommendation")) {
            this.recommendationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_recommendation_disabled, 0, 0);
            this.recommendationButton.setTypeface(null, Typeface.NORMAL);
            button = this.recommendationButton;
        } else {
            if (!selected.equals("goUnlimited")) {
                return;
            }
            this.ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_go_unlimited_disabled, 0, 0);
            this.ebookButton.setTypeface(null, Typeface.NORMAL);
            button = this.ebookButton;
        }
        button.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
    }

    /**
     * Resets the ebook, test, video, store and recommendation buttons to their disabled look; the
     * study packages button is not touched. onResume calls it before highlighting the active one.
     */
    protected void disableBottomNav()
    {
        this.ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook_disabled, 0, 0);
        this.ebookButton.setTypeface(null, Typeface.NORMAL);
        this.ebookButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
        this.testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_test_preparation_disabled, 0, 0);
        this.testPrepButton.setTypeface(null, Typeface.NORMAL);
        this.testPrepButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
        this.videoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_video_disabled, 0, 0);
        this.videoButton.setTypeface(null, Typeface.NORMAL);
        this.videoButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
        this.storeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_store_disabled, 0, 0);
        this.storeButton.setTypeface(null, Typeface.NORMAL);
        this.storeButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
        this.recommendationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_recommendation_disabled, 0, 0);
        this.recommendationButton.setTypeface(null, Typeface.NORMAL);
        this.recommendationButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_disable_color));
    }

    public void hideBottomNav()
    {
        this.bottomWidget.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
        // Slides the bar down by bottomNavigation's own height over 500 ms and marks it GONE when
        // done. The page listener's check for GONE brings it back when pages change.
        Animation localAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, this.bottomNavigation.getHeight());
        localAnimation.setDuration(500L);
        localAnimation.setFillEnabled(true);
        localAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation paramAnonymousAnimation)
            {
                bottomNavigation.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation paramAnonymousAnimation) {}

            @Override
            public void onAnimationStart(Animation paramAnonymousAnimation) {}
        });
        // The bar is only made GONE at the end of the slide, so it stays visible while it moves
        // out.
        this.bottomWidget.startAnimation(localAnimation);
    }

    public void showBottomNav()
    {
        this.bottomWidget.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
        // The reverse slide, from one bar height below back to rest. Visibility is restored at the
        // start so the bar can be seen as it moves in.
        Animation localAnimation = new TranslateAnimation(0.0F, 0.0F, this.bottomNavigation.getHeight(), 0.0F);
        localAnimation.setDuration(500L);
        localAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation paramAnonymousAnimation) {}

            @Override
            public void onAnimationRepeat(Animation paramAnonymousAnimation) {}

            @Override
            public void onAnimationStart(Animation paramAnonymousAnimation)
            {
                bottomNavigation.setVisibility(View.VISIBLE);
            }
        });
        this.bottomWidget.startAnimation(localAnimation);
    }

    @Override
    protected void refreshLibrary()
    {
        if (AppHelper.isNetworkAvailable(this)) {
            // Logs the manual refresh before starting a syncing load; offline the user gets the
            // no-internet message.
            AppHelper.logEvent(this, "REFRESH", this.customerId, "");
            new LibraryLoader(this, true).execute();
        } else {
            AppHelper.showNoInternet(this);
        }
    }

    public void registerRefreshReceiver()
    {
        // Opening from a notification clears the pending-notification flag.
        if (getIntent().hasExtra("BY_NOTIFICATION")) {
            AppHelper.setNotificationPending(this, false);
        }
        // The receiver is only created here. onStart registers it for local "REQUEST_ACCEPT"
        // broadcasts and onStop removes it, so it refreshes the drawer menu only while the
        // activity is started and once LibraryLoader has built the drawer adapter.
        this.refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (drawerMenuAdapter != null) {
                        drawerMenuAdapter.refresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // A filtered view goes back to the library that opened it with no rating prompt.
        if (this.productFiltered) {
            super.onBackPressed();
            return;
        }
        // Stays true while offline, so without a network back always leaves without the prompt.
        boolean leaveWithoutPrompt = true;
        if (AppHelper.isNetworkAvailable(this))
        {
            String rateApp = Preferences.getInstance(this).getValue("RateApp");
            if ((rateApp != null) && (!rateApp.equals("")) && (!rateApp.isEmpty()))
            {
                // Splitting on the escaped pipe gives the choice in part 0 and its epoch time in
                // part 1.
                String[] rateAppParts = rateApp.split("\\|");
                int delayDays = -1;
                if (rateAppParts[0].equals(RateAppDialog.RATE_LATER)) {
                    delayDays = RateAppDialog.RATE_LATER_DAYS;
                } else if (rateAppParts[0].equals(RateAppDialog.RATE_NEVER)) {
                    delayDays = RateAppDialog.RATE_NEVER_DAYS;
                } else if (rateAppParts[0].equals(RateAppDialog.RATE_DONE)) {
                    delayDays = RateAppDialog.RATE_DONE_DAYS;
                }
                // The stored value is "<choice>|<epoch millis>". A choice with no delay (delayDays
                // stays -1) prompts straight away. Otherwise the prompt returns once the delay has
                // passed: RATE_LATER_DAYS = 3 recorded at t ms prompts again after t + 3 *
                // 86400000 ms. A value without a "|" part makes rateAppParts[1] throw here.
                if (delayDays <= 0 || Long.parseLong(rateAppParts[1]) + delayDays * DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {
                    leaveWithoutPrompt = false;
                }
            }
            else
            {
                // A missing rating preference means the user was never asked, so the prompt is
                // shown now.
                leaveWithoutPrompt = false;
            }
        }
        if (leaveWithoutPrompt) {
            super.onBackPressed();
            // finish() after super.onBackPressed makes sure this activity closes.
            finish();
        } else {
            RateAppDialog.showDialog(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration)
    {
        super.onConfigurationChanged(paramConfiguration);
        // The drawer toggle has to see configuration changes to keep its indicator in step.
        this.drawerToggle.onConfigurationChanged(paramConfiguration);
        // Only portrait and landscape are logged.
        int orientation = paramConfiguration.orientation;
        String viewName;
        // The event name joins the current mode and orientation, so grid mode turned to landscape
        // logs "Grid_View_Landscape".
        if (listViewMode) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                viewName = "List_View_Portrait";
            } else {
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }
                viewName = "List_View_Landscape";
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewName = "Grid_View_Portrait";
        } else {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }
            viewName = "Grid_View_Landscape";
        }
        AppHelper.logEvent(this, "My_Library_View", viewName, this.customerId);
    }

    @Override
    protected void onCreate(Bundle paramBundle)
    {
        // The pager builds its own fragments on each load, so no saved state is handed on: the
        // system would restore the old ones through their empty constructor, without a tab.
        super.onCreate(null);
        setContentView(R.layout.library_activity);
        // Started on each creation; the service class is named after the app being cleared from
        // recents.
        startService(new Intent(getBaseContext(), OnAppClearFromRecentService.class));

        this.productType = getIntent().getStringExtra("product_type");
        if ((this.productType == null) || (this.productType.equals("")) || (this.productType.isEmpty())) {
            this.productType = "ebook";
        }
        // Combo and goUnlimited libraries show no Study Packages or Store pages.
        if ((this.productType.equals("combo")) || (this.productType.equals("goUnlimited"))) {
            this.showStudyPackages = false;
        }
        // Only intents from onProductClick carry this extra. They also carry the package id and
        // synced state, and a filtered view never gets the extra pages.
        if (getIntent().hasExtra("isProductFilterApplied"))
        {
            this.comboProductId = getIntent().getStringExtra("combo_product_id");
            this.productFiltered = getIntent().getBooleanExtra("isProductFilterApplied", false);
            this.comboSynced = getIntent().getBooleanExtra("isComboProductsSynced", false);
            this.showStudyPackages = false;
        }
        this.syncOnStart = getIntent().getBooleanExtra("is_sync", false);
        // Runs of spaces and commas collapse into one underscore, so "test_preparation, mock_test"
        // becomes "Library_test_preparation_mock_test".
        this.analyticsName = (this.libraryBaseName + "_" + this.productType.replaceAll("(\\s|,)+", "_"));
        if ((!this.productFiltered) && (AppHelper.streamsEnabled))
        {
            String streamsConfigured = Preferences.getInstance(this).getValue("STREAMS_CONFIGURED");
            // When stream selection is on and the streams setting is missing, empty or "0", the
            // chooser opens, but never in filtered views.
            if ((streamsConfigured == null) || (streamsConfigured.equals("")) || (streamsConfigured.isEmpty()) || (streamsConfigured.equals("0"))) {
                AppHelper.showStreamSelection(this);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // On Lollipop and later the status bar is drawn opaque in the dark action bar colour
            // instead of translucent.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.action_bar_background_dark));
        }
        this.viewFlipper = ((ViewFlipper)findViewById(R.id.library_flipper));
        this.noProductImage = ((ImageView)this.viewFlipper.findViewById(R.id.no_product_image_view));
        this.noProductText = ((TextView)this.viewFlipper.findViewById(R.id.no_product_text));
        this.noProductSubText = ((TextView)this.viewFlipper.findViewById(R.id.no_product_sub_text));
        this.noProductButton = ((Button)this.viewFlipper.findViewById(R.id.no_product_button));
        this.bottomWidget = ((LinearLayout)findViewById(R.id.library_bottom_widget_view));
        this.bottomNavigation = ((LinearLayout)findViewById(R.id.bottom_navigation_widget));
        // The bottom bar stays invisible until LibraryLoader finishes loading and shows it.
        this.bottomNavigation.setVisibility(View.INVISIBLE);
        this.ebookButton = ((Button)this.bottomNavigation.findViewById(R.id.ebook_bottom_navigation_button));
        this.studyPackagesButton = ((Button)this.bottomNavigation.findViewById(R.id.study_packages_bottom_navigation_button));
        this.testPrepButton = ((Button)this.bottomNavigation.findViewById(R.id.test_preparation_bottom_navigation_button));
        this.videoButton = ((Button)this.bottomNavigation.findViewById(R.id.video_bottom_navigation_button));
        this.storeButton = ((Button)this.bottomNavigation.findViewById(R.id.store_bottom_navigation_button));
        this.recommendationButton = ((Button)this.bottomNavigation.findViewById(R.id.recommendation_bottom_navigation_button));
        this.viewChangeButton = ((ImageView)findViewById(R.id.library_view_change));
        this.promoWidget = ((LinearLayout)findViewById(R.id.bottom_promotional_product_widget));
        this.promoNameText = ((TextView)findViewById(R.id.promotional_product_name_text_view));
        this.permissionHelper = new PermissionRequester();
        // Request code 101. The answer returns through onRequestPermissionsResult to handleResult
        // and then to the callbacks below, and it is onPermissionGranted that starts the library
        // load.
        this.permissionHelper.request(this, AppConstants.PERMISSIONS, 101, this);
        this.permissionPrompt = new PermissionDialog(this);
        this.listener = this;
        drawerLayout = (DrawerLayout)findViewById(R.id.library_drawer_layout);
        this.toolbar = ((Toolbar)findViewById(R.id.library_toolbar));
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        LinearLayout menuContainer = (LinearLayout)findViewById(R.id.dashboard_menu_container);
        // Setting even a null listener makes the drawer container clickable, so taps on its empty
        // areas are consumed instead of reaching the content behind the drawer.
        menuContainer.setOnClickListener(null);
        this.menuList = ((ExpandableListView)findViewById(R.id.menu_list_view));
        // The button's tag holds the icon it shows, which is the mode a tap switches to: grid mode
        // shows the list icon. The click handler compares this tag to decide which way to switch.
        String viewMode = AppHelper.getViewMode();
        listViewMode = viewMode.equals("ListView");
        if (viewMode.equals("GridView"))
        {
            this.viewChangeButton.setTag(R.drawable.list_view_icon);
            this.viewChangeButton.setImageResource(R.drawable.list_view_icon);
        }
        else if (viewMode.equals("ListView"))
        {
            this.viewChangeButton.setTag(R.drawable.grid_view_icon);
            this.viewChangeButton.setImageResource(R.drawable.grid_view_icon);
        }

        promoWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(recommendation != null) {
                    if (AppHelper.isNetworkAvailable(LibraryActivity.this)) {
                        // The promo bar opens the recommendation's href when online and records
                        // its product id.
                        AppHelper.openUrl(LibraryActivity.this, recommendation.get("href"));
                        AppHelper.trackEvent("Library_Top_Sold_Product", recommendation.get("product_id"), customerId);
                        return;
                    }
                    AppHelper.showNoInternet(LibraryActivity.this);
                }
            }
        });
        // Hide the promotional product after 20 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                promoWidget.setVisibility(View.GONE);
                if (viewPager != null) {
                    // The view-change button comes back only on a library page. With 5 tabs
                    // including the two extra pages, pages 0 to 2 qualify.
                    int libraryTabCount = showStudyPackages ? tabCount - 2 : tabCount;
                    if (viewPager.getCurrentItem() < libraryTabCount) {
                        viewChangeButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 20000);
        this.viewChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productType = getIntent().getStringExtra("product_type");
                if (productType == null || productType.equals("") || productType.isEmpty()) {
                    productType = "ebook";
                }
                // The downloaded view has no pager; it rebuilds its own single list and saves the
                // mode directly instead of through ViewModeTask.
                if (productType.startsWith("downloaded_")) {
                    if (viewChangeButton.getTag().equals(R.drawable.list_view_icon)) {
                        viewChangeButton.setTag(R.drawable.grid_view_icon);
                        viewChangeButton.setImageResource(R.drawable.grid_view_icon);
                        listViewMode = true;
                        AppHelper.saveViewMode("ListView");
                        AppHelper.logEvent(LibraryActivity.this, "My_Library_View", "List_View", customerId);
                        if (!searchActive) {
                            bookList.useListLayout();
                            // The new adapter takes the current items, so the list keeps its
                            // contents while its layout changes.
                            downloadedAdapter = new BookListAdapter(LibraryActivity.this, downloadedAdapter.getItems(), R.layout.library_list, "ListView", listener);
                            bookList.setAdapter(downloadedAdapter);
                        } else {
                            bookList.useListLayout();
                            // While searching, the adapter is rebuilt from its current filtered
                            // items together with the full products list, so the search results
                            // survive the layout change.
                            productAdapter = new BookListAdapter(LibraryActivity.this, productAdapter.getItems(), products, R.layout.library_list, "ListView", listener);
                            bookList.setAdapter(productAdapter);
                        }
                    } else if (viewChangeButton.getTag().equals(R.drawable.grid_view_icon)) {
                        viewChangeButton.setTag(R.drawable.list_view_icon);
                        viewChangeButton.setImageResource(R.drawable.list_view_icon);
                        listViewMode = false;
                        AppHelper.saveViewMode("GridView");
                        AppHelper.logEvent(LibraryActivity.this, "My_Library_View", "Grid_View", customerId);
                        if (!searchActive) {
                            bookList.useGridLayout();
                            downloadedAdapter = new BookListAdapter(LibraryActivity.this, downloadedAdapter.getItems(), R.layout.library_grid, "GridView", listener);
                            bookList.setAdapter(downloadedAdapter);
                        } else {
                            bookList.useGridLayout();
                            productAdapter = new BookListAdapter(LibraryActivity.this, productAdapter.getItems(), products, R.layout.library_grid, "GridView", listener);
                            bookList.setAdapter(productAdapter);
                        }
                    }
                } else {
                    try {
                        int position = viewPager.getCurrentItem();
                        // Only LibraryFragment pages can switch mode. On other pages the cast
                        // throws and the catch below only prints it, but the page listener hides
                        // the button there.
                        LibraryFragment fragment = (LibraryFragment) pagerAdapter.fragments[position];
                        if (viewChangeButton.getTag().equals(R.drawable.list_view_icon)) {
                            viewChangeButton.setTag(R.drawable.grid_view_icon);
                            viewChangeButton.setImageResource(R.drawable.grid_view_icon);
                            fragment.showListView();
                            listViewMode = true;
                            AppHelper.logEvent(LibraryActivity.this, "My_Library_View", "List_View", customerId);
                            if (searchActive) {
                                bookList.useListLayout();
                                productAdapter = new BookListAdapter(LibraryActivity.this, productAdapter.getItems(), products, R.layout.library_list, "ListView", listener);
                                bookList.setAdapter(productAdapter);
                            } else {
                                bookList.useListLayout();
                                // Outside search the list adapter is rebuilt over the whole
                                // products list, so a later search starts from every product in
                                // the new layout.
                                productAdapter = new BookListAdapter(LibraryActivity.this, products, R.layout.library_list, "ListView", listener);
                                bookList.setAdapter(productAdapter);
                            }
                            // The current page is already switched. ViewModeTask saves the mode
                            // off the UI thread, then switches the other library pages and skips
                            // this position.
                            new ViewModeTask(position).execute(new String[]{"ListView"});
                        } else if (viewChangeButton.getTag().equals(R.drawable.grid_view_icon)) {
                            viewChangeButton.setTag(R.drawable.list_view_icon);
                            viewChangeButton.setImageResource(R.drawable.list_view_icon);
                            fragment.showGridView();
                            listViewMode = false;
                            AppHelper.logEvent(LibraryActivity.this, "My_Library_View", "Grid_View", customerId);
                            if (searchActive) {
                                bookList.useGridLayout();
                                productAdapter = new BookListAdapter(LibraryActivity.this, productAdapter.getItems(), products, R.layout.library_grid, "GridView", listener);
                                bookList.setAdapter(productAdapter);
                            } else {
                                bookList.useGridLayout();
                                productAdapter = new BookListAdapter(LibraryActivity.this, products, R.layout.library_grid, "GridView", listener);
                                bookList.setAdapter(productAdapter);
                            }
                            new ViewModeTask(position).execute(new String[]{"GridView"});
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e2){
                        e2.printStackTrace();
                    }
                }
            }
        });
        // The drawer toggle refreshes the options menu whenever the drawer opens or closes, so
        // onCreateOptionsMenu re-evaluates item visibility.
        this.drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, this.toolbar, R.string.app_name, R.string.app_name)
        {
            @Override
            public void onDrawerOpened(View paramAnonymousView)
            {
                super.onDrawerOpened(paramAnonymousView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View paramAnonymousView)
            {
                super.onDrawerClosed(paramAnonymousView);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(this.drawerToggle);
        if (this.productFiltered) {
            // Filtered views lock the drawer and turn the toolbar icon into back, and this must
            // follow the toggle's creation because setupDrawer uses it.
            setupDrawer();
        }
        menuContainer.findViewById(R.id.menu_list_header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        this.bookList = ((LibraryAutofitRecyclerView)findViewById(R.id.libraryBookView));
        // Fixed size lets the RecyclerView skip relayout when items are added or removed.
        this.bookList.setHasFixedSize(true);
        this.ebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selected = AppConstants.getSelectedNav();
                // In combo and goUnlimited libraries this button stands for the current library,
                // relabelled in onResume, so a tap there does nothing, the same as re-tapping
                // E-books.
                if (!selected.equals("E-books") && !selected.equals("combo") && !selected.equals("goUnlimited")) {
                    resetBottomNavState();
                    ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook, 0, 0);
                    ebookButton.setTypeface(null, Typeface.BOLD);
                    ebookButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));
                    // Each bottom button follows the same steps: reset the old selection,
                    // highlight itself, open the library for its type string, then log the choice.
                    AppHelper.openLibrary(LibraryActivity.this, "ebook");
                    AppHelper.logEvent(LibraryActivity.this, "BottomNavigation", "E-books", customerId);
                }
            }
        });
        this.studyPackagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConstants.getSelectedNav().equals("goUnlimited")) {
                    resetBottomNavState();
                    studyPackagesButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_go_unlimited, 0, 0);
                    studyPackagesButton.setTypeface(null, Typeface.BOLD);
                    studyPackagesButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));
                    AppHelper.openLibrary(LibraryActivity.this, "goUnlimited");
                    AppHelper.logEvent(LibraryActivity.this, "BottomNavigation", "StudyPackages", customerId);
                }
            }
        });
        this.testPrepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String productName;
                if (!AppConstants.getSelectedNav().equals("Test Preparation")) {
                    resetBottomNavState();
                    // In combo and goUnlimited libraries this button is labelled "My Library" and
                    // opens the ebook library; elsewhere it opens the combined test type
                    // "test_preparation, mock_test".
                    if (!productType.equals("combo") && !productType.equals("goUnlimited")) {
                        testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_test_preparation, 0, 0);
                        testPrepButton.setTypeface(null, Typeface.BOLD);
                        testPrepButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));
                        AppHelper.openLibrary(LibraryActivity.this, "test_preparation, mock_test");
                        productName = "Test Preparation";
                    } else {
                        testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook, 0, 0);
                        testPrepButton.setTypeface(null, Typeface.BOLD);
                        testPrepButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));
                        AppHelper.openLibrary(LibraryActivity.this, "ebook");
                        productName = "E-books";
                    }
                    AppHelper.logEvent(LibraryActivity.this, "BottomNavigation", productName, customerId);
                }
            }
        });
        this.videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConstants.getSelectedNav().equals("Video")) {
                    resetBottomNavState();
                    videoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_video, 0, 0);
                    videoButton.setTypeface(null, Typeface.BOLD);
                    videoButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));
                    AppHelper.openLibrary(LibraryActivity.this, "video");
                    AppHelper.logEvent(LibraryActivity.this, "BottomNavigation", "Video", customerId);
                }
            }
        });
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selected = AppConstants.getSelectedNav();
                if(!selected.equals("Store")) {
                    resetBottomNavState();
                    storeButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_store,0,0);
                    storeButton.setTypeface(null, Typeface.BOLD);
                    storeButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));
                    AppHelper.openStore(LibraryActivity.this);
                    AppHelper.logEvent(LibraryActivity.this, "BottomNavigation", "Store", customerId);
                }
            }
        });
        this.recommendationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selected = AppConstants.getSelectedNav();
                if(!selected.equals("Recommendation")) {
                    // The library switch needs a network, but the navigation event below is logged
                    // even offline.
                    if(AppHelper.isNetworkAvailable(LibraryActivity.this)) {
                        resetBottomNavState();
                        recommendationButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_recommendation,0,0);
                        recommendationButton.setTypeface(null, Typeface.BOLD);
                        recommendationButton.setTextColor(getResources().getColor(R.color.bottom_navigation_widget_button_enable_color));
                        AppHelper.openRecommendations(LibraryActivity.this);
                    }else {
                        AppHelper.showNoInternet(LibraryActivity.this);
                    }
                    AppHelper.logEvent(LibraryActivity.this, "BottomNavigation", "Recommendation", customerId);
                }
            }
        });
        this.bookList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down hides the bar only while it is shown. Each upward scroll event
                // restarts the show animation.
                if (dy > 0 && bottomNavigation.isShown()) {
                    hideBottomNav();
                } else if (dy < 0) {
                    showBottomNav();
                }
            }
        });
        // The search toolbar and its menu must exist before the options menu or search item is
        // used, so they are set up at the end of creation.
        setupSearchToolbar();
        registerRefreshReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu)
    {
        getMenuInflater().inflate(R.menu.library_menu, paramMenu);
        MenuItem searchIconItem = paramMenu.findItem(R.id.search_icon);
        MenuItem localMenuItem = paramMenu.findItem(R.id.study_package_menu_item);
        // Search is offered only after a successful load with products; the empty states clear
        // searchEnabled and refresh the menu.
        if (this.searchEnabled) {
            searchIconItem.setVisible(true);
        } else {
            searchIconItem.setVisible(false);
        }
        if (this.hasStudyPackageTab) {
            localMenuItem.setVisible(true);
        } else {
            localMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
        int itemId;
        boolean handled;
        // The drawer toggle sees the home button first, so a tap on the navigation icon never
        // reaches the item checks below.
        if (drawerToggle.onOptionsItemSelected(paramMenuItem))
        {
            handled = true;
        }
        else
        {
            itemId = paramMenuItem.getItemId();
            if (itemId == R.id.search_icon)
            {
                this.productType = getIntent().getStringExtra("product_type");
                if ((this.productType == null) || (this.productType.equals("")) || (this.productType.isEmpty())) {
                    this.productType = "ebook";
                }
                // A new product load starts only if none has been loaded and no earlier task is
                // pending or running, so repeated taps do not add the same products twice.
                if (this.products.size() <= 0 && (this.productsTask == null || this.productsTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    this.productsTask = (LoadProductsTask) new LoadProductsTask().execute(new Void[0]);
                }
                // searchActive tells the view-change handler to rebuild the search adapter from
                // its filtered items instead of the full list.
                this.searchActive = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    animateSearchReveal(R.id.library_search_toolbar, 1, true, true);
                } else {
                    this.searchToolbar.setVisibility(View.VISIBLE);
                }
                this.searchItem.expandActionView();
                // While searching, the tab strip and pager are hidden and the single book list
                // shows productAdapter's results.
                if (this.tabStrip != null)
                {
                    this.tabStrip.setVisibility(View.GONE);
                    this.viewPager.setVisibility(View.GONE);
                }
                this.bookList.setVisibility(View.VISIBLE);
                handled = true;
            }
            else
            {
                if (itemId == R.id.study_package_menu_item)
                {
                    showStudyPackagesTab(true);
                    handled = true;
                }
                else
                {
                    handled = super.onOptionsItemSelected(paramMenuItem);
                }
            }
        }
        return handled;
    }

    @Override
    public void onPermissionDenied()
    {
        // Both denial paths show the settings prompt; onResume later sees a grant given in
        // settings and continues the load.
        this.permissionPrompt.showSettingsPrompt();
        if (AppHelper.isNetworkAvailable(this)) {
            AppHelper.trackEvent("Permission_Denied_" + this.analyticsName, "Logged_In", this.customerId);
        }
    }

    @Override
    public void onPermissionGranted()
    {
        // The library load is started from here, using the sync flag from the launching intent.
        new LibraryLoader(this, this.syncOnStart).execute();
        if (AppHelper.isNetworkAvailable(this)) {
            AppHelper.trackEvent("Permission_Allow_" + this.analyticsName, "Logged_In", this.customerId);
        }
    }

    @Override
    public void onPermissionPermanentlyDenied()
    {
        this.permissionPrompt.showSettingsPrompt();
        if (AppHelper.isNetworkAvailable(this)) {
            AppHelper.trackEvent("Permission_Permanently_Denied_" + this.analyticsName, "Logged_In", this.customerId);
        }
    }

    @Override
    protected void onPostCreate(Bundle paramBundle)
    {
        super.onPostCreate(paramBundle);
        this.drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu paramMenu)
    {
        final MenuItem localMenuItem = paramMenu.findItem(R.id.study_package_menu_item);
        // Without study packages the menu item is hidden. Otherwise its custom action view gets a
        // click listener, because taps on an item's action view do not reach onOptionsItemSelected
        // on their own.
        if (!this.showStudyPackages) {
            localMenuItem.setVisible(false);
        } else {
            ((FrameLayout) localMenuItem.getActionView()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(localMenuItem);
                }
            });
        }
        return super.onPrepareOptionsMenu(paramMenu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The PermissionRequester decides which callback to fire from the request code and
        // results.
        this.permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // All buttons go to their disabled look first, then the branch for the current type
        // highlights one and shows or hides study packages and recommendation buttons.
        disableBottomNav();
        if (this.productType.equals("test_preparation, mock_test"))
        {
            this.studyPackagesButton.setVisibility(View.VISIBLE);
            this.recommendationButton.setVisibility(View.GONE);
            AppConstants.setSelectedNav("Test Preparation");
            updateBottomNavActive();
        }
        else if (this.productType.equals("ebook"))
        {
            this.studyPackagesButton.setVisibility(View.VISIBLE);
            this.recommendationButton.setVisibility(View.GONE);
            AppConstants.setSelectedNav("E-books");
            updateBottomNavActive();
        }
        else if (!this.productType.equals("video"))
        {
            if (this.productType.equals("combo"))
            {
                // Combo libraries reuse the first two buttons as "Combos" and "My Library" and
                // drop the video button. Filtered views keep both buttons disabled, using the
                // package and ebook icons.
                this.ebookButton.setText("Combos");
                this.testPrepButton.setText("My Library");
                this.videoButton.setVisibility(View.GONE);
                AppConstants.setSelectedNav("combo");
                if (!this.productFiltered) {
                    updateBottomNavActive();
                } else {
                    this.ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_combo_disabled, 0, 0);
                    this.testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook_disabled, 0, 0);
                }
            }
            else if (this.productType.equals("goUnlimited"))
            {
                this.ebookButton.setText("Study Packages");
                this.testPrepButton.setText("My Library");
                this.videoButton.setVisibility(View.GONE);
                AppConstants.setSelectedNav("goUnlimited");
                if (!this.productFiltered) {
                    updateBottomNavActive();
                } else {
                    this.ebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_go_unlimited_disabled, 0, 0);
                    this.testPrepButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ebook_disabled, 0, 0);
                }
            }
            else if (this.productType.startsWith("downloaded_"))
            {
                this.studyPackagesButton.setVisibility(View.VISIBLE);
                this.recommendationButton.setVisibility(View.GONE);
                // "NONE" matches no branch in updateBottomNavActive or resetBottomNavState, so a
                // downloaded view highlights no button.
                AppConstants.setSelectedNav("NONE");
            }
        }
        else
        {
            this.studyPackagesButton.setVisibility(View.VISIBLE);
            this.recommendationButton.setVisibility(View.GONE);
            AppConstants.setSelectedNav("Video");
            updateBottomNavActive();
        }
        String screenName = this.libraryBaseName + "_" + this.productType.replaceAll("(\\s|,)+", "_");
        // Filtered views are tracked under the same screen name with "_Detailed" appended, for
        // example "Library_combo_Detailed".
        AppHelper.trackScreen(this, this.productFiltered ? screenName + "_Detailed" : screenName);
        // When the user grants the permission from settings while the prompt is open, returning
        // here dismisses it and runs the grant path, which starts the library load.
        if ((this.permissionPrompt.isShowing()) && (AppHelper.hasPermissions(this, AppConstants.PERMISSIONS)))
        {
            this.permissionPrompt.dismiss();
            onPermissionGranted();
        }
        if ((this.updateDialog != null) && (this.updateDialog.isShowing()))
        {
            int latestVersion = AppSession.latestVersionCode;
            if (latestVersion > 0)
            {
                int currentVersion = AppHelper.getAppVersionCode(this);
                // The update dialog is dismissed once the installed version code equals the latest
                // known one. A zero or negative value on either side leaves it open.
                if ((currentVersion > 0) && (latestVersion == currentVersion)) {
                    this.updateDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (this.refreshReceiver != null) {
            // Registration is paired with onStop, so drawer refreshes arrive only while the
            // activity is started.
            LocalBroadcastManager.getInstance(this).registerReceiver(this.refreshReceiver, new IntentFilter("REQUEST_ACCEPT"));
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.refreshReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.refreshReceiver);
        }
    }

    /**
     * Raw AsyncTask: doInBackground hands to fetchRating and onPostExecute to handleRating through
     * casts, so the argument must be a BookInfo array and the result a String or null.
     */
    public class ProductRatingTask extends AsyncTask
    {
        private BookInfo product;

        /**
         * Posts the customer id, product id and a login source, each URL-encoded as UTF-8, to the
         * rating endpoint and returns the raw response, or null after any exception.
         */
        protected String fetchRating(BookInfo... params)
        {
            try
            {
                this.product = params[0];
                String response = AppHelper.postRequest(LibraryActivity.this,
                        "https://www.bookhaven.example/index.php?route=product/product/getRating",
                        "customer_id=" + URLEncoder.encode(customerId, "UTF-8") + "&product_id="
                        + URLEncoder.encode(this.product.getProductId(), "UTF-8") + "&login_source="
                        + URLEncoder.encode("android_app_MATHSTRICKS", "UTF-8"));
                // The response is logged at error level with the class name as tag.
                Log.e(logTag, "Get Product Rating: " + response);
                return response;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        protected void handleRating(String response)
        {
            super.onPostExecute(response);
            if (response != null)
            {
                try
                {
                    // A JSON response with "status" false shows the rating dialog with the whole
                    // response. A true status, an unparsable body or a null response shows
                    // nothing.
                    if (!new JSONObject(response).getBoolean("status")) {
                        new RatingDialog(LibraryActivity.this).show(customerId, this.product, response);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchRating((BookInfo[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleRating((String)result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    public class SaveDownloadedTask extends AsyncTask
    {
        private BookInfo product;

        public SaveDownloadedTask(BookInfo book)
        {
            this.product = book;
        }

        /**
         * Records a finished download as a downloaded_books row with the customer id and the
         * product's fields; DeletedBooksTask later checks these rows against files on disk.
         */
        protected Void saveBook(Void... params)
        {
            ContentValues values = new ContentValues();
            values.put("customer_id", LibraryActivity.this.customerId);
            values.put("product_id", this.product.getProductId());
            values.put("name", this.product.getName());
            values.put("image_url", this.product.getImageUrl());
            values.put("description", this.product.getDescription());
            values.put("product_type", this.product.getProductType());
            values.put("product_link", this.product.getProductLink());
            DatabaseHelper.getInstance(LibraryActivity.this).insert("downloaded_books", values);
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return saveBook((Void[])params);
        }
    }

    public class DeletedBooksTask extends AsyncTask
    {
        private List<String> missingProductIds = new ArrayList<>();

        /**
         * Reads every downloaded_books row and returns the names of those whose book file no
         * longer exists, keeping their product ids in missingProductIds for the deletion that
         * follows.
         */
        protected List<String> findMissingBooks(Void... params)
        {
            List localArrayList = new ArrayList<>();
            for (HashMap localHashMap : DatabaseHelper.getInstance(LibraryActivity.this)
                    .query("downloaded_books", null, null, -1))
            {
                if (!new File(AppHelper.getBookFilePath(LibraryActivity.this, (String)localHashMap.get("product_link"))).exists())
                {
                    localArrayList.add(localHashMap.get("name"));
                    ((List)this.missingProductIds).add(localHashMap.get("product_id"));
                }
            }
            return localArrayList;
        }

        protected void showMissingBooks(List<String> names)
        {
            super.onPostExecute(names);
            // The dialog and the row deletion both run only when the activity is not finishing and
            // at least one file is missing.
            if ((!LibraryActivity.this.isFinishing()) && (names.size() > 0))
            {
                final AlertDialog dialog = AppHelper.createDialog(LibraryActivity.this, R.layout.library_dialog_box);
                dialog.show();
                TextView titleText = (TextView)dialog.findViewById(R.id.dialog_title_text);
                ListView listView = (ListView)dialog.findViewById(R.id.dialog_list_view);
                TextView infoText = (TextView)dialog.findViewById(R.id.dialog_info_text);
                Button continueButton = (Button)dialog.findViewById(R.id.dialog_bottom_button);
                titleText.setText("List of Deleted Books");
                infoText.setText("Click on individual books again to Re-download");
                continueButton.setText("Continue");
                listView.setAdapter(new ArrayAdapter(LibraryActivity.this, R.layout.library_textview, names.toArray(new String[0])));
                continueButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View paramAnonymousView)
                    {
                        dialog.dismiss();
                    }
                });
                // Builds a comma-separated list of escaped ids; the ids 12 and 15 give "IN('12',
                // '15')", so one statement removes every missing book's row.
                StringBuilder ids = new StringBuilder();
                for (Object id : (List) this.missingProductIds)
                {
                    if (ids.length() > 0) {
                        ids.append(", ");
                    }
                    ids.append(toSqlLiteral(id == null ? null : String.valueOf(id)));
                }
                String query = "DELETE FROM downloaded_books WHERE product_id IN(" + ids + ")";
                DatabaseHelper.getInstance(LibraryActivity.this).execSql(query);
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return findMissingBooks((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showMissingBooks((List)result);
        }
    }

    /**
     * Carries download progress and outcome from DownloadFileService to the dialog. It keeps the
     * product and the row view that was tapped so the status image can be updated when the
     * download ends.
     */
    private class DownloadFileReceiver extends ResultReceiver
    {
        private BookInfo product;
        private View view;

        public DownloadFileReceiver(Handler handler, BookInfo book, View view)
        {
            super(handler);
            this.product = book;
            this.view = view;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            super.onReceiveResult(resultCode, resultData);
            try
            {
                // Code 8340 carries an int "progress" that fills both the bar and the percent
                // label.
                if (resultCode == 8340)
                {
                    int progress = resultData.getInt("progress");
                    LibraryActivity.this.downloadProgressBar.setProgress(progress);
                    LibraryActivity.this.downloadPercentText.setText(progress + "%");
                }
                else if (resultCode == 8342)
                {
                    // Code 8342: the dialog closes, the event is tracked online or queued as an
                    // offline event, the row shows the success icon, the book opens, a rating
                    // check runs if online, and the row is saved to downloaded_books.
                    LibraryActivity.this.downloadDialog.dismiss();
                    AppHelper.logEvent(LibraryActivity.this, "Pdf_Download_Completed", this.product.getProductId(), LibraryActivity.this.customerId);
                    if (AppHelper.isNetworkAvailable(LibraryActivity.this))
                    {
                        AppHelper.trackEvent("Pdf_Download_Completed", this.product.getProductId(), LibraryActivity.this.customerId);
                    }
                    else
                    {
                        AppHelper.trackOfflineEvent("Pdf_Download_Completed_Offline", this.product.getProductId(), LibraryActivity.this.customerId);
                    }
                    ImageView localImageView = (ImageView)this.view.findViewById(R.id.book_depiction);
                    if (localImageView != null) {
                        localImageView.setImageResource(R.drawable.success_icon);
                    }
                    AppHelper.openBook(LibraryActivity.this, this.product);
                    if (AppHelper.isNetworkAvailable(LibraryActivity.this)) {
                        LibraryActivity.this.loadRating(this.product);
                    }
                    // The database insert runs on a background thread via SaveDownloadedTask.
                    new SaveDownloadedTask(this.product).execute(new Void[0]);
                }
                else if (resultCode == 8344)
                {
                    // Code 8344 shows the service's "response" text and deletes any partial file
                    // at the path derived from "pdfUrl".
                    LibraryActivity.this.downloadDialog.dismiss();
                    String response = resultData.getString("response");
                    String pdfUrl = resultData.getString("pdfUrl");
                    AppConstants.showMessage("Download error: " + response, LibraryActivity.this);
                    File file = new File(AppHelper.getBookFilePath(LibraryActivity.this, pdfUrl));
                    if (file.exists()) {
                        file.delete();
                    }
                }
                else if (resultCode == 8348 || resultCode == 8346)
                {
                    // Codes 8348 and 8346 only close the dialog.
                    LibraryActivity.this.downloadDialog.dismiss();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public class LoadProductsTask extends AsyncTask
    {
        /**
         * Returns the shared products field. Entries are first collected into a HashSet of maps,
         * and since maps compare by content, a product listed identically in two groups is shown
         * once.
         */
        protected List<BookInfo> loadProducts(Void... params)
        {
            Set localHashSet = new HashSet<>();
            try
            {
                String originalType = productType;
                String baseType = productType;
                // A "downloaded_" type reads the same library file as its base type
                // ("downloaded_ebook" reads "ebook_app_library.json"). The activity-wide
                // productType keeps the prefix, as does originalType for the file filter below.
                if (originalType.startsWith("downloaded_")) {
                    baseType = productType.replace("downloaded_", "");
                }
                if (productFiltered)
                {
                    // Filtered views read the combo file, a JSON object keyed by package id whose
                    // value is an array of groups, each with its own "products" array. Only the
                    // current package's groups are merged.
                    File localFile = new File(AppHelper.getLibraryDir(LibraryActivity.this) + "app_library_combo_products.json");
                    FileInputStream localFileInputStream = new FileInputStream(localFile);
                    byte[] arrayOfByte = new byte[localFileInputStream.available()];
                    localFileInputStream.read(arrayOfByte);
                    localFileInputStream.close();
                    // Library files hold Base64 text that decodes to the JSON.
                    JSONObject localJSONObject = new JSONObject(new String(Base64.decode(arrayOfByte, Base64.DEFAULT)));
                    if (localJSONObject.has(comboProductId))
                    {
                        JSONArray localJSONArray = localJSONObject.getJSONArray(comboProductId);
                        int length = localJSONArray.length();
                        if (length > 0)
                        {
                            for (int i = 0; i < length; i++)
                            {
                                localHashSet.addAll((List) new Gson().fromJson(localJSONArray.getJSONObject(i).getJSONArray("products").toString(),
                                        new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType()));
                            }
                        }
                    }
                }
                else
                {
                    // Spaces and commas collapse to underscores, so "test_preparation, mock_test"
                    // reads "test_preparation_mock_test_app_library.json".
                    String fileName = baseType.replaceAll("(\\s|,)+", "_") + "_app_library.json";
                    File localFile = new File(AppHelper.getLibraryDir(LibraryActivity.this) + fileName);
                    FileInputStream localFileInputStream = new FileInputStream(localFile);
                    byte[] arrayOfByte = new byte[localFileInputStream.available()];
                    localFileInputStream.read(arrayOfByte);
                    localFileInputStream.close();
                    JSONArray localJSONArray = new JSONObject(new String(Base64.decode(arrayOfByte, Base64.DEFAULT))).getJSONArray("products");
                    for (int i = 0; i < localJSONArray.length(); i++)
                    {
                        localHashSet.addAll((List) new Gson().fromJson(localJSONArray.getJSONObject(i).getJSONArray("products").toString(),
                                new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType()));
                    }
                }
                if (localHashSet.size() > 0)
                {
                    for (HashMap localHashMap : (Set<HashMap>) localHashSet)
                    {
                        // Downloaded libraries only list books whose file is still on the device
                        if (!originalType.startsWith("downloaded_") || new File(AppHelper.getBookFilePath(LibraryActivity.this, (String)localHashMap.get("product_link"))).exists())
                        {
                            // Stored image paths are relative, so the image base URL is prefixed
                            // before the BookInfo is built.
                            localHashMap.put("image_url", AppConstants.IMAGE_BASE_URL + (String)localHashMap.get("image_url"));
                            BookInfo localBookInfo = new BookInfo((String)localHashMap.get("product_id"), (String)localHashMap.get("name"), (String)localHashMap.get("image_url"), (String)localHashMap.get("product_type"), (String)localHashMap.get("description"), (String)localHashMap.get("option_name"), (String)localHashMap.get("option_value"), (String)localHashMap.get("url"), (String)localHashMap.get("product_link"), (String)localHashMap.get("default_format_text"), (String)localHashMap.get("date_added"));
                            // Each product is handed to the adapter, which holds the products
                            // field, as it is built, so the list fills while loading continues.
                            // Any exception stops loading but keeps what was already added.
                            publishProgress(new BookInfo[] { localBookInfo });
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Products reach the shared products field on the UI thread. onOptionsItemSelected only
            // starts this task while that list is empty and no load runs, which avoids duplicates.
            return products;
        }

        protected void onProductsLoaded(List<BookInfo> loaded)
        {
            super.onPostExecute(loaded);
        }

        protected void onProductLoaded(BookInfo... values)
        {
            super.onProgressUpdate(values);
            // Each published product is added to productAdapter on the UI thread, which puts it
            // into the products list the adapter holds.
            productAdapter.addItem(values[0]);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadProducts((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onProductsLoaded((List)result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A fresh adapter over the empty products field is installed on the UI thread before
            // loading, in the current view mode.
            if (listViewMode) {
                productAdapter = new BookListAdapter(LibraryActivity.this, products, R.layout.library_list, "ListView", listener);
            } else {
                productAdapter = new BookListAdapter(LibraryActivity.this, products, R.layout.library_grid, "GridView", listener);
            }
            bookList.setAdapter(productAdapter);
        }

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            onProductLoaded((BookInfo[])values);
        }
    }

    public class LoadDownloadedTask extends AsyncTask
    {
        /**
         * Collects what this task found. Unlike LoadProductsTask, it builds its own list, since
         * downloadedAdapter is created without an outside list.
         */
        private List<BookInfo> downloadedProducts = new ArrayList<>();

        /**
         * Merges the base-type library file with every package in the combo file, dedupes equal
         * maps through the set, and keeps only products whose link is set and whose file exists.
         * Each of the three stages has its own try, so a missing library file still lets combo
         * books load.
         */
        protected List<BookInfo> loadDownloaded(Void... params)
        {
            Set localHashSet = new HashSet<>();
            try
            {
                // The prefix is stripped into a local, so later checks of
                // productType.startsWith("downloaded_") in this activity still see it.
                String baseType = productType.replace("downloaded_", "");
                String fileName = baseType.replaceAll("(\\s|,)+", "_") + "_app_library.json";
                File localFile = new File(AppHelper.getLibraryDir(LibraryActivity.this) + fileName);
                FileInputStream localFileInputStream = new FileInputStream(localFile);
                byte[] arrayOfByte = new byte[localFileInputStream.available()];
                localFileInputStream.read(arrayOfByte);
                localFileInputStream.close();
                JSONArray localJSONArray = new JSONObject(new String(Base64.decode(arrayOfByte, Base64.DEFAULT))).getJSONArray("products");
                for (int i = 0; i < localJSONArray.length(); i++)
                {
                    localHashSet.addAll((List) new Gson().fromJson(localJSONArray.getJSONObject(i).getJSONArray("products").toString(),
                            new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType()));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                File localFile = new File(AppHelper.getLibraryDir(LibraryActivity.this) + "app_library_combo_products.json");
                if (localFile.exists())
                {
                    FileInputStream localFileInputStream = new FileInputStream(localFile);
                    byte[] arrayOfByte = new byte[localFileInputStream.available()];
                    localFileInputStream.read(arrayOfByte);
                    localFileInputStream.close();
                    JSONObject localJSONObject = new JSONObject(new String(Base64.decode(arrayOfByte, Base64.DEFAULT)));
                    JSONArray comboIds = localJSONObject.names();
                    // Every package key in the combo file is merged, so downloaded books from any
                    // combo appear here, not just those in the plain library.
                    for (int i = 0; i < comboIds.length(); i++)
                    {
                        JSONArray localJSONArray = localJSONObject.getJSONArray(comboIds.getString(i));
                        if (localJSONArray != null)
                        {
                            int length = localJSONArray.length();
                            if (length > 0)
                            {
                                for (int k = 0; k < length; k++)
                                {
                                    localHashSet.addAll((List) new Gson().fromJson(localJSONArray.getJSONObject(k).getJSONArray("products").toString(),
                                            new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType()));
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                for (HashMap localHashMap : (Set<HashMap>) localHashSet)
                {
                    String productLink = (String)localHashMap.get("product_link");
                    // Entries with a null or empty link are skipped before a file path is derived
                    // from them.
                    if (productLink != null && !productLink.isEmpty() && new File(AppHelper.getBookFilePath(LibraryActivity.this, productLink)).exists())
                    {
                        localHashMap.put("image_url", AppConstants.IMAGE_BASE_URL + (String)localHashMap.get("image_url"));
                        BookInfo localBookInfo = new BookInfo((String)localHashMap.get("product_id"), (String)localHashMap.get("name"), (String)localHashMap.get("image_url"), (String)localHashMap.get("product_type"), (String)localHashMap.get("description"), (String)localHashMap.get("option_name"), (String)localHashMap.get("option_value"), (String)localHashMap.get("url"), productLink, (String)localHashMap.get("default_format_text"), (String)localHashMap.get("date_added"));
                        this.downloadedProducts.add(localBookInfo);
                        publishProgress(new BookInfo[] { localBookInfo });
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return this.downloadedProducts;
        }

        protected void onDownloadedLoaded(List<BookInfo> loaded)
        {
            super.onPostExecute(loaded);
            // With nothing downloaded, the view switches to the "No Downloads Yet" empty state and
            // search is turned off.
            if (loaded.size() <= 0)
            {
                searchEnabled = false;
                viewChangeButton.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(1);
                Drawable drawable = getResources().getDrawable(R.drawable.no_download_ebooks);
                showEmptyState(drawable, "No Downloads Yet", "Download your eBooks by Clicking on it\nTo Read without Internet Connection.", "My Books");
                invalidateOptionsMenu();
            }
        }

        protected void onDownloadedBookLoaded(BookInfo... values)
        {
            super.onProgressUpdate(values);
            downloadedAdapter.addItem(values[0]);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadDownloaded((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onDownloadedLoaded((List)result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The adapter is built in the current view mode and installed before loading, so
            // published books appear one by one.
            if (listViewMode) {
                downloadedAdapter = new BookListAdapter(LibraryActivity.this, R.layout.library_list, "ListView", listener);
            } else {
                downloadedAdapter = new BookListAdapter(LibraryActivity.this, R.layout.library_grid, "GridView", listener);
            }
            bookList.setAdapter(downloadedAdapter);
        }

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            onDownloadedBookLoaded((BookInfo[])values);
        }
    }

    private class ViewModeTask extends AsyncTask
    {
        private String viewMode;
        private int position;

        public ViewModeTask(int position)
        {
            this.position = position;
        }

        /**
         * Saves the chosen mode on the background thread and keeps it for onPostExecute.
         */
        protected Void persistViewMode(String... params)
        {
            this.viewMode = params[0];
            AppHelper.saveViewMode(this.viewMode);
            return null;
        }

        // Applies the chosen view mode to the library tabs other than the current one
        protected void applyToOtherTabs(Void paramVoid)
        {
            super.onPostExecute(paramVoid);
            // Study Packages and Store are not LibraryFragments, so the last two slots are left
            // out. With 5 tabs, count is 3, and with the current position 1 only pages 0 and 2 are
            // switched.
            int count = pagerAdapter.fragments.length;
            if (showStudyPackages) {
                count -= 2;
            }
            int i = 0;
            if (this.viewMode.equals("ListView")) {
                for (; i < count; i++)
                {
                    if (i != this.position)
                    {
                        LibraryFragment localLibraryFragment = (LibraryFragment)pagerAdapter.fragments[i];
                        // Slots are null for pages the pager has destroyed; those are rebuilt
                        // later by getItem.
                        if (localLibraryFragment != null) {
                            localLibraryFragment.showListView();
                        }
                    }
                }
            } else if (this.viewMode.equals("GridView")) {
                for (; i < count; i++)
                {
                    if (i != this.position)
                    {
                        LibraryFragment localLibraryFragment = (LibraryFragment)pagerAdapter.fragments[i];
                        if (localLibraryFragment != null) {
                            localLibraryFragment.showGridView();
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return persistViewMode((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            applyToOtherTabs((Void)result);
        }
    }

    /**
     * Creates pages on demand and caches them in a fixed array, adding and removing them with
     * transactions committed at once. Because every page is made here, the activity passes no
     * saved state to super.onCreate.
     */
    public class LibraryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        private Context context;
        private List<String> titles;
        private androidx.fragment.app.FragmentManager fragmentManager;
        private Fragment[] fragments;

        public LibraryPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager, Context context, List<String> titles)
        {
            super(fragmentManager);
            this.context = context;
            this.titles = titles;
            this.fragmentManager = fragmentManager;
            // Sized once from the titles, so the extra tab names must be in the list before the
            // adapter is built, which LibraryLoader does.
            this.fragments = new Fragment[titles.size()];
        }

        public Fragment addFragment(ViewGroup container, int position)
        {
            Fragment fragment = getItem(position);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // commitNowAllowingStateLoss adds the page at once and does not throw if the state has
            // already been saved. The tag is "fragment:" plus the position.
            transaction.add(container.getId(), fragment, "fragment:" + position);
            transaction.commitNowAllowingStateLoss();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            assert ((position >= 0) && (position < this.fragments.length));
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this.fragments[position]);
            transaction.commitNowAllowingStateLoss();
            // The slot is cleared so that the next instantiateItem for this position creates a new
            // fragment.
            this.fragments[position] = null;
        }

        @Override
        public int getCount()
        {
            return this.titles.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            assert ((position >= 0) && (position < this.fragments.length));
            if (this.fragments[position] == null)
            {
                // With study packages the last position is Store and the one before it Study
                // Packages; every other position is a LibraryFragment for its tab index.
                if (showStudyPackages)
                {
                    if (position == tabCount - 1) {
                        return this.fragments[position] = new StoreFragment();
                    }
                    if (position == tabCount - 2) {
                        return this.fragments[position] = new StudyPackagesFragment();
                    }
                }
                return this.fragments[position] = new LibraryFragment(this.context, productType, comboProductId, position, listener);
            }
            return this.fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return this.titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            return addFragment(container, position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // A page belongs to a view when that view is the fragment's root view.
            return ((Fragment)object).getView() == view;
        }
    }

    /**
     * Loads the catalog through the base task, then builds the screen for the result. The
     * constructor runs on the caller's thread, so it hides the bottom bar and shows the progress
     * bar before the background work starts.
     */
    public class LibraryLoader extends MainFoundationActivity.CatalogLoadTask
    {
        private Context context;

        public LibraryLoader(Context context, boolean sync)
        {
            // The package id and synced state are passed so the base task can load one package's
            // contents for filtered views.
            super(context, sync, LibraryActivity.this.comboProductId, LibraryActivity.this.comboSynced);
            bottomNavigation.setVisibility(View.INVISIBLE);
            progressBar = ((ProgressBar)findViewById(R.id.library_progressBar));
            progressBar.incrementProgressBy(1);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                // Before Lollipop the progress bar is tinted grey through colour filters on both
                // drawables.
                int tint = Color.parseColor("#383838");
                progressBar.getIndeterminateDrawable().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                progressBar.getProgressDrawable().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            }
            this.context = context;
        }

        @Override
        protected void onCatalogLoaded(String result)
        {
            super.onCatalogLoaded(result);
            viewFlipper.setDisplayedChild(0);
            bottomNavigation.setVisibility(View.VISIBLE);
            viewChangeButton.setVisibility(View.VISIBLE);
            searchEnabled = true;
            // The downloaded view skips tabs and loads local books into the single book list.
            if (productType.startsWith("downloaded_"))
            {
                bookList.setVisibility(View.VISIBLE);
                new LoadDownloadedTask().execute(new Void[0]);
            }
            else
            {
                tabNames = AppHelper.getTabNames(context, productType, comboProductId);
                if (tabNames != null && tabNames.size() > 0)
                {
                    if (showStudyPackages)
                    {
                        hasStudyPackageTab = true;
                        // The two extra pages are appended after the library tabs, which puts them
                        // at tabCount - 2 and tabCount - 1.
                        tabNames.add("Study Packages");
                        tabNames.add("Store");
                    }
                    tabCount = tabNames.size();
                    pagerAdapter = new LibraryPagerAdapter(getSupportFragmentManager(), context, tabNames);
                    viewPager = ((ViewPager)findViewById(R.id.view_pager));
                    // Four tabs or fewer keep every page alive. Five or more keep three pages on
                    // each side, so 6 tabs give a limit of 3.
                    int pageLimit = tabNames.size();
                    if (pageLimit > 4) {
                        pageLimit = 3;
                    }
                    viewPager.setOffscreenPageLimit(pageLimit);
                    viewPager.setAdapter(pagerAdapter);
                    tabStrip = ((LibrarySlidingTabStrip)findViewById(R.id.library_tab));
                    if (tabNames.size() >= 2) {
                        tabStrip.setVisibility(View.VISIBLE);
                    }
                    tabStrip.setTabNames(tabNames);
                    tabStrip.setViewPager(viewPager);
                    if (showStudyPackages) {
                        try
                        {
                            // The "New" badge is attached to the Study Packages tab view; any
                            // failure is printed and the tabs stay usable.
                            View studyPackagesTab = tabStrip.getTabsContainer().getChildAt(tabCount - 2);
                            BadgeView localBadgeView = new BadgeView(studyPackagesTab.getContext(), studyPackagesTab);
                            localBadgeView.setText("New");
                            localBadgeView.setTextSize(12.0f);
                            localBadgeView.show();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
                    {
                        @Override
                        public void onPageSelected(int position)
                        {
                            // On library pages the bottom bar shows. A visible promo hides the
                            // view-change button, a promo hidden by an extra page comes back, and
                            // once the timer has made the promo GONE the view-change button
                            // returns. On the two extra pages the bar, button and promo are
                            // hidden.
                            if (showStudyPackages)
                            {
                                if (position != tabCount - 1 && position != tabCount - 2)
                                {
                                    bottomNavigation.setVisibility(View.VISIBLE);
                                    if (promoWidget.getVisibility() == View.VISIBLE) {
                                        viewChangeButton.setVisibility(View.INVISIBLE);
                                    } else if (promoWidget.getVisibility() == View.INVISIBLE) {
                                        promoWidget.setVisibility(View.VISIBLE);
                                    } else if (viewChangeButton.getVisibility() == View.INVISIBLE) {
                                        viewChangeButton.setVisibility(View.VISIBLE);
                                    }
                                }
                                else
                                {
                                    bottomNavigation.setVisibility(View.INVISIBLE);
                                    if (viewChangeButton.getVisibility() == View.VISIBLE) {
                                        viewChangeButton.setVisibility(View.INVISIBLE);
                                    }
                                    if (promoWidget.getVisibility() == View.VISIBLE) {
                                        promoWidget.setVisibility(View.INVISIBLE);
                                    }
                                }
                                // Study Packages forces portrait. Moving to any other page
                                // restores sensor orientation, but only if this page locked it.
                                if (position == tabCount - 2)
                                {
                                    if (AppHelper.isNetworkAvailable(LibraryLoader.this.context)) {
                                        AppHelper.trackScreen(LibraryLoader.this.context, "Subscription_Pack");
                                    }
                                    orientationLocked = true;
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                }
                                else if (orientationLocked)
                                {
                                    orientationLocked = false;
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                }
                            }
                            // A bar left GONE by a downward scroll is made visible again on any
                            // page change.
                            if (bottomNavigation.getVisibility() == View.GONE) {
                                bottomNavigation.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                        @Override
                        public void onPageScrollStateChanged(int state) {}
                    });
                }
                else
                {
                    // No tabs means an empty account for this type. Known types get their own
                    // message and image, and any other type flips to child 2 instead.
                    searchEnabled = false;
                    if (productType.equals("ebook"))
                    {
                        viewChangeButton.setVisibility(View.INVISIBLE);
                        viewFlipper.setDisplayedChild(1);
                        Drawable drawable = getResources().getDrawable(R.drawable.no_download_ebooks);
                        // The ebook empty state has no sub text or button, so both are hidden.
                        noProductSubText.setVisibility(View.INVISIBLE);
                        noProductButton.setVisibility(View.INVISIBLE);
                        showEmptyState(drawable, "No E-books\nin your Account Yet.", "", "");
                    }
                    else if (productType.equals("test_preparation, mock_test"))
                    {
                        viewChangeButton.setVisibility(View.INVISIBLE);
                        viewFlipper.setDisplayedChild(1);
                        Drawable drawable = getResources().getDrawable(R.drawable.no_test_preparations);
                        showEmptyState(drawable, "No Mock Test / Test Preparation\nin your Account Yet.", "Browse your Subject related Mock Test or\nTest Preparation", "Shop Now");
                    }
                    else if (productType.equals("video"))
                    {
                        viewChangeButton.setVisibility(View.INVISIBLE);
                        viewFlipper.setDisplayedChild(1);
                        Drawable drawable = getResources().getDrawable(R.drawable.no_video);
                        showEmptyState(drawable, "No Videos in your Account Yet.", "Click here to browse Videos", "Shop Now");
                    }
                    else if (productType.equals("goUnlimited"))
                    {
                        viewChangeButton.setVisibility(View.INVISIBLE);
                        viewFlipper.setDisplayedChild(1);
                        Drawable drawable = getResources().getDrawable(R.drawable.no_download_ebooks);
                        showEmptyState(drawable, "No Study Packages in your Account Yet.", "Click here to browse Study Packages", "Shop Now");
                    }
                    else
                    {
                        viewChangeButton.setVisibility(View.INVISIBLE);
                        viewFlipper.setDisplayedChild(2);
                    }
                }
            }
            // The menu is refreshed so search and study package items follow the flags set above.
            invalidateOptionsMenu();
            progressBar.setVisibility(View.GONE);
            // Filtered views get no drawer menu and no missing-file check.
            if (!productFiltered)
            {
                drawerMenuAdapter = new DrawerMenuAdapter(this.context, "Preparing Library, Please wait...", drawerLayout, listener);
                List localArrayList = new ArrayList<>();
                List<HashMap<String, String>> menuItems = AppHelper.getDrawerMenuItems();
                if (menuItems != null)
                {
                    for (HashMap<String, String> localHashMap : menuItems)
                    {
                        // Each drawer entry comes from the stored menu items' "text",
                        // "left_drawer_icon" and "product_type" values, grouped under "My
                        // Library".
                        localArrayList.add(drawerMenuAdapter.createItem(localHashMap.get("text"), localHashMap.get("left_drawer_icon"), localHashMap.get("product_type")));
                    }
                    drawerMenuAdapter.addGroup("My Library", localArrayList);
                }
                menuList.setAdapter(drawerMenuAdapter);
                menuList.setOnChildClickListener(drawerMenuAdapter);
                if (productType.equals("ebook")) {
                    // Only the ebook library checks downloaded rows for missing files, running on
                    // the thread pool.
                    new DeletedBooksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onCatalogLoaded((String)result);
        }
    }
}
