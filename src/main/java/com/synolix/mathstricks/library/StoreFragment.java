package com.synolix.mathstricks.library;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.components.ShopWebViewClient;
import com.synolix.mathstricks.utils.AppHelper;

/**
 * Store tab of the library: the shop's store page in a WebView that keeps every link inside it.
 * Offline, the page is not loaded and the no-internet message is shown instead.
 */
public class StoreFragment extends Fragment {
    /**
     * AppHelper.resolveUrl rewrites the scheme and host before loading, so with SERVER_URL set
     * only the path and query of this value are used.
     */
    private static final String STORE_URL = "https://www.bookhaven.example/index.php?route=account/account/store";

    public StoreFragment() {
    }

    /** The page this tab shows. */
    protected String getPageUrl(Context context) {
        return STORE_URL;
    }

    /**
     * The client is set before loadUrl, so the first page and every link followed after it go
     * through ShopWebViewClient.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment, container, false);
        final Context context = getContext();
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);
        WebView webView = (WebView) view.findViewById(R.id.store_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ShopWebViewClient(context, progressBar));
        if (AppHelper.isNetworkAvailable(context)) {
            webView.loadUrl(AppHelper.resolveUrl(context, getPageUrl(context)));
        } else {
            // Nothing is loaded offline, so the bar is hidden here or it would stay visible.
            progressBar.setVisibility(View.GONE);
            AppHelper.showNoInternet(context);
        }
        return view;
    }
}
