/*
 * Drives per-device actions on the TQC tab's list against the local test server. These are
 * renaming through the edit dialog, unbinding with an SMS code, opening the detail screen and
 * rebooting, rebooting all devices from the Me tab, and reading the award history. Before each
 * test a fresh server starts on the old port and the list is reopened, so page and main point at
 * the current tab view and its activity. The helpers lay out the RecyclerView to get real row
 * views, click and then drain the main looper, and read views of the latest dialog, which every
 * confirm step relies on.
 */
package com.cybelio.tqccloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cybelio.tqccloud.bean.TQCDevice;
import com.cybelio.tqccloud.ui.activity.DeviceAwardActivity;
import com.cybelio.tqccloud.ui.activity.TQCDescActivity;
import com.cybelio.tqccloud.ui.activity.UnBindDeviceActivity;
import com.cybelio.tqccloud.ui.adapter.TqcDeviceAdapter;
import com.cybelio.tqccloud.ui.fragment.FragmentFactory;
import com.cybelio.tqccloud.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import server.ApiServer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rename and unbind a device, device detail and reboot, reboot all, award history. */
public class DeviceActionsTest extends AppTest {
    /**
     * Root view of the TQC tab, replaced by openList before every test.
     */
    private View page;
    /**
     * Activity hosting the cached tab fragment at index 2; starts from list rows, and results sent
     * back, are checked on it.
     */
    private Activity main;

    @Before
    public void openList() throws Exception {
        // A new server on the same port for each test: one test unbinds a device that another renames.
        server.stop();
        // The same port is kept so the base URL seen by the app does not change; only the seeded
        // data is reset.
        server = ApiServer.start(server.port());
        logIn(PHONE, PASSWORD);
        page = DeviceListTest.openDeviceList();
        // Index 2 of the fragment cache is the TQC tab that openDeviceList waited on.
        main = FragmentFactory.fragmentCache.get(2).getActivity();
    }

    /** The row of the device with this id, laid out. */
    private View row(String pkId) {
        RecyclerView list = page.findViewById(R.id.rc_devices);
        // A RecyclerView creates row views only after measure and layout; 1000 by 2000 fits every
        // seeded row, so findViewHolderForAdapterPosition does not return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<TQCDevice> devices = ((TqcDeviceAdapter) list.getAdapter()).getDevices();
        for (int i = 0; i < devices.size(); i++) {
            // Matching by pkId in the adapter's current list keeps the lookup right after a search
            // or sort has reordered the rows.
            if (devices.get(i).getPkId().equals(pkId)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Fails the test rather than returning null when the device is not shown, for example
        // after it was unbound or filtered out.
        throw new AssertionError("no row for " + pkId);
    }

    private static void press(View view) {
        // performClick returns false when no click listener is attached, so the assertion catches
        // an unwired view; idle then runs what the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialogView(int id) {
        // Always reads from the most recently shown dialog, so calls must follow the action that
        // opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void renameDeviceOfSearchResult() throws Exception {
        // The search narrows the list to the offline device, so the rename must update both the
        // filtered row and the stored list.
        DeviceListTest.search(page, "Off");
        press(row("10002").findViewById(R.id.iv_edit_deviceName));
        ((TextView) dialogView(R.id.et_devices_name)).setText("Attic");
        press(dialogView(R.id.btn_devices_confirm));
        waitForToast(string(R.string.updateNameSuccess));
        assertEquals("Attic", ((TextView) row("10002").findViewById(R.id.tv_device_name)).getText().toString());
        // Reopening reloads from the server, showing the new name was stored and that the default
        // name order now puts it first.
        assertEquals("Attic|Living room", DeviceListTest.rows(DeviceListTest.openDeviceList(), R.id.tv_device_name));
    }

    @Test
    public void unbindDeviceOfSearchResultWithSmsCode() throws Exception {
        DeviceListTest.search(page, "Off");
        // A long press on a row opens the unbind confirm dialog.
        assertTrue(row("10002").performLongClick());
        press(dialogView(R.id.btn_devices_confirm));
        // peek leaves the intent in the queue; it is used both to start the unbind screen and to
        // send its result back later.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(UnBindDeviceActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity unbind = start(UnBindDeviceActivity.class, started.intent);
        assertEquals("A4:C1:38:00:00:02", text(unbind, R.id.tv_device_address));
        click(unbind, R.id.btn_sendCode);
        // Sending the code is asynchronous, so the test waits until the server has recorded a code
        // for this phone and kind, then types that same code.
        waitFor(() -> server.lastSmsCode(PHONE, "8") != null);
        type(unbind, R.id.et_registVerify, server.lastSmsCode(PHONE, "8"));
        click(unbind, R.id.btn_commit);
        waitForToast(string(R.string.gamecenter_unbind_suc));
        // The unbind screen finishes with 170 on success; delivering that result back makes the
        // list drop the device, leaving one row.
        assertEquals(170, shadowOf(unbind).getResultCode());
        assertTrue(unbind.isFinishing());
        shadowOf(main).receiveResult(started.intent, 170, null);
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.rc_devices)).getAdapter().getItemCount());
    }

    @Test
    public void deviceDetailReboots() throws Exception {
        // Clicking the info area of a row starts the detail screen with an intent for that device.
        press(row("10001").findViewById(R.id.ll_device_info));
        Intent intent = waitForStarted(main, TQCDescActivity.class);
        Activity detail = start(TQCDescActivity.class, intent);
        assertEquals("12.5", text(detail, R.id.tv_tqc));
        click(detail, R.id.cv_reboot);
        press(dialogView(R.id.btn_devices_confirm));
        // The reboot request answers asynchronously; the status text changes to the rebooting text
        // only once it has succeeded.
        waitFor(() -> "正在重启中".equals(text(detail, R.id.tv_reboot)));
        // The reboot time is kept, so the detail opened again still shows the reboot.
        Activity again = start(TQCDescActivity.class, intent);
        assertEquals("正在重启中", text(again, R.id.tv_reboot));
        // While a stored reboot is shown, the reboot item stays disabled.
        assertFalse(again.findViewById(R.id.cv_reboot).isEnabled());
    }

    @Test
    public void rebootAllFromMeTab() throws Exception {
        // Index 3 of the fragment cache is the Me tab, created along with the main screen.
        View me = FragmentFactory.fragmentCache.get(3).getView();
        TextView state = me.findViewById(R.id.tv_reboot_all_device);
        // The app re-enables the item after SystemClock.sleep(2 min), which Robolectric returns at once: record each text.
        List<String> shown = new ArrayList<>();
        // The watcher records every text set on the state view, in order, because the text may
        // already be back to normal when checked.
        state.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        press(me.findViewById(R.id.tqc_reboot_all_device));
        press(dialogView(R.id.btn_devices_confirm));
        waitFor(() -> shown.contains("正在重启中"));
        // The reboot time is stored in the shared preferences file reboot, keyed by device
        // address; a non-empty entry shows the first device was included.
        assertFalse(CommonUtils.getValueFromSP(main, "reboot", "A4:C1:38:00:00:01").isEmpty());
    }

    @Test
    public void awardHistory() throws Exception {
        // Clicking the coin figure of a row opens that device's award history.
        press(row("10001").findViewById(R.id.tv_device_coin));
        Activity awards = start(DeviceAwardActivity.class, waitForStarted(main, DeviceAwardActivity.class));
        // The total shows two decimals: the device's 12.5 appears as 12.50, and it loads
        // asynchronously.
        waitFor(() -> "12.50".equals(text(awards, R.id.tv_total_award)));
        RecyclerView list = awards.findViewById(R.id.rc_record);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // There are three seeded award records; the list is laid out first so the holder at
        // position 0 exists.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2024-05-01 08:00:00", ((TextView) first.findViewById(R.id.tv_award_date)).getText().toString());
        assertEquals("5.25", ((TextView) first.findViewById(R.id.tv_award_number)).getText().toString());
    }

    @Test
    public void blankNameAndWrongCodeAreRefused() throws Exception {
        press(row("10001").findViewById(R.id.iv_edit_deviceName));
        ((TextView) dialogView(R.id.et_devices_name)).setText("  ");
        press(dialogView(R.id.btn_devices_confirm));
        waitForToast(string(R.string.nameNotice));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The unbind screen is started directly with the first device, without a long press; no
        // code was sent, so 000000 is refused and the screen stays open.
        Intent intent = new Intent(main, UnBindDeviceActivity.class).putExtra("device",
                ((TqcDeviceAdapter) ((RecyclerView) page.findViewById(R.id.rc_devices)).getAdapter()).getDevices().get(0));
        Activity unbind = start(UnBindDeviceActivity.class, intent);
        type(unbind, R.id.et_registVerify, "000000");
        click(unbind, R.id.btn_commit);
        waitForToast(string(R.string.gamecenter_unbind_fail));
        assertFalse(unbind.isFinishing());
    }
}
