/*
 * Configures a device's Wi-Fi over Bluetooth, using the device's Bluetooth address passed in the
 * intent. Confirming the tip dialog calls connectBluetooth, which turns the adapter on, resolves
 * the device and starts a ConnectThread. ConnectThread opens an RFCOMM socket, keeps its streams,
 * posts sendWifiSettings to the UI thread and starts a ReadThread. sendWifiSettings writes the
 * phone's current SSID and then a password, or NONE for an open network, after which
 * waitWifiConnection polls the connectionState field that ReadThread keeps updating from the
 * device's replies. The socket, both streams and connectionState are shared across these threads,
 * and onDestroy unregisters the pairing receiver and closes everything on a background thread.
 */
package com.cybelio.tqccloud.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.receiver.BlueToothPairReceiver;
import com.cybelio.tqccloud.ui.view.ConfirmDialogBuilder;
import com.cybelio.tqccloud.ui.view.LoadingDialog;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 网络设置
 */

public class NetWorkSetActivity extends AppCompatActivity {

    private ImageView backButton;
    private TextView titleView;
    /**
     * Filled from the "blueToothAddress" intent extra; used both to resolve the remote device and
     * to build the pairing receiver.
     */
    private String deviceAddress = "";
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket socket;
    private ConnectThread connectThread;
    private ReadThread readThread;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in ConnectThread.
     */
    private final String serviceUuid = "fa87c0d0-afac-11de-8a39-0800200c9a66";
    private final String otherUuid = "8ce255c0-200a-11e0-ac64-0800200c9a66";
    /**
     * Intent action the pairing receiver is registered for in connectBluetooth.
     */
    private final String pairingAction = "android.bluetooth.device.action.PAIRING_REQUEST";
    private ConfirmDialogBuilder wifiPasswordDialog;
    private EditText passwordInput;
    private String ssid;
    /**
     * Written by ReadThread through parseResponse and read by the polling thread in
     * waitWifiConnection. It starts as DISCONNECT, so a wait ends in failure unless the device
     * reports "connected".
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECT;
    private String wifiMac;
    /**
     * Set to true by ReadThread once a reply parses to CONNECTED; this class never sets it back to
     * false.
     */
    boolean wifiConnected = false;
    private boolean bluetoothReady = false;
    private Timer timeoutTimer = new Timer();
    private ConfirmDialogBuilder tipDialog;
    /**
     * Seconds left in the current wait; waitWifiConnection resets it to 15 on each call.
     */
    private int countdown;
    private LoadingDialog loadingDialog;
    /**
     * Starts true and is cleared when the scan results show the current SSID as an open network.
     */
    private boolean needPassword = true;
    private BlueToothPairReceiver pairReceiver;

    /**
     * One value per exact reply keyword from the device, with OTHER covering any reply text that
     * is not recognised.
     */
    private enum ConnectionState {
        CONNECTED, DISCONNECT, SUCCESS, FAILED, OTHER
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_network);

        loadDeviceAddress();
        initViews();

        // The Bluetooth flow starts only from this dialog's confirm button, which dismisses it and
        // calls connectBluetooth; the cancel button closes the activity. Both buttons are
        // relabelled right after construction.
        tipDialog = new ConfirmDialogBuilder
                (this, CommonUtils.getResString(R.string.gamecenter_device_netset), false,
                        true, CommonUtils.getResString(R.string.gamecenter_device_netsettip), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NetWorkSetActivity.this.finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipDialog.dismissDialog();
                        connectBluetooth();
                    }
                });
        tipDialog.getCancelButton().setText(CommonUtils.getResString(R.string.gamecenter_click_jump));
        tipDialog.getConfirmButton().setText(CommonUtils.getResString(R.string.gamecenter_click_set));
    }

    /**
     * 获取蓝牙的地址，用于确认配置的是哪台设备
     */
    private void loadDeviceAddress() {
        // getStringExtra returns null when the extra is absent, and that null is stored as the
        // address.
        String blueToothAddress = getIntent().getStringExtra("blueToothAddress");
        Logger.d("初始化网络设置界面时的二维码参数 === " + blueToothAddress);
        deviceAddress = blueToothAddress;
    }

    // 解析设备返回的数据：wifi-mac 或连接状态
    private void parseResponse(String response) {
        // Each chunk from a single read is compared as a whole, so "connected" followed by a
        // newline would parse as OTHER. A "wifi-mac:" reply sets only wifiMac and leaves
        // connectionState unchanged.
        if (response != null) {
            if (response.contains("wifi-mac:")) {
                // For example, "wifi-mac:AA:BB" splits into "" and "AA:BB", and the second part
                // becomes wifiMac.
                String[] macArgs = response.split("wifi-mac:");
                if (macArgs.length > 1) {
                    wifiMac = macArgs[1];
                }
            } else if ("connected".equals(response)) {
                connectionState = ConnectionState.CONNECTED;
            } else if ("disconnect".equals(response)) {
                connectionState = ConnectionState.DISCONNECT;
            } else if ("success".equals(response)) {
                connectionState = ConnectionState.SUCCESS;
            } else if ("failed".equals(response)) {
                connectionState = ConnectionState.FAILED;
            } else {
                connectionState = ConnectionState.OTHER;
            }
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.normal_back);
        titleView = findViewById(R.id.gamecenter_title);
        titleView.setText(CommonUtils.getResString(R.string.gamecenter_device_netset));
    }

    // 开启蓝牙并连接设备
    private void connectBluetooth() {
        // The loading dialog is created once and reused by waitWifiConnection.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_bluetooth_tip), true);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // enable() only starts turning the adapter on, so the calling thread sleeps 2 s and
            // checks again. If the adapter is still off, it shows a toast and the activity
            // finishes.
            if (!bluetoothAdapter.isEnabled()) {
                Logger.d("request bluetooth");
                bluetoothAdapter.enable();
                Thread.sleep(2000);
                Logger.d("bluetooth isoepn:" + bluetoothAdapter.isEnabled());
                if (!bluetoothAdapter.isEnabled()) {
                    Logger.d("close");
                    ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_open_bluetooth_fail), true);
                    dismissLoadingDialog();
                    finish();
                    return;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The device is resolved once and cached for any later reconnects.
        if (bluetoothDevice == null) {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            Logger.d("bluetoothDevice == " + bluetoothDevice);
        }
        // The pairing receiver is registered only on the first call, so onDestroy has exactly one
        // registration to undo. A Thread can be started only once, which is why a finished or
        // running ConnectThread is replaced.
        if (connectThread == null) {
            connectThread = new ConnectThread();
            pairReceiver = new BlueToothPairReceiver(deviceAddress);
            registerReceiver(pairReceiver, new IntentFilter(pairingAction));
        } else if (connectThread.getState() != Thread.State.NEW) {
            // A thread runs once: a reconnect gets a new one.
            connectThread = new ConnectThread();
        }
        connectThread.start();
    }

    /**
     * 配置APP当前连接的Wifi的网络信息
     */
    private void sendWifiSettings() {
        // Sending requires a connected socket with its output stream. Otherwise the else branch
        // reconnects, and a successful ConnectThread then calls this method again.
        if (socket != null &&
                socket.isConnected() &&
                outputStream != null) {
            Logger.d("initWifi 初始化网络");

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getSSID returns the name wrapped in quotes, so "\"Home\"" becomes Home and the first
            // message is "ssidxx:Home".
            ssid = wifiManager.getConnectionInfo().getSSID();
            ssid = ssid.replace("\"", "");
            String wifiSSID = "ssidxx:" + ssid;
            Logger.d("发送的 wifiSSID === " + wifiSSID);
            try {
                outputStream.write(wifiSSID.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_device_netset_fail));
                return;
            }
            List<ScanResult> results = wifiManager.getScanResults();
            // A network counts as open only when its capabilities are exactly "[ESS]", meaning no
            // security flags are listed; "[WPA2-PSK-CCMP][ESS]" keeps needPassword true.
            for (ScanResult result : results) {
                String resultSSID = result.SSID;
                String capabilities = result.capabilities;
                if (ssid != null && resultSSID != null &&
                        ssid.equals(resultSSID) && "[ESS]".equals(capabilities)) {
                    needPassword = false;
                }
            }
            if (needPassword) {
                showPasswordDialog();
            } else {
                try {
                    //该Wifi是无密码的
                    outputStream.write(("passwd:" + "NONE").getBytes());
                    waitWifiConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_device_netset_fail));
                }
            }
        } else {
            connectBluetooth();
            ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_bluetooth_reset));
            bluetoothReady = false;
        }

    }

    /**
     * 显示弹框输入Wifi密码
     */
    private void showPasswordDialog() {
        // The cancel button only dismisses the dialog and hides the keyboard. The confirm button
        // sends the trimmed password with a prefix, for example "  abc " becomes "passwd:abc". An
        // empty entry shows a toast and leaves the dialog open.
        wifiPasswordDialog = new ConfirmDialogBuilder(this,
                "WIFI名称:" + ssid,
                false, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiPasswordDialog.dismissDialog();

                CommonUtils.hideKeyboard(NetWorkSetActivity.this);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outputStream != null) {
                    String password = passwordInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(password)) {
                        password = "passwd:" + password;
                        try {
                            outputStream.write(password.getBytes());
                            wifiPasswordDialog.dismissDialog();
                            CommonUtils.hideKeyboard(NetWorkSetActivity.this);
                            waitWifiConnection();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_pw_is_null), true);
                    }
                } else {
                    ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_bluetooth_reset_tip), true);
                }


            }
        });
        TextView nameText = wifiPasswordDialog.getNameText();
        // The confirm listener reads passwordInput when it is clicked, so the field must be set
        // here before any click can happen.
        passwordInput = wifiPasswordDialog.getNameEdit();
        nameText.setText(CommonUtils.getResString(R.string.gamecenter_wifi_pw));
    }

    /**
     * 等待连接wifi结果
     */
    private void waitWifiConnection() {
        // Each pass of the loop decrements, sleeps one second, then checks the state, so the wait
        // lasts about 15 s. Reaching CONNECTED posts the success path, which finishes the
        // activity, and breaks out of the loop.
        countdown = 15;
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }

        Logger.d("startSetWifi tqcProgressDialog isshow:" + loadingDialog.isShowing());
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (countdown > 0) {
                    countdown--;
                    SystemClock.sleep(1000);
                    if (connectionState == ConnectionState.CONNECTED) {
                        CommonUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_device_netset_suc), true);
                                CommonUtils.hideKeyboard(NetWorkSetActivity.this);
                                dismissLoadingDialog();
                                finish();
                            }
                        });
                        break;
                    }
                }
                // Any state but CONNECTED shows the failure toast after the loop and closes the
                // loading dialog.
                if (connectionState != ConnectionState.CONNECTED) {
                    CommonUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_device_netset_fail));
                            CommonUtils.hideKeyboard(NetWorkSetActivity.this);
                            dismissLoadingDialog();
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * 关闭连接线程,io流和蓝牙连接
     */
    private void closeConnections() {
        // The work runs on a new thread, so onDestroy returns before the streams and socket are
        // closed. Interrupting ReadThread does not end a blocked read; closing the socket
        // afterwards makes that read throw, which ends its loop.
        new Thread() {
            @Override
            public void run() {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connectThread != null) {
                    connectThread.interrupt();
                    connectThread = null;
                }
                if (readThread != null) {
                    readThread.interrupt();
                    readThread = null;
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket = null;
                }
            }
        }.start();

    }

    /**
     * 隐藏loading对话框
     */
    private void dismissLoadingDialog() {
        // Checks both null and visibility, so any success or failure path can call this without
        // checking first.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            CommonUtils.hideKeyboard(NetWorkSetActivity.this);
            loadingDialog.dismiss();
        }
    }

    /**
     * Dispatches by view id: the back button finishes the activity and the Wi-Fi row starts
     * sending the settings.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.normal_back:
                finish();
                break;
            case R.id.ll_wifi:
                sendWifiSettings();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pairReceiver is non-null only if connectBluetooth ran, which is the only place it gets
        // registered.
        if (pairReceiver != null) {
            unregisterReceiver(pairReceiver);
        }
        timeoutTimer.cancel();
        closeConnections();
    }

    /**
     * 接收返回数据线程
     */
    class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Reads up to 1024 bytes at a time, copies only the bytes received and decodes them
            // with the default charset before parsing. The loop exits only when a read throws, for
            // example after the socket is closed, and the input stream is then closed in finally.
            byte[] bytes = new byte[1024];
            int length;
            try {
                while (true) {
                    length = inputStream.read(bytes);
                    // A read that returns zero or less is skipped, and the loop reads again.
                    if (length > 0) {
                        byte[] readBytes = new byte[length];
                        for (int i = 0; i < length; i++) {
                            readBytes[i] = bytes[i];
                        }
                        final String resp = new String(readBytes);
                        parseResponse(resp);
                        Logger.d("蓝牙设备返回的数据 == " + resp);

                        if (connectionState == ConnectionState.CONNECTED) {
                            wifiConnected = true;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 创建连接的线程
     */
    class ConnectThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // connect() blocks until the link is up or throws. Any IOException here shows a
                // failure toast, closes the loading dialog and finishes the activity.
                socket = bluetoothDevice.createRfcommSocketToServiceRecord
                        (UUID.fromString(serviceUuid));
                if (!socket.isConnected()) {
                    socket.connect();
                }
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // The streams are kept before sendWifiSettings is posted to the UI thread, so it
                // finds outputStream set.
                CommonUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        sendWifiSettings();
                    }
                });
                // Set only after the streams exist and the UI work has been posted.
                bluetoothReady = true;
                // The reader starts only after inputStream is assigned, which it needs for its
                // first read.
                readThread = new ReadThread();
                readThread.start();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.d("蓝牙初始化异常：" + e.toString());
                CommonUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_device_con_fail), true);
                        dismissLoadingDialog();
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // If request code 5 comes back granted, the Bluetooth flow is retried. A denial or an
            // empty result shows a toast and closes the activity.
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectBluetooth();
                } else {
                    ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_no_bluetooth_per), true);
                    dismissLoadingDialog();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("onPause");
    }

    /**
     * Runs on the Timer's own thread, so the toast, dialog dismissal and finish are posted to the
     * UI thread. It also cancels the timer so no further runs happen.
     */
    private TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            Logger.d("当前线程是 === " + Thread.currentThread().toString());
            CommonUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_bluetooth_overtime));
                    timeoutTimer.cancel();
                    dismissLoadingDialog();
                    finish();
                }
            });

        }
    };
}
