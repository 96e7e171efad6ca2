/*
 * Opens a shop page in an in-app WebView with JavaScript on and a ShopWebViewClient that receives
 * the progress bar. The product_type[] extra, when present, is posted as the request body;
 * otherwise the page is loaded plainly.
 */
package com.synolix.mathstricks.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.synolix.mathstricks.R;
import com.synolix.mathstricks.components.ShopWebViewClient;
import com.synolix.mathstricks.utils.AppHelper;

import java.nio.charset.StandardCharsets;

/**
 * Shows a shop page ("web_url") inside the app. With a "product_type[]" form the page is posted,
 * otherwise loaded; back steps through the page history first.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        webView = findViewById(R.id.web_view);
        ProgressBar progressBar = findViewById(R.id.web_progress);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ShopWebViewClient(this, progressBar));

        String url = AppHelper.resolveUrl(this, getIntent().getStringExtra("web_url"));
        String productTypeForm = getIntent().getStringExtra("product_type[]");
        // The extra is sent unchanged as UTF-8 bytes, so it must already be a URL-encoded form
        // body.
        if (productTypeForm != null) {
            webView.postUrl(url, productTypeForm.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when no earlier page remains in the WebView's history.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
