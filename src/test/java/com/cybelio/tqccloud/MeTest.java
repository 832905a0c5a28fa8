/*
 * Drives the Me tab of MainActivity against the test server from AppTest. Checking for an update
 * at the same version ends in a toast. A newer seeded version goes through the storage permission
 * request and a confirm dialog off Wi-Fi, and ends in an install intent. Logging out returns to
 * LoginActivity with the stored token emptied. The update test changes the server's app.version
 * seed and puts the old value back in finally, so later tests see the default.
 */
package com.cybelio.tqccloud;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.ui.activity.LoginActivity;
import com.cybelio.tqccloud.ui.activity.MainActivity;
import com.cybelio.tqccloud.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab: check for update and download, log out. */
public class MeTest extends AppTest {
    /**
     * Every test starts here, so each begins logged in on the Me tab of a freshly started
     * MainActivity.
     */
    private static MainActivity openMeTab() throws Exception {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        // MainActivity attaches its pages 100 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(main, R.id.tab_me);
        return main;
    }

    @Test
    public void checkForUpdateWithSameVersionSaysUpToDate() throws Exception {
        MainActivity main = openMeTab();
        click(main, R.id.tv_checkUpdate);
        // By default the app version and the server seed match, so the check ends in the
        // up-to-date toast instead of a dialog.
        waitForToast(string(R.string.updateNotice));
    }

    @Test
    public void newerVersionOffMobileDataAsksThenDownloadsAndInstalls() throws Exception {
        // setSeed returns the previous value, which is kept to restore the seed in finally even
        // when an assertion fails.
        String old = server.setSeed("app.version", "1.0.1");
        try {
            MainActivity main = openMeTab();
            click(main, R.id.tv_checkUpdate);
            // The version check answers asynchronously, so the test polls until the update
            // AlertDialog is the latest dialog.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            // Without the storage permission the app asks for it and goes on once it is granted.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted by the click, so the permission request is recorded before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Robolectric does not call back by itself, so the grant is handed to the activity
            // with the same request code and permissions it asked with.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // Not on Wi-Fi: the app asks before it downloads.
            shadowOf(Looper.getMainLooper()).idle();
            // No Wi-Fi network is set in this test, unlike SplashTest, so the latest dialog is the
            // prompt for downloading over another network.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(string(R.string.gamecenter_update_confirm),
                    ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] install = new Intent[1];
            // Each poll takes the next started activity into a one-slot array, because a lambda
            // cannot assign a local variable, and stops at the ACTION_VIEW intent.
            waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The download's progress dialog is still the latest dialog when the installer starts.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        } finally {
            server.setSeed("app.version", old);
        }
    }

    @Test
    public void logOutAfterConfirmGoesToLoginAndClearsToken() throws Exception {
        MainActivity main = openMeTab();
        click(main, R.id.tqc_action_logout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The logout confirmation is a custom dialog, so its message and button are found by the
        // app's own ids, not by AlertDialog ones.
        assertEquals(string(R.string.gamecenter_confirm_quit_acc), ((TextView) confirm.findViewById(R.id.tv_devices_title)).getText().toString());
        confirm.findViewById(R.id.btn_devices_confirm).performClick();
        waitForStarted(main, LoginActivity.class);
        // After logout the token key in the "uqToken" preferences holds the empty string.
        assertEquals("", CommonUtils.getValueFromSP(GameCenterApplication.context, "uqToken", "uqToken"));
        assertTrue(main.isFinishing());
    }
}
