/*
 * Exercises MyTQCActivity: the balance shown after a refresh, the menu that offers either bind or
 * unbind depending on whether the account has a wallet, and withdrawal through
 * TransportTQCActivity and ExtractDetailActivity. The account with devices holds 16.25 TQC and has
 * a wallet; the account without devices holds 0 and has none. The fee is 5 percent of the balance,
 * 16.25 × 0.05 = 0.8125, leaving 16.25 − 0.8125 = 15.4375 to receive. Those strings travel as
 * extras from My TQC into the transport screen and then into the detail screen.
 */
package com.cybelio.tqccloud;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cybelio.tqccloud.ui.activity.BindScoreActivity;
import com.cybelio.tqccloud.ui.activity.ExtractDetailActivity;
import com.cybelio.tqccloud.ui.activity.HistoryRecordActivity;
import com.cybelio.tqccloud.ui.activity.MyTQCActivity;
import com.cybelio.tqccloud.ui.activity.TransportTQCActivity;
import com.cybelio.tqccloud.utils.CacheValue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My TQC: balance, wallet status in the menu, withdrawal with an SMS code, then its detail. */
public class MyTqcTest extends AppTest {
    /**
     * Reads a view's text as a String; the id must belong to a TextView, or the cast fails.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens My TQC as the Me tab does, pulls to refresh the balance and opens the menu once the wallet status is in. */
    private static ActivityController<MyTQCActivity> openMyTqc(final String balance, final int shownItem) throws Exception {
        // With the balance reset to "0", the wait below can only succeed once onRefresh has
        // fetched the real balance, not through a value left over from another test.
        CacheValue.tQCNum = "0"; // as login leaves it before the device list is loaded
        ActivityController<MyTQCActivity> controller = Robolectric.buildActivity(MyTQCActivity.class).setup();
        final MyTQCActivity screen = controller.get();
        // Calls the pull-to-refresh handler directly; the balance arrives asynchronously, so the
        // next line polls for it.
        screen.onRefresh();
        waitFor(() -> balance.equals(text(screen, R.id.tqcscore_float)));
        click(screen, R.id.gamecenter_menu);
        final View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The wallet status arrives apart from the balance, so the expected menu item is awaited
        // before the other one is checked.
        waitFor(() -> menu.findViewById(shownItem).getVisibility() == View.VISIBLE);
        // Picks the item that must be hidden: for unbind_package it checks bind_package, and for
        // anything else it checks unbind_package.
        int hiddenItem = shownItem == R.id.bind_package ? R.id.unbind_package : R.id.bind_package;
        assertEquals(View.GONE, menu.findViewById(hiddenItem).getVisibility());
        return controller;
    }

    @Test
    public void withdrawAllWithSmsCodeThenDetailAndZeroBalance() throws Exception {
        logIn(PHONE, PASSWORD);
        ActivityController<MyTQCActivity> controller = openMyTqc("16.25", R.id.unbind_package);
        MyTQCActivity screen = controller.get();
        // Closes the menu popup that openMyTqc left open before the test clicks the withdrawal
        // link.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        click(screen, R.id.mytqc_extract);
        Intent intent = waitForStarted(screen, TransportTQCActivity.class);
        // Worked values for the 16.25 balance: a fee of 0.8125 at the rate 0.05, and 15.4375 to be
        // received.
        assertEquals("0.8125", intent.getStringExtra("fee"));
        assertEquals("0.05", intent.getStringExtra("feeRage"));
        assertEquals("15.4375", intent.getStringExtra("tqcNumber"));

        TransportTQCActivity transport = start(TransportTQCActivity.class, intent);
        assertEquals("16.25", text(transport, R.id.tv_tqcNum));
        assertEquals("15.4375", text(transport, R.id.tv_actualAmount));
        assertEquals("0.8125", text(transport, R.id.tv_charge));
        // The rate 0.05 is shown as a percentage, 5%.
        assertEquals("5%", text(transport, R.id.tv_serviceCharge));
        assertEquals("0x52908400098527886e0f7030069857d2e4169ee7", text(transport, R.id.tv_wallet_address));
        assertEquals(PHONE, text(transport, R.id.et_phone));
        click(transport, R.id.btn_sendCode);
        waitForToast(string(R.string.gamecenter_sendmsg_suc));
        // After a successful send the button stays disabled, so no second code can be requested at
        // once.
        assertFalse(transport.findViewById(R.id.btn_sendCode).isEnabled());
        // SMS type "6" labels the withdrawal code, which is read from the server's record instead
        // of being hard-coded.
        type(transport, R.id.et_registVerify, server.lastSmsCode(PHONE, "6"));
        click(transport, R.id.btn_commit);
        waitForToast(string(R.string.gamecenter_extract_suc));

        ExtractDetailActivity detail = start(ExtractDetailActivity.class, waitForStarted(transport, ExtractDetailActivity.class));
        // TransportTQCActivity finishes itself once it opens the detail screen.
        assertTrue(transport.isFinishing());
        assertEquals(string(R.string.ing_state), text(detail, R.id.extract_state));
        assertEquals("16.25", text(detail, R.id.tv_extract_num));
        assertEquals("15.4375", text(detail, R.id.tv_realTqcNumber));
        assertEquals("5%", text(detail, R.id.tv_feeRage));

        // Back on My TQC the balance is zero and a second withdrawal is refused.
        controller.pause().resume();
        assertEquals("0", text(screen, R.id.tqcscore_float));
        click(screen, R.id.mytqc_extract);
        // With a zero balance the withdrawal is refused with a toast and no screen opens.
        waitForToast(string(R.string.gamecenter_notqc_canext));
    }

    @Test
    public void accountWithoutWalletOffersBindAndRefusesWithdrawal() throws Exception {
        // The account without devices has its own password, not PASSWORD.
        logIn(PHONE_NO_DEVICE, "Tqc67890");
        MyTQCActivity screen = openMyTqc("0", R.id.bind_package).get();
        click(screen, R.id.mytqc_extract);
        // This account also has a zero balance, yet the missing wallet is the reason reported.
        waitForToast(string(R.string.gamecenter_unbind_wallet_exception));
        // The underlined links open the same screens as the menu.
        click(screen, R.id.mytqc_bindscore);
        waitForStarted(screen, BindScoreActivity.class);
        click(screen, R.id.mytqc_his_record);
        waitForStarted(screen, HistoryRecordActivity.class);
    }
}
