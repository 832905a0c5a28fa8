package com.cybelio.tqccloud;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.ui.activity.ADActivity;
import com.cybelio.tqccloud.ui.activity.LoginActivity;
import com.cybelio.tqccloud.ui.activity.MainActivity;
import com.cybelio.tqccloud.ui.activity.SplashActivity;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 behind the signature gate: version check and APK update, splash ads, routing by the stored token. */
public class SplashTest extends AppTest {
    @Before
    public void passGate() {
        // The native check refuses here (StartTest); these tests start just behind it.
        CommonUtils.enabled = true;
    }

    @After
    public void closeGate() {
        CommonUtils.enabled = false;
    }

    @Test
    public void newerVersionShowsUpdateDialogThenDownloadsAndInstalls() throws Exception {
        String old = server.setSeed("app.version", "1.0.1");
        try {
            // On Wi-Fi the download starts at once; on other networks the app asks first.
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            SplashActivity splash = start(SplashActivity.class, null);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView title = update.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            assertEquals(string(R.string.gamecenter_find_new_version) + "(v1.0.1)", title.getText().toString());
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Intent[] install = new Intent[1];
            waitFor(() -> (install[0] = shadowOf(splash).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            ProgressBar bar = progress.findViewById(Resources.getSystem().getIdentifier("progress", "id", "android"));
            assertEquals(100, bar.getProgress());
            waitFor(splash::isFinishing);
        } finally {
            server.setSeed("app.version", old);
        }
    }

    @Test
    public void sameVersionLoadsAdImagesThenShowsAdScreen() throws Exception {
        SplashActivity splash = start(SplashActivity.class, null);
        Intent[] started = new Intent[1];
        // Picasso hands finished images over in batches after a delay on its own looper: let the clock run.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (started[0] = shadowOf(splash).getNextStartedActivity()) != null;
        });
        Intent ad = started[0];
        assertEquals(ADActivity.class.getName(), ad.getComponent().getClassName());
        Map<?, ?> images = (Map<?, ?>) ad.getSerializableExtra("imageMap");
        assertEquals(server.base() + "news/index.html", images.get(server.base() + "ad/ad1.png"));
        assertEquals(2, CacheValue.vector.size());
        assertTrue(CacheValue.vector.get(0).getDrawable() != null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutAdsGoesToLoginOrWithStoredTokenToMain() throws Exception {
        String old = server.setSeed("ad.openStatus", "0");
        try {
            SplashActivity splash = start(SplashActivity.class, null);
            waitForStarted(splash, LoginActivity.class);

            CommonUtils.setValueToSP(GameCenterApplication.context, "uqToken", "uqToken", CommonUtils.encoder("stored-token"));
            CommonUtils.setValueToSP(GameCenterApplication.context, "currentPhone", "phone", PHONE);
            splash = start(SplashActivity.class, null);
            waitForStarted(splash, MainActivity.class);
            assertEquals("stored-token", CacheValue.token);
            assertEquals(PHONE, CacheValue.phone);
        } finally {
            server.setSeed("ad.openStatus", old);
        }
    }
}
