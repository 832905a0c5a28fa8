/*
 * Broadcast receiver, created for one device address, that answers a pairing request from that
 * device by confirming it and, when the confirmation succeeds, stops the broadcast from reaching
 * other receivers.
 */
package com.cybelio.tqccloud.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybelio.tqccloud.utils.Logger;

/**
 * 联网设置时自动确认与设备的蓝牙配对请求
 */
public class BlueToothPairReceiver extends BroadcastReceiver {

    private String deviceAddress;

    public BlueToothPairReceiver(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The address match ignores case, and broadcasts with no device or for any other device
        // are left untouched.
        if (device == null || !device.getAddress().equalsIgnoreCase(deviceAddress)) {
            return;
        }
        try {
            // 确认成功后拦截广播，不再弹出系统配对框；失败时留给系统配对框
            if (device.setPairingConfirmation(true)) {
                abortBroadcast();
            }
        } catch (SecurityException e) {
            Logger.d("蓝牙配对确认失败：" + e.toString());
        }
    }
}
