/*
 * Shows the service agreement page from Url.agreement in a WebView, with a progress bar visible
 * while a page loads. The needAgree extra chooses the bottom button. With true it reads as
 * read-and-agree, opens RegisterActivity and closes this screen. With false it is a confirm button
 * that only closes this screen. On KitKat and later, image loading is held back and switched on
 * when the page finishes, so text can appear before images.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.utils.Url;

/**
 * 服务协议界面
 *
 */
public class ServiceActivity extends AppCompatActivity  {
    private TextView titleView = null;
    private Button agreeButton = null;
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private ImageView backImage = null;

    /**
     * Shows the progress bar from page start until finish or error. onPageFinished also turns
     * image loading back on, which setupViews may have switched off.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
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
            progressBar.setVisibility(View.INVISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };

    /**
     * JavaScript alerts are confirmed immediately through result.confirm().
     */
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };

    /**
     * Must run after setContentView, because every view is looked up here. The URL is loaded last,
     * so the first load already uses the clients and settings set above.
     */
    private void setupViews(boolean needAgree) {
        titleView = findViewById(R.id.gamecenter_title);
        titleView.setText(R.string.gamecenter_tqc_service_item);

        agreeButton = findViewById(R.id.service_agree);
        if (needAgree) {
            agreeButton.setText(R.string.gamecenter_read_and_agree);
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ServiceActivity.this, RegisterActivity.class));
                    ServiceActivity.this.finish();
                }
            });
        } else {
            agreeButton.setText(R.string.gamecenter_confirm);
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ServiceActivity.this.finish();
                }
            });

        }
        backImage = findViewById(R.id.normal_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServiceActivity.this.finish();
            }
        });

        progressBar = findViewById(R.id.service_loadprogressBar);

        webView = findViewById(R.id.webview_service);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // JavaScript is enabled and may open windows on its own. Wide viewport with overview mode
        // fits the page to the screen width, and zoom is allowed.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);

        // On API 19 and above, images are held back until onPageFinished turns them on; older
        // versions load them straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }

        webView.loadUrl(Url.agreement);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_service);

        // A missing extra defaults to false, the confirm-only mode.
        boolean needAgree = getIntent().getBooleanExtra("needAgree", false);
        setupViews(needAgree);
    }
}
