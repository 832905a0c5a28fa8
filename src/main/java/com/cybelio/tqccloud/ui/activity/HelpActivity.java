/*
 * Shows the help/FAQ page in a WebView beneath a title bar with a back button that finishes the
 * activity. pageClient shows the progress bar when a page starts and hides it when the page
 * finishes or fails. On API 19 and up, initViews turns image loading off, and onPageFinished turns
 * it back on, so pictures load after the page is done. chromeClient confirms JavaScript alerts at
 * once and ignores progress updates.
 */
package com.cybelio.tqccloud.ui.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.utils.Url;

public class HelpActivity extends AppCompatActivity {

    private TextView titleView = null;
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private ImageView backButton = null;

    /**
     * Toggles the progress bar at page boundaries and restores image loading when a page finishes.
     */
    WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
            // Pairs with the KITKAT-only switch-off in initViews; on older versions this just sets
            // the value again.
            view.getSettings().setLoadsImagesAutomatically(true);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the bar on failure too; otherwise it would stay visible, since onPageFinished
            // is not relied on here.
            progressBar.setVisibility(View.INVISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };

    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirms the alert's JsResult straight away, and this code shows no dialog, so page
            // scripts waiting on the alert carry on.
            result.confirm();
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };

    private void initViews() {
        titleView = findViewById(R.id.gamecenter_title);
        titleView.setText(R.string.gamecenter_help);

        backButton = findViewById(R.id.normal_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.help_loadprogressBar);
        webView = findViewById(R.id.webview_help);
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Together with setUseWideViewPort, this fits wide pages to the screen width, and zoom
        // support lets the user enlarge them.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);

        // From API 19 on, images load once the page has finished. Older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }

        // Loaded last, so the first page already uses both clients and all settings above.
        webView.loadUrl(Url.FAQ);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_help);

        initViews();
    }
}
