/*
 * Checks how the TQC tab lists the devices the server returns. It covers row texts, the summed
 * TQC, the device count, sorting through the sort popup with the choice remembered, search, and
 * the views for no devices or a rejected token. openDeviceList is shared with the device action
 * tests: it clears the fragment cache, starts the main screen, and waits until the tab shows a
 * count, the empty view or the error view. rows lays the list out and joins one text per row with
 * |, so an expected order is a single string.
 */
package com.cybelio.tqccloud;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.ui.activity.LoginActivity;
import com.cybelio.tqccloud.ui.activity.MainActivity;
import com.cybelio.tqccloud.ui.fragment.FragmentFactory;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The device list on the TQC tab: load, total, sort (remembered), search, empty and error views. */
public class DeviceListTest extends AppTest {

    /** Opens the main screen on its TQC tab and waits for the list request to answer. */
    static View openDeviceList() throws Exception {
        // Clearing the cache makes the new main screen create fresh fragments, so index 2 below is
        // this screen's tab and not a stale one.
        FragmentFactory.fragmentCache.clear();
        MainActivity main = start(MainActivity.class, null);
        // 200 ms of main looper time lets the fragments attach and send the list request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View page = FragmentFactory.fragmentCache.get(2).getView();
        // Any of three outcomes ends the wait: a non-empty count after a load, the empty view, or
        // the error view.
        waitFor(() -> !((TextView) page.findViewById(R.id.tv_device_count)).getText().toString().isEmpty()
                || page.findViewById(R.id.bindtqc_nodevice).getVisibility() == View.VISIBLE
                || page.findViewById(R.id.bindtqc_nonettip).getVisibility() == View.VISIBLE);
        return page;
    }

    /** The text of one view in each row, in list order. */
    static String rows(View page, int id) {
        RecyclerView list = page.findViewById(R.id.rc_devices);
        list.measure(0, 0);
        // Layout creates the rows; without it findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 1000, 2000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The separator goes only between rows: two rows give a|b, and no rows give the empty
            // string.
            s.append(i == 0 ? "" : "|").append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText());
        }
        return s.toString();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Shows the search results for this text. */
    static void search(View page, String text) {
        ((TextView) page.findViewById(R.id.et_search)).setText(text);
        // The search is applied by clicking the button, after the text is set.
        page.findViewById(R.id.btn_search).performClick();
    }

    /** Opens the sort popup and picks this item. */
    private static void sortBy(View page, int item) {
        page.findViewById(R.id.fl_sort).performClick();
        // The sort menu is a PopupWindow, taken as the latest one Robolectric tracked for the
        // application.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(item).performClick();
        // Drains posted work so the list shows the new order before the caller reads rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listLoadsSortsRemembersAndSearches() throws Exception {
        logIn(PHONE, PASSWORD);
        View page = openDeviceList();
        assertEquals("Living room|Office", rows(page, R.id.tv_device_name));
        assertEquals("A4:C1:38:00:00:01|A4:C1:38:00:00:02", rows(page, R.id.tv_device_address));
        assertEquals("在线|离线", rows(page, R.id.tv_device_state));
        assertEquals("12.5|3.75", rows(page, R.id.tv_device_coin));
        // The total is the sum of both rows: 12.5 + 3.75 = 16.25.
        assertEquals("16.25", text(page, R.id.tv_tqc_sum));
        // The count label is the device_count string directly followed by the number.
        assertEquals(string(R.string.device_count) + 2, text(page, R.id.tv_device_count));

        sortBy(page, R.id.rl_sort_tqc);
        waitForToast(string(R.string.sort_tqc_toast));
        // Sorting by TQC is ascending: Office with 3.75 comes before Living room with 12.5.
        assertEquals("Office|Living room", rows(page, R.id.tv_device_name));

        page = openDeviceList();
        // The choice is saved in shared preferences, so the reopened list applies the TQC order
        // again.
        assertEquals("sortByTQC", CommonUtils.getValueFromSP(GameCenterApplication.context, "sortType", "sortType"));
        assertEquals("Office|Living room", rows(page, R.id.tv_device_name));
        // By date is the server's order, also after the list was sorted by TQC.
        sortBy(page, R.id.rl_sort_date);
        assertEquals("Living room|Office", rows(page, R.id.tv_device_name));

        search(page, "Liv");
        assertEquals("Living room", rows(page, R.id.tv_device_name));
        // The count follows the search result, not the full list.
        assertEquals(string(R.string.device_count) + 1, text(page, R.id.tv_device_count));
    }

    @Test
    public void sortRulesEmptyAndErrorViews() throws Exception {
        logIn(PHONE, PASSWORD);
        View page = openDeviceList();
        // By name is the default: picking it again does not re-sort; by online puts offline devices first.
        sortBy(page, R.id.rl_sort_name);
        waitForToast(string(R.string.sort_name_all_ready_toast));
        sortBy(page, R.id.rl_sort_online);
        // Office is offline, so the online sort lists it before Living room.
        assertEquals("Office|Living room", rows(page, R.id.tv_device_name));
        // A blank search shows the whole list again.
        search(page, "zzz");
        // No match leaves no rows, so rows returns the empty string.
        assertEquals("", rows(page, R.id.tv_device_name));
        search(page, "  ");
        // A search of only spaces counts as blank and restores both devices, still in online
        // order.
        assertEquals("Office|Living room", rows(page, R.id.tv_device_name));

        logIn(PHONE_NO_DEVICE, "Tqc67890");
        page = openDeviceList();
        assertEquals(View.VISIBLE, page.findViewById(R.id.bindtqc_nodevice).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rc_devices).getVisibility());

        // A token the server rejects makes the load fail: the error view shows, the top bar hides
        // and the login screen is started.
        CacheValue.token = "expired";
        page = openDeviceList();
        assertEquals(View.VISIBLE, page.findViewById(R.id.bindtqc_nonettip).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rl_top).getVisibility());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
