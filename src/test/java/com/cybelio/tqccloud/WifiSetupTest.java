package com.cybelio.tqccloud;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cybelio.tqccloud.ui.activity.CheckNetWorkActivity;
import com.cybelio.tqccloud.ui.activity.NetWorkSetActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi setup over Bluetooth: RFCOMM connect, SSID and password sent, the device answers "connected". */
public class WifiSetupTest extends AppTest {
    private static final String MAC = "A4:C1:38:00:00:03";

    @Before
    public void bluetoothAndWifi() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
    }

    /** From the network check screen to the setup screen; its tip confirmed, it connects and asks for the password. */
    private static NetWorkSetActivity connect() throws Exception {
        CheckNetWorkActivity check = start(CheckNetWorkActivity.class, new Intent().putExtra("blueToothAddress", MAC));
        click(check, R.id.tv_set_network);
        NetWorkSetActivity setup = start(NetWorkSetActivity.class, waitForStarted(check, NetWorkSetActivity.class));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_devices_confirm).performClick());
        // The loading dialog shows until the connect thread has posted sendWifiSettings, which asks for the password.
        waitFor(() -> {
            View password = ShadowDialog.getLatestDialog().findViewById(R.id.et_devices_name);
            return password != null && password.isShown();
        });
        return setup;
    }

    private static String sent(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    private static void confirmPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_devices_name)).setText(password);
        assertTrue(dialog.findViewById(R.id.btn_devices_confirm).performClick());
    }

    @Test
    public void ssidAndPasswordSentAndDeviceConnects() throws Exception {
        NetWorkSetActivity setup = connect();
        BluetoothSocket socket = ReflectionHelpers.getField(setup, "socket");
        assertEquals("ssidxx:Home", sent(socket));
        // SystemClock.sleep does not block under Robolectric, so the answer is read before the wait for it starts.
        shadowOf(socket).getInputStreamFeeder().write("connected".getBytes());
        waitFor(() -> ReflectionHelpers.<Boolean>getField(setup, "wifiConnected"));
        confirmPassword(" secret123 ");
        assertEquals("passwd:secret123", sent(socket));
        waitForToast(string(R.string.gamecenter_device_netset_suc));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void deviceAnsweringFailedShowsFailureAndFreesTheScreen() throws Exception {
        NetWorkSetActivity setup = connect();
        shadowOf(ReflectionHelpers.<BluetoothSocket>getField(setup, "socket")).getInputStreamFeeder().write("failed".getBytes());
        waitFor(() -> "FAILED".equals(ReflectionHelpers.<Object>getField(setup, "connectionState").toString()));
        confirmPassword("secret123");
        waitForToast(string(R.string.gamecenter_device_netset_fail));
        assertFalse(ReflectionHelpers.<Dialog>getField(setup, "loadingDialog").isShowing());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void lostLinkIsConnectedAgainWhenWifiIsTapped() throws Exception {
        NetWorkSetActivity setup = connect();
        ShadowDialog.getLatestDialog().dismiss();
        ReflectionHelpers.<BluetoothSocket>getField(setup, "socket").close();
        click(setup, R.id.ll_wifi);
        // Robolectric hands out the same socket again, now closed, so the new connection fails.
        waitForToast(string(R.string.gamecenter_device_con_fail));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void pairingRequestOfTheDeviceIsConfirmed() throws Exception {
        connect();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:00:01");
        for (BluetoothDevice d : new BluetoothDevice[]{other, device}) {
            RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                    new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(device).getPairingConfirmation());
        assertNull(shadowOf(other).getPairingConfirmation());
    }
}
