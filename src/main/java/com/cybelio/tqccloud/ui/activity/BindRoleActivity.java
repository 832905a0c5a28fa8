/*
 * Shows the role-binding web page in a WebView inside a pull-to-refresh layout, with a JavaScript
 * bridge named TqcInfo, a progress bar and an error panel around it. initView sets up the WebView
 * and its listeners. The WebViewClient switches the progress bar, spinner and error panel as loads
 * start, finish or fail, and it hands links on another host, or on listed prefixes, to external
 * apps. Pull-to-refresh is gated by two listeners that share the scrollEnabled flag: the scroll
 * callbacks clear it for bottom or middle positions and set it at the top, and the touch listener
 * enables refreshing only while it is set and the drag is mostly downward. onRefresh clears the
 * error state and reloads, and pageLoading keeps the progress bar hidden during that reload.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.ui.view.TQCWebView;
import com.cybelio.tqccloud.utils.JavaScripteObject;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.Url;

public class BindRoleActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {


	/**
	 * Static, so every instance of this activity shares one field, and each onCreate overwrites it
	 * with its own view; onDestroy clears it.
	 */
	public static TQCWebView webView;
	private SwipeRefreshLayout refreshLayout;
	private ProgressBar progressBar;
	private LinearLayout errorLayout;

	private int startX;//开始时手指在屏幕上的x坐标
	private int startY;//开始时手指在屏幕上的y坐标
	private int moveX;//移动时手指在屏幕上的x坐标
	private int moveY;//移动时手指在屏幕上的y坐标
	private int deltaX;//移动时手指横坐标与开始时横坐标的偏移量
	private int deltaY;//移动时手指纵坐标与开始时纵坐标的偏移量


	/**
	 * True only from a pull-to-refresh until the next onPageFinished, so onPageStarted skips the
	 * progress bar while the swipe spinner is already showing.
	 */
	private boolean pageLoading = false;

	/**
	 * Shared by the scroll callbacks and the touch listener: while false, ACTION_MOVE leaves
	 * refreshLayout in whatever state the scroll callbacks set.
	 */
	private boolean scrollEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_bind_game);
		initView();
	}

	@Override
	protected void onDestroy() {
		// Lets go of this screen's view, unless a newer screen has set its own.
		if (webView == findViewById(R.id.bindgame_webview_content)) {
			webView = null;
		}
		super.onDestroy();
	}

	private void initView() {

		progressBar = findViewById(R.id.bindgame_probar);
		refreshLayout = findViewById(R.id.bindgame_swipe_ly);
		refreshLayout.setOnRefreshListener(this);
		errorLayout = findViewById(R.id.bindgame_service_network_error);
		// Assigned to the static field, replacing any view stored by an earlier instance; the
		// client, settings and listeners below all go to this instance.
		webView = findViewById(R.id.bindgame_webview_content);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// Overview mode with a wide viewport loads the page zoomed out to fit its width on the
		// screen.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.setWebChromeClient(new WebChromeClient());

		JavaScripteObject javaScriptObject = new JavaScripteObject(this);
		// Page JavaScript reaches javaScriptObject as the global TqcInfo; it is added before
		// loadUrl so the first page load already has the bridge.
		webView.addJavascriptInterface(javaScriptObject, "TqcInfo");
		webView.loadUrl(Url.bindrole);

		// touchListener always returns false, so the WebView still gets every touch and scrolls
		// normally; the listener only watches the gesture.
		webView.setOnTouchListener(touchListener);

		webView.setOnScrollChangeListener(new TQCWebView.OnScrollChangeListener() {

			@Override
			public void onScrollBottom(int l, int t, int oldl, int oldt) {
				// Once the page is off the top, refresh is switched off at once, and clearing
				// scrollEnabled stops the touch listener from switching it back on mid-drag.
				refreshLayout.setEnabled(false);
				scrollEnabled = false;
			}

			@Override
			public void onScrollTop(int l, int t, int oldl, int oldt) {
				// Refresh is not re-enabled here; the next ACTION_MOVE that passes the
				// downward-drag test in touchListener does that.
				scrollEnabled = true;
			}

			@Override
			public void onScrollMiddle(int l, int t, int oldl, int oldt) {
				refreshLayout.setEnabled(false);
				scrollEnabled = false;
			}
		});

	}


	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
			// Stops the swipe spinner and ends the pageLoading window, so later loads such as link
			// navigation show the progress bar again.
			refreshLayout.setRefreshing(false);
			pageLoading = false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!pageLoading) {
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			progressBar.setVisibility(View.GONE);
			// The WebView stays hidden and the error panel shown until onRefresh swaps them back.
			webView.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			refreshLayout.setRefreshing(false);
			Logger.d("wangluochucuo");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			boolean needOverride = false;
			Intent intent = null;
			String requestUrl;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				requestUrl = request.getUrl().toString();
			} else {
				requestUrl = request.toString();
			}

			Logger.d("request webview url:" + requestUrl);
			// URLs on another host than the page's, or with these prefixes, are opened by an
			// external app through ACTION_VIEW instead of loading in the WebView with its bridge.
			if (!Uri.parse(Url.bindrole).getHost().equals(Uri.parse(requestUrl).getHost()) || requestUrl.startsWith("http://k.game-portal.example/") || requestUrl.startsWith("https://k.game-portal.example/") ||
					requestUrl.startsWith("http://item.jd.com/") || requestUrl.startsWith("https://item.jd.com/") ||
					requestUrl.startsWith("https://admin.qidian.qq.com/template/blue/wpa/link.html")) {
				intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(requestUrl));
				startActivity(intent);
				needOverride = true;
			} else {
				// Below API 26 other URLs of the page's host get the default handling. From 26 on,
				// false is returned so the WebView loads them itself.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					return super.shouldOverrideUrlLoading(view, request);
				}
			}
			Logger.d("request needOverride :" + needOverride);
			return needOverride;

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Plain-string entry point used by older WebViews; it repeats the host and prefix test
			// of the request overload, so a change to that list has to be made in both.
			boolean needOverride = false;
			Intent intent = null;
			Logger.d("webview url:" + url);
			if (!Uri.parse(Url.bindrole).getHost().equals(Uri.parse(url).getHost()) || url.startsWith("http://k.game-portal.example/") || url.startsWith("https://k.game-portal.example/") ||
					url.startsWith("http://item.jd.com/") || url.startsWith("https://item.jd.com/") ||
					url.startsWith("https://admin.qidian.qq.com/template/blue/wpa/link.html")) {
				intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				needOverride = true;
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			Logger.d("needOverride :" + needOverride);
			return needOverride;
		}

	};

	/******************************************* 下拉刷新开始 **************************************************/
	@Override
	public void onRefresh() {
		Logger.d("onrefresh");
		webView.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		// Set before reload so the onPageStarted of this reload leaves the progress bar hidden.
		pageLoading = true;
		webView.reload();
	}

	//滑动的时候，设置下拉刷新能否启动
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					//记录手指按下时的横纵坐标
					startX = (int) event.getRawX();
					startY = (int) event.getRawY();
					Logger.d("按下 水平偏移量 startX == " + startX);
					Logger.d("按下 垂直偏移量 startY == " + startY);
					break;

				case MotionEvent.ACTION_MOVE:
					// Skipped while the page is scrolled down, so a downward drag there scrolls
					// the content instead of enabling a refresh.
					if (scrollEnabled) {
						//记录移动中手指的横纵坐标
						moveX = (int) event.getRawX();
						moveY = (int) event.getRawY();
						Logger.d("滑动 水平偏移量 moveX == " + moveX);
						Logger.d("滑动 水平偏移量 moveY == " + moveY);
						Logger.d("滑动 水平偏移量 startX == " + startX);
						Logger.d("滑动 垂直偏移量 startY == " + startY);

						// Offsets are absolute distances from the ACTION_DOWN point. For example,
						// 30 px across and 150 px down gives offsetXY = 120, which enables refresh; 40
						// across and 130 down gives 90, which keeps it off.
						deltaX = moveX - startX;
						deltaX = Math.abs(deltaX);

						deltaY = moveY - startY;
						deltaY = Math.abs(deltaY);
						Logger.d("滑动 水平偏移量 xxxxxxxxxxx == " + deltaX);
						Logger.d("滑动 水平偏移量 yyyyyyyyyyy == " + deltaY);
						int offsetXY = deltaY - deltaX;
						Logger.d("滑动 水平偏移量 iiiiiiiiiiiiiiiiiiiiiiii == " + offsetXY);
						// 纵向位移比横向位移多出 100 以上才允许下拉
						if (offsetXY > 100) {
							refreshLayout.setEnabled(true);
						} else {
							// 不满足条件不下拉
							refreshLayout.setEnabled(false);
						}
					}

					break;
				default:
					break;
			}
			return false;
		}
	};

}
