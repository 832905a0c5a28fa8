/*
 * Shows the Url.News page in a WebView with pull-to-refresh, and sends off-site and selected links
 * to an external app. createView configures the WebView, its JavaScript bridge and listeners, and
 * loads the page; webViewClient switches the progress bar, error layout and refresh spinner as
 * loads start, finish or fail. Pull-to-refresh is gated twice: the scroll listener sets canRefresh
 * only while the page is at its top, and the touch listener then enables the SwipeRefreshLayout
 * only for clearly vertical drags. onRefresh restores the WebView after an error and reloads, and
 * the loading flag keeps the progress bar hidden during that reload.
 */
package com.cybelio.tqccloud.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.cybelio.tqccloud.callback.ResultCallback;
import com.cybelio.tqccloud.ui.view.TQCWebView;
import com.cybelio.tqccloud.utils.JavaScripteObject;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.Url;

/**
 * 心得的界面
 */
public class NewsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{

    private View rootView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout = null;
    private LinearLayout errorLayout;
    /**
     * True from a pull refresh until onPageFinished, so onPageStarted leaves the progress bar
     * hidden while the refresh spinner is already showing.
     */
    private boolean loading = false;
    /**
     * Set by the scroll listener, true only while the page is at its top; the touch listener
     * checks it before enabling refresh.
     */
    private boolean canRefresh = true;

    /**
     * Static, so the WebView of the most recent createView call can be reached without a fragment
     * reference; each createView replaces it.
     */
    public static TQCWebView webView = null;
    WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
            // Ends both progress indicators and clears loading, however the load was started.
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            refreshLayout.setRefreshing(false);
            loading = false;
		}


		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!loading){
                progressBar.setVisibility(View.VISIBLE);
            }
			super.onPageStarted(view, url, favicon);
		}
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Swaps the WebView for the error layout and stops the spinner; onRefresh reverses
            // this.
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            Logger.d("wangluochucuo");
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A link whose host differs from the Url.News host, or that starts with one of the
            // listed prefixes, is sent to an external app through ACTION_VIEW; returning true
            // keeps the WebView from loading it.
            String url = "";
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
                url = request.getUrl().toString();
            } else {
                url = request.toString();
            }
            Logger.d("request webview url:"+url);
            boolean needOverride = false;
            if (!Uri.parse(Url.News).getHost().equals(Uri.parse(url).getHost()) || url.startsWith("http://k.gamesite.example/")||url.startsWith("https://k.gamesite.example/")||
                    url.startsWith("http://item.jd.com/")||url.startsWith("https://item.jd.com/")||
                    url.startsWith("https://admin.qidian.qq.com/template/blue/wpa/link.html")) {
                //其他站点和指定站点的链接直接调用浏览器打开

                needOverride = true;
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);

            }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                // Below Android O, same-site links get the default handling; on O and later false
                // is returned so the WebView loads them itself.
                return super.shouldOverrideUrlLoading(view, request);
            }
            Logger.d("request needOverride :"+needOverride);
            return needOverride;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // String-based overload, called by platforms before Android N; it applies the same
            // rule as the request-based overload above.
            Logger.d("webview url:"+url);
            boolean needOverride = false;
            if (!Uri.parse(Url.News).getHost().equals(Uri.parse(url).getHost()) || url.startsWith("http://k.gamesite.example/")||url.startsWith("https://k.gamesite.example/")||
                    url.startsWith("http://item.jd.com/")||url.startsWith("https://item.jd.com/")||
                    url.startsWith("https://admin.qidian.qq.com/template/blue/wpa/link.html")) {
                //其他站点和指定站点的链接直接调用浏览器打开

                needOverride = true;
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);

            }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                return super.shouldOverrideUrlLoading(view, url);
            }
            Logger.d("needOverride :"+needOverride);
            return needOverride;
        }
	};

    /**
     * Raw screen coordinates of the gesture start and of the current point, and their absolute
     * differences.
     */
    private int downX, downY;
    private int moveX, moveY;
    private int offsetX, offsetY;

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Returning false leaves the event to the WebView so scrolling still works; the listener
        // only switches whether the refresh layout may take the gesture.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            //竖直滑动明显大于水平滑动时才允许下拉刷新
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //getX()是相对于自身的原点坐标[0,0]
                    //getRawX()是相对于屏幕的原点坐标[0,0],即真正的绝对坐标
                    downX = (int) motionEvent.getRawX();
                    downY = (int) motionEvent.getRawY();
                    Logger.d("按下 水平偏移量 startX == " + downX);
                    Logger.d("按下 垂直偏移量 startY == " + downY);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (canRefresh) {
                        //获取滑动位置
                        moveX = (int) motionEvent.getRawX();
                        moveY = (int) motionEvent.getRawY();
                        Logger.d("滑动 水平偏移量 moveX == " + moveX);
                        Logger.d("滑动 水平偏移量 moveY == " + moveY);
                        Logger.d("滑动 水平偏移量 startX == " + downX);
                        Logger.d("滑动 垂直偏移量 startY == " + downY);
                        //计算偏移量
                        offsetX = Math.abs(moveX - downX);
                        offsetY = Math.abs(moveY - downY);
                        Logger.d("滑动 水平偏移量 xxxxxxxxxxx == " + offsetX);
                        Logger.d("滑动 水平偏移量 yyyyyyyyyyy == " + offsetY);
                        // Refresh is allowed only when vertical travel beats horizontal travel by
                        // more than 100 px. Down at (200,500) and moving to (230,650) gives 150 −
                        // 30 = 120, which enables it; moving to (300,560) gives 60 − 100 = −40,
                        // which disables it.
                        int offsetXY = offsetY - offsetX;
                        Logger.d("滑动 水平偏移量 iiiiiiiiiiiiiiiiiiiiiiii == " + offsetXY);
                        if (offsetXY > 100) {
                            refreshLayout.setEnabled(true);
                        } else {
                            refreshLayout.setEnabled(false);
                        }
                    }
                    break;

            }
            return false;
        }
    };


    @Override
    public View createView() {
        rootView = View.inflate(getActivity(), R.layout.fragment_news, null);
        progressBar = rootView.findViewById(R.id.news_probar);
        /* 刷新控件
         */
        refreshLayout = rootView.findViewById(R.id.news_swipe_ly);
        refreshLayout.setOnRefreshListener(this);
        errorLayout = rootView.findViewById(R.id.news_service_network_error);
        // 获取webView控件
        webView = rootView.findViewById(R.id.bbs_webview_content);
        webView.setWebViewClient(webViewClient);
        // JavaScript must be on for the bridge registered below to be reachable.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 允许JS自动打开窗口
        webView.getSettings().setJavaScriptEnabled(true);// 设置能够JS

        //设置按下事件不拦截
        webView.setOnTouchListener(touchListener);
        //设置打开插件
        webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        //设置不显示垂直滚动条
        webView.setVerticalScrollBarEnabled(false);
        // 设置不显示水平滚动条
        webView.setHorizontalScrollBarEnabled(false);
        /**设置webview内部自适应屏幕大小*/
        WebSettings webSettings = webView.getSettings();
        // Overview mode together with a wide viewport lets the page lay out at its own viewport
        // width and fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // 与js交互
        JavaScripteObject myWebChromeClient = new JavaScripteObject(getActivity());
        // Page scripts can call the methods JavaScripteObject exposes under the name "TqcInfo".
        webView.addJavascriptInterface(myWebChromeClient, "TqcInfo");

        Logger.d("url:" + Url.News);
        webView.loadUrl(Url.News);

        WebChromeClient webChromeClient = new WebChromeClient() {
        };
        webView.setWebChromeClient(webChromeClient);

        //监听WEBVIEW滚动
        webView.setOnScrollChangeListener(new TQCWebView.OnScrollChangeListener() {
            @Override
            public void onScrollBottom(int l, int t, int oldl, int oldt) {
                // Leaving the top disables refresh at once and clears canRefresh, so the touch
                // listener cannot re-enable it in mid-page.
                refreshLayout.setEnabled(false);
                canRefresh = false;
            }

            @Override
            public void onScrollTop(int l, int t, int oldl, int oldt) {
                // At the top only canRefresh is set; the layout is enabled later by the touch
                // listener on a vertical drag.
                canRefresh = true;
            }

            @Override
            public void onScrollMiddle(int l, int t, int oldl, int oldt) {
                refreshLayout.setEnabled(false);
                canRefresh = false;
            }
        });

        return rootView;
    }


    /**
     * 加载数据
     * @param callback
     */
    @Override
    public void loadData(ResultCallback callback) {
        // Completes at once with a fixed string; the page itself is loaded in createView.
        callback.onResult("aaa");
    }

    @Override
    public void onRefresh() {
        Logger.d("onrefresh");
        // Undoes what onReceivedError hid and sets loading so onPageStarted skips the progress bar
        // while the refresh spinner runs.
        webView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        loading = true;
        webView.reload();
    }

}
