/*
 * Binds a wallet by scanning its address. BindScoreActivity starts CaptureActivity for a result,
 * the scanned text comes back as that result, and a valid address opens BindWalletActivity, which
 * binds it with an SMS code. Unbinding uses BindWalletActivity in "unBindWallet" mode. SMS type
 * "3" marks binding and "4" marks unbinding.
 */
package com.cybelio.tqccloud;

import android.content.Intent;

import com.cybelio.tqccloud.libs.zxing.activity.CaptureActivity;
import com.cybelio.tqccloud.ui.activity.BindScoreActivity;
import com.cybelio.tqccloud.ui.activity.BindWalletActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet: bind one by scanning its address, unbind it, both with an SMS code. */
public class WalletScanTest extends AppTest {

    /** Presses bind on the wallet screen and hands the scanned text back to it. */
    private static BindScoreActivity scan(String text) {
        BindScoreActivity score = start(BindScoreActivity.class, null);
        click(score, R.id.bind_bindtqc);
        // The bind button starts the scanner for a result, with tiptype 1001.
        ShadowActivity.IntentForResult scan = shadowOf(score).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1001, scan.intent.getIntExtra("tiptype", 0));
        // Delivers the scanner's reply: result code 161 with the text under "qr_scan_result",
        // which the screen reads.
        shadowOf(score).receiveResult(scan.intent, 161, new Intent().putExtra("qr_scan_result", text));
        return score;
    }

    /** Asks for the SMS code of the type, types the code the server sent and commits. */
    private static void sendCodeAndCommit(BindWalletActivity wallet, String phone, String type) throws Exception {
        click(wallet, R.id.btn_sendCode);
        // Waits until the server has recorded a code of this type; the next line reads it again to
        // type it.
        waitFor(() -> server.lastSmsCode(phone, type) != null);
        type(wallet, R.id.et_registVerify, server.lastSmsCode(phone, type));
        click(wallet, R.id.btn_commit);
    }

    @Test
    public void bindScannedWallet() throws Exception {
        logIn(PHONE_NO_DEVICE, "Tqc67890");
        BindScoreActivity score = scan("0x8BA1F109551BD432803012645AC136DDD64DBA72");
        ShadowActivity.IntentForResult next = shadowOf(score).getNextStartedActivityForResult();
        assertEquals(BindWalletActivity.class.getName(), next.intent.getComponent().getClassName());
        // The mixed-case scanned address is passed on in lowercase.
        assertEquals("0x8ba1f109551bd432803012645ac136ddd64dba72", next.intent.getStringExtra("WalletAddress"));

        BindWalletActivity wallet = start(BindWalletActivity.class, next.intent);
        sendCodeAndCommit(wallet, PHONE_NO_DEVICE, "3");
        waitForToast(string(R.string.gamecenter_bind_score_account_suc));
        assertTrue(wallet.isFinishing());
        // Hands BindWalletActivity's result back to the scan screen, which then finishes.
        shadowOf(score).receiveResult(next.intent, 0, null);
        assertTrue(score.isFinishing());
    }

    @Test
    public void badAddressShowsErrorAndOpensNothing() throws Exception {
        BindScoreActivity score = scan("hello");
        waitForToast(string(R.string.bindwalletfaild));
        // Invalid text only shows the error toast and opens no bind screen.
        assertNull(shadowOf(score).getNextStartedActivityForResult());
    }

    @Test
    public void unbindWallet() throws Exception {
        logIn(PHONE, PASSWORD);
        // The "mode" extra switches the same screen to unbinding.
        BindWalletActivity wallet = start(BindWalletActivity.class, new Intent().putExtra("mode", "unBindWallet"));
        sendCodeAndCommit(wallet, PHONE, "4");
        waitForToast(string(R.string.gamecenter_unbind_score_account_suc));
        // A successful unbind sets result code 187 for the caller before the screen finishes.
        assertEquals(187, shadowOf(wallet).getResultCode());
        assertTrue(wallet.isFinishing());
    }
}
