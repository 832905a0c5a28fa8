/*
 * Follows the history screens opened from My TQC. The menu popup opens the record screen on its
 * withdrawals page, which lists the one seeded withdrawal with its total and a masked wallet
 * address. Clicking that row opens a detail showing the amount, the received amount and the fee.
 * Selecting the first bottom tab then switches the pager to the monthly earnings list. Row views
 * are built straight from the list adapters with getView, so no layout pass is needed.
 */
package com.cybelio.tqccloud;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cybelio.tqccloud.ui.activity.ExtractDetailActivity;
import com.cybelio.tqccloud.ui.activity.HistoryRecordActivity;
import com.cybelio.tqccloud.ui.activity.MyTQCActivity;
import com.cybelio.tqccloud.utils.CacheValue;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History: the withdrawals tab lists the seeded withdrawal, a row opens its detail; the earnings tab lists months. */
public class HistoryTest extends AppTest {
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void withdrawalsListOpensDetailAndEarningsTabShowsList() throws Exception {
        logIn(PHONE, PASSWORD);
        CacheValue.tQCNum = "0";
        MyTQCActivity myTqc = start(MyTQCActivity.class, null);
        click(myTqc, R.id.gamecenter_menu);
        // The menu is a PopupWindow; its content is taken from the latest popup Robolectric
        // tracked.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(menu.findViewById(R.id.draw_record).performClick());
        HistoryRecordActivity history = start(HistoryRecordActivity.class, waitForStarted(myTqc, HistoryRecordActivity.class));

        ViewPager pager = history.findViewById(R.id.history_viewPager);
        // Opened from the withdrawal record item, the pager starts on page 1, the withdrawals
        // page.
        assertEquals(1, pager.getCurrentItem());
        final ListView withdrawals = history.findViewById(R.id.extract_score_listview);
        // Withdrawals load asynchronously, so the test waits until the adapter exists and holds
        // its single row.
        waitFor(() -> withdrawals.getAdapter() != null && withdrawals.getAdapter().getCount() == 1);
        assertEquals(string(R.string.gamecenter_total_extractscore) + "20", text(history.getWindow().getDecorView(), R.id.total_extractScore));
        View row = withdrawals.getAdapter().getView(0, null, withdrawals);
        assertEquals("2024-04-20 10:30:00", text(row, R.id.list_date));
        // The wallet address is shown masked, keeping only four characters at each end.
        assertEquals(string(R.string.wallet_address) + "0x52****9ee7", text(row, R.id.list_address));
        assertEquals("20", text(row, R.id.list_curextract_score));

        withdrawals.performItemClick(row, 0, 0);
        ExtractDetailActivity detail = start(ExtractDetailActivity.class, waitForStarted(history, ExtractDetailActivity.class));
        View screen = detail.getWindow().getDecorView();
        assertEquals(string(R.string.success_state), text(screen, R.id.extract_state));
        assertEquals("20", text(screen, R.id.tv_extract_num));
        // The detail shows 20 requested, 19 received and a fee of 1, so received equals the amount
        // minus the fee.
        assertEquals("19", text(screen, R.id.tv_realTqcNumber));
        assertEquals("1", text(screen, R.id.tv_transferFee));

        ((BottomBar) history.findViewById(R.id.history_bottomBar)).selectTabAtPosition(0, false);
        assertEquals(0, pager.getCurrentItem());
        ListView earnings = history.findViewById(R.id.earn_score_listview);
        // There are three monthly rows; the total label is the format string with 1 filled in.
        assertEquals(3, earnings.getAdapter().getCount());
        assertEquals(String.format(string(R.string.gamecenter_total_getscore), "1"),
                text(history.getWindow().getDecorView(), R.id.total_earnScore));
        View month = earnings.getAdapter().getView(0, null, earnings);
        // The month label is the month number followed by the month suffix string; the amount
        // keeps all eight decimals.
        assertEquals("1" + string(R.string.gamecenter_month), text(month, R.id.list_curmonth));
        assertEquals("4.18088888", text(month, R.id.list_curget_score));
    }
}
