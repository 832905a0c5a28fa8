/*
 * Hosts the game page in a TQCWebView with pull-to-refresh and an offline error layout. createView
 * configures the WebView, exposes a JavaScripteObject to the page as TqcInfo and loads Url.Game.
 * The WebViewClient drives the progress bar, spinner and error layout, and sends off-site and
 * listed links to an outside app. Pull-to-refresh is only allowed while the page is at its top and
 * the finger moves mostly vertically: the scroll listener keeps atTop, and the touch listener
 * enables or disables refreshLayout from the drag. onRefresh hides the error layout and reloads.
 */
package com.cybelio.tqccloud.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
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

public class GameCenterFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private View rootView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Public and static, so it holds the WebView from the latest createView call and can be
     * reached without an instance.
     */
    public static TQCWebView webView;
    /**
     * Set by onRefresh and cleared in onPageFinished; while set, onPageStarted keeps the progress
     * bar hidden so a pull-to-refresh reload shows only the swipe spinner. atTop below is written
     * by the scroll listener and read by the touch listener.
     */
    private boolean loading = false;
    //是否在网页顶部
    private boolean atTop = true;

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends both indicators however the load began, and clearing loading lets the next
            // ordinary navigation show the progress bar again.
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            refreshLayout.setRefreshing(false);
            loading = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!loading) {
                progressBar.setVisibility(View.VISIBLE);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Swaps the WebView for the error layout; onRefresh is the way back, since it shows
            // the WebView again and hides this layout.
            progressBar.setVisibility(View.GONE);
            //webview隐藏
            webView.setVisibility(View.GONE);
            //断网layout增加
            errorLayout.setVisibility(View.VISIBLE);
            //停止刷新
            refreshLayout.setRefreshing(false);
            //网络错误

            Logger.d("wangluochucuo");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A URL on a host other than Url.Game's, or one starting with one of the listed fixed
            // prefixes, is opened in an outside app by ACTION_VIEW, and true is returned so the
            // WebView does not load it. A same-host URL takes the default handling below API 26
            // and otherwise returns false, so the WebView loads it itself.
            String url = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            } else {
                url = request.toString();
            }
            Logger.d("request webview url:" + url);
            boolean needOverride = false;
            if (!Uri.parse(Url.Game).getHost().equals(Uri.parse(url).getHost()) || url.startsWith("http://store.example/") || url.startsWith("https://store.example/") || url.startsWith("http://item.jd.com/") || url.startsWith("https://item.jd.com/") || url.startsWith("https://admin.qidian.qq.com/template/blue/wpa/link.html")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                needOverride = true;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
            Logger.d("request needOverride :" + needOverride);
            return needOverride;
        }


        /**
         * webview拦截url
         * @param view
         * @param url
         * @return
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("webview url:" + url);
            // Routes URLs the same way as the request overload: outside links return true after
            // opening elsewhere, while same-host links take the default handling below API 26 and
            // return false otherwise.
            boolean needOverride = true;
            if (!Uri.parse(Url.Game).getHost().equals(Uri.parse(url).getHost()) || url.startsWith("http://store.example/") || url.startsWith("https://store.example/") || url.startsWith("http://item.jd.com/") || url.startsWith("https://item.jd.com/") || url.startsWith("https://admin.qidian.qq.com/template/blue/wpa/link.html")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                needOverride = true;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                needOverride = false;
            }
            Logger.d("needOverride :" + needOverride);
            return needOverride;


        }
    };

    private int downX = 0;
    private int downY = 0;
    private int moveX = 0;
    private int moveY = 0;
    private int deltaX, deltaY;
    /**
     * Records the press point on ACTION_DOWN and, on each ACTION_MOVE while atTop, enables
     * pull-to-refresh only for a mostly vertical drag. It always returns false so the WebView
     * still gets every event and scrolls.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) motionEvent.getRawX();
                    downY = (int) motionEvent.getRawY();
                    Logger.d("按下 水平偏移量 startX == " + downX);
                    Logger.d("按下 垂直偏移量 startY == " + downY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (atTop) {
                        moveX = (int) motionEvent.getRawX();
                        moveY = (int) motionEvent.getRawY();

                        Logger.d("滑动 水平偏移量 moveX == " + moveX);
                        Logger.d("滑动 水平偏移量 moveY == " + moveY);
                        Logger.d("滑动 水平偏移量 startX == " + downX);
                        Logger.d("滑动 垂直偏移量 startY == " + downY);

                        deltaX = Math.abs(moveX - downX);
                        deltaY = Math.abs(moveY - downY);
                        Logger.d("滑动 水平偏移量 xxxxxxxxxxx == " + deltaX);
                        Logger.d("滑动 水平偏移量 yyyyyyyyyyy == " + deltaY);

                        // Vertical distance minus horizontal distance, in raw pixels from the
                        // press point: dx 20 and dy 150 give 130 and enable refresh, while dx 80
                        // and dy 150 give 70 and disable it.
                        int offsetXY = deltaY - deltaX;
                        Logger.d("滑动 水平偏移量 iiiiiiiiiiiiiiiiiiiiiiii == " + offsetXY);
                        if (offsetXY > 100) {
                            refreshLayout.setEnabled(true);
                        } else {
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

    @Override
    public View createView() {
        rootView = View.inflate(getActivity(), R.layout.fragment_gamecenter, null);
        progressBar = rootView.findViewById(R.id.game_probar);
        refreshLayout = rootView.findViewById(R.id.game_swipe_ly);
        refreshLayout.setOnRefreshListener(this);
        errorLayout = rootView.findViewById(R.id.game_service_network_error);
        //webView
        webView = rootView.findViewById(R.id.game_webview_content);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript must be on for the page to run scripts and call the TqcInfo object added
        // below.
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings.PluginState state = WebSettings.PluginState.ON;
        webView.getSettings().setPluginState(state);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Overview mode with a wide viewport scales a page laid out for a wider viewport down to
        // the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        final JavaScripteObject javascripteObject = new JavaScripteObject(getActivity());
        webView.addJavascriptInterface(javascripteObject, "TqcInfo");
        webView.loadUrl(Url.Game);
        webView.setWebChromeClient(new WebChromeClient());
        //设置下载listener
        webView.setDownloadListener(new GameDownloadListener());
        //监听触摸事件
        webView.setOnTouchListener(touchListener);
        // Only the top edge sets atTop back to true, and it leaves refreshLayout for the touch
        // listener to enable. Middle and bottom positions disable it at once, so a drag inside the
        // page doesn't start a refresh.
        webView.setOnScrollChangeListener(new TQCWebView.OnScrollChangeListener() {
            @Override
            public void onScrollBottom(int l, int t, int oldl, int oldt) {
                refreshLayout.setEnabled(false);
                atTop = false;
            }

            @Override
            public void onScrollTop(int l, int t, int oldl, int oldt) {
                atTop = true;
            }

            @Override
            public void onScrollMiddle(int l, int t, int oldl, int oldt) {
                refreshLayout.setEnabled(false);
                atTop = false;
            }
        });
        return rootView;
    }

    @Override
    public void loadData(ResultCallback callback) {

        // Reports a result straight away; the page content comes from the WebView load started in
        // createView.
        callback.onResult("aaa");
    }


    /**
     * Undoes the error swap made by onReceivedError, and sets loading before the reload so
     * onPageStarted keeps the progress bar hidden.
     */
    @Override public void onRefresh() {
        Logger.d("onrefresh");
        //webview显示
        webView.setVisibility(View.VISIBLE);
        //断网layout消失
        errorLayout.setVisibility(View.GONE);
        loading = true;
        webView.reload();
    }

    /**
     * Hands every download URL to an outside app by ACTION_VIEW instead of downloading in the
     * WebView; the other download details are ignored.
     */
    class GameDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Logger.d("downloadurl:" + url);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        }
    }

}
