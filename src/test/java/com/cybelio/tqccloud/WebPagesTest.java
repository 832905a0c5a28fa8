package com.cybelio.tqccloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.cybelio.tqccloud.ui.activity.BindRoleActivity;
import com.cybelio.tqccloud.ui.activity.MainActivity;
import com.cybelio.tqccloud.ui.fragment.GameCenterFragment;
import com.cybelio.tqccloud.ui.fragment.NewsFragment;
import com.cybelio.tqccloud.utils.JavaScripteObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News and Game center tabs, the TqcInfo bridge, game downloads, the error view; the Bind role page. */
public class WebPagesTest extends AppTest {
    private static MainActivity startMain() throws Exception {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        // MainActivity attaches its pages 100 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }

    private static String bridgePhone(WebView page) throws Exception {
        JavaScripteObject bridge = (JavaScripteObject) shadowOf(page).getJavascriptInterface("TqcInfo");
        return JsonParser.parseString(server.decryptEnvelope(bridge.getEncrypt())).getAsJsonObject().get("phone").getAsString();
    }

    @Test
    public void newsAndGameTabsLoadPagesWithBridgeAndGameDownloadOpensBrowser() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.tab_recents);
        assertEquals(string(R.string.gamecenter_news), ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(server.base() + "news/index.html", shadowOf(NewsFragment.webView).getLastLoadedUrl());
        assertEquals(PHONE, bridgePhone(NewsFragment.webView));

        click(main, R.id.tab_favorites);
        assertEquals(string(R.string.gamecenter_gamecenter), ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(server.base() + "game/index.html", shadowOf(GameCenterFragment.webView).getLastLoadedUrl());
        assertEquals(PHONE, bridgePhone(GameCenterFragment.webView));
        String game = server.base() + "apk/tqc.apk";
        shadowOf(GameCenterFragment.webView).getDownloadListener()
                .onDownloadStart(game, "Mozilla/5.0", "", "application/vnd.android.package-archive", 10000);
        Intent browser;
        do {
            browser = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(browser.getAction()));
        assertEquals(game, browser.getDataString());
    }

    /** A link as the WebView hands it to its client, which answers true when it opened the browser. */
    private static boolean follow(WebView page, final String url) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void linksToOtherSitesOpenInBrowserAndNotBesideTheBridge() throws Exception {
        MainActivity main = startMain();
        BindRoleActivity bindRole = start(BindRoleActivity.class, null);
        for (WebView page : new WebView[]{NewsFragment.webView, GameCenterFragment.webView, BindRoleActivity.webView}) {
            assertFalse(follow(page, server.base() + "news/index.html"));
            assertTrue(follow(page, "https://other.example/page"));
        }
        for (android.app.Activity screen : new android.app.Activity[]{main, main, bindRole}) {
            Intent browser;
            do {
                browser = shadowOf(screen).getNextStartedActivity();
            } while (!Intent.ACTION_VIEW.equals(browser.getAction()));
            assertEquals("https://other.example/page", browser.getDataString());
        }
    }

    @Test
    public void loadErrorShowsErrorViewAndPullToRefreshReloads() throws Exception {
        MainActivity main = startMain();
        WebView news = NewsFragment.webView;
        shadowOf(news).getWebViewClient().onReceivedError(news, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(news).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.news_service_network_error).getVisibility());
        assertEquals(View.GONE, news.getVisibility());

        for (android.support.v4.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof NewsFragment) {
                ((NewsFragment) page).onRefresh();
            }
        }
        assertEquals(View.GONE, main.findViewById(R.id.news_service_network_error).getVisibility());
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(1, shadowOf(news).getReloadInvocations());
    }

    @Test
    public void bindRolePageLoadsWithBridge() throws Exception {
        logIn(PHONE, PASSWORD);
        start(BindRoleActivity.class, null);
        assertEquals(server.base() + "bindrole/index.html", shadowOf(BindRoleActivity.webView).getLastLoadedUrl());
        assertEquals(PHONE, bridgePhone(BindRoleActivity.webView));
    }
}
