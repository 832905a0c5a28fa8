/*
 * Runs SplashActivity past the native signature gate, which each test opens by setting
 * CommonUtils.enabled and closes again afterwards. The version check is compared against the
 * server's app.version seed; a newer version leads to a download that either installs or fails. At
 * the same version the splash loads its ad images and opens ADActivity, or LoginActivity if the
 * images fail. With ads switched off it routes to LoginActivity, or to MainActivity when a token
 * and phone are stored. Each test restores the seeds it changes in finally.
 */
package com.cybelio.tqccloud;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start behind the signature gate: version check and APK update, splash ads, routing by the stored token. */
public class SplashTest extends AppTest {
    @Before
    public void passGate() {
        // The native check refuses here (StartTest); these tests start just behind it.
        CommonUtils.enabled = true;
    }

    /**
     * Resets the flag after every test, failing or not, so later tests meet the gate again.
     */
    @After
    public void closeGate() {
        CommonUtils.enabled = false;
    }

    /** On Wi-Fi, with version 1.0.1 on the server: the splash shows the update dialog and the user taps update. */
    private static SplashActivity tapUpdate() throws Exception {
        // On Wi-Fi the download starts at once; on other networks the app asks first.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network, so the download starts without the confirm prompt
        // that MeTest sees.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SplashActivity splash = start(SplashActivity.class, null);
        // The version check answers asynchronously, so the test polls for the update dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = update.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // The title is the new-version text followed by the server's version in parentheses.
        assertEquals(string(R.string.gamecenter_find_new_version) + "(v1.0.1)", title.getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the update click: the permission check and, if permitted, the
        // start of the download.
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void newerVersionShowsUpdateDialogThenDownloadsAndInstalls() throws Exception {
        String old = server.setSeed("app.version", "1.0.1");
        try {
            // Without the storage permission the app asks for it, and the download starts once it is granted.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            SplashActivity splash = tapUpdate();
            // The splash asks for storage with request code 4; the result below must carry the
            // same code to be handled.
            assertEquals(4, shadowOf(splash).getLastRequestedPermission().requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            splash.onRequestPermissionsResult(4, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});

            Intent[] install = new Intent[1];
            // Polls the queue of started activities into a one-slot array until something has been
            // started.
            waitFor(() -> (install[0] = shadowOf(splash).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            ProgressBar bar = progress.findViewById(Resources.getSystem().getIdentifier("progress", "id", "android"));
            // The progress bar reads 100 when the installer starts, so the whole file was
            // downloaded first.
            assertEquals(100, bar.getProgress());
            // The splash finishes itself after handing over to the installer.
            waitFor(splash::isFinishing);
        } finally {
            server.setSeed("app.version", old);
        }
    }

    @Test
    public void updateThatIsNotOnTheServerFailsWithoutInstalling() throws Exception {
        String oldVersion = server.setSeed("app.version", "1.0.1");
        // Points the download at a file the server does not have.
        String oldAddress = server.setSeed("app.address", "{base}apk/gone.apk");
        try {
            SplashActivity splash = tapUpdate();
            waitForToast(string(R.string.gamecenter_download_fail));
            assertTrue(splash.isFinishing());
            // A failed download starts nothing.
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            server.setSeed("app.version", oldVersion);
            server.setSeed("app.address", oldAddress);
        }
    }

    @Test
    public void adImagesThatFailGoToLoginOnce() throws Exception {
        // Two image names that the server does not serve, so both loads fail.
        String old = server.setSeed("ad.images", "gone1.png,gone2.png");
        try {
            SplashActivity splash = start(SplashActivity.class, null);
            Intent[] started = new Intent[1];
            // Picasso retries and hands over its failures after delays: let the clock run.
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return (started[0] = shadowOf(splash).getNextStartedActivity()) != null;
            });
            // The first failure routes to LoginActivity.
            assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
            // Both images fail: the second failure starts nothing more.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                assertNull(shadowOf(splash).getNextStartedActivity());
                Thread.sleep(20);
            }
        } finally {
            server.setSeed("ad.images", old);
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
        // The imageMap extra maps each ad image URL to the page it links to.
        assertEquals(server.base() + "news/index.html", images.get(server.base() + "ad/ad1.png"));
        // Both ad images are kept in CacheValue.vector, and the first one already has its
        // drawable.
        assertEquals(2, CacheValue.vector.size());
        assertTrue(CacheValue.vector.get(0).getDrawable() != null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutAdsGoesToLoginOrWithStoredTokenToMain() throws Exception {
        // An openStatus of "0" turns the ads off, so the splash routes straight on.
        String old = server.setSeed("ad.openStatus", "0");
        try {
            SplashActivity splash = start(SplashActivity.class, null);
            waitForStarted(splash, LoginActivity.class);

            // The token is stored encoded with CommonUtils.encoder; the asserts below show the
            // splash decodes it into CacheValue.token.
            CommonUtils.setValueToSP(GameCenterApplication.context, "uqToken", "uqToken", CommonUtils.encoder("stored-token"));
            CommonUtils.setValueToSP(GameCenterApplication.context, "currentPhone", "phone", PHONE);
            // A second start, now with a token and phone stored, goes to MainActivity instead of
            // login.
            splash = start(SplashActivity.class, null);
            waitForStarted(splash, MainActivity.class);
            assertEquals("stored-token", CacheValue.token);
            assertEquals(PHONE, CacheValue.phone);
        } finally {
            server.setSeed("ad.openStatus", old);
        }
    }
}
