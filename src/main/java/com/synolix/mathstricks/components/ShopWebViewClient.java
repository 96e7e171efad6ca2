/*
 * WebViewClient that reloads every link the page navigates to through AppHelper.resolveUrl instead
 * of letting the WebView follow it, and toggles the given progress bar between page start and
 * finish.
 */
package com.synolix.mathstricks.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.synolix.mathstricks.utils.AppHelper;

/**
 * Keeps the shop's links inside the WebView (each through AppHelper.resolveUrl) and shows the
 * progress bar while a page loads.
 */
public class ShopWebViewClient extends WebViewClient {
    private final Context context;
    private final ProgressBar progressBar;

    public ShopWebViewClient(Context context, ProgressBar progressBar) {
        this.context = context;
        this.progressBar = progressBar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(AppHelper.resolveUrl(context, url));
        // True tells the WebView not to load the original URL itself; only the resolved one,
        // loaded above, is shown.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
    }
}
