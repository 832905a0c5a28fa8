/*
 * Checks three simple screens. The terms page opened from login loads the agreement page in its
 * WebView and closes on agree. The help page loads the FAQ URL and turns on image loading once the
 * page has finished. The about page shows the version. The Url fields begin with server.base(), so
 * these pages point at the test server.
 */
package com.cybelio.tqccloud;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.cybelio.tqccloud.ui.activity.AboutActivity;
import com.cybelio.tqccloud.ui.activity.HelpActivity;
import com.cybelio.tqccloud.ui.activity.LoginActivity;
import com.cybelio.tqccloud.ui.activity.ServiceActivity;
import com.cybelio.tqccloud.utils.Url;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Terms (ServiceActivity), help (HelpActivity) and about (AboutActivity). */
public class PagesTest extends AppTest {

    @Test
    public void termsOpenFromLoginAndLoadAgreement() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.tqc_service_define);
        Intent intent = waitForStarted(login, ServiceActivity.class);
        ServiceActivity terms = start(ServiceActivity.class, intent);
        // Url.agreement is built from the test server's base address plus the agreement page path.
        assertEquals(server.base() + "html/agreement.html", Url.agreement);
        assertEquals(Url.agreement, shadowOf((WebView) terms.findViewById(R.id.webview_service)).getLastLoadedUrl());
        click(terms, R.id.service_agree);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void helpLoadsFaqWithItsImages() {
        HelpActivity help = start(HelpActivity.class, null);
        assertTrue(Url.FAQ.startsWith(server.base()));
        WebView page = help.findViewById(R.id.webview_help);
        assertEquals(Url.FAQ, shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself to run the
        // client's code that turns on images.
        shadowOf(page).getWebViewClient().onPageFinished(page, Url.FAQ);
        assertTrue(page.getSettings().getLoadsImagesAutomatically());
    }

    @Test
    public void aboutShowsVersion() {
        AboutActivity about = start(AboutActivity.class, null);
        // Expects the version label, a colon and the version name 1.0.0.
        assertEquals(string(R.string.currentVersion) + ":1.0.0",
                ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
    }
}
