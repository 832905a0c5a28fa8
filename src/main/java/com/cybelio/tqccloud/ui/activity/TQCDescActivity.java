/*
 * Shows one device passed in the "device" extra (name, online state and number) and lets the user
 * send a reboot request for it. After a successful reboot call, the current time is saved in
 * shared preferences under "reboot", keyed by the device MAC address. initViews reads that time
 * back, so the reboot card stays disabled for two minutes even if the screen is reopened. The
 * reboot goes through a confirmation dialog, a non-cancelable loading dialog and an async POST
 * carrying the cached token.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.bean.TQCDevice;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.ui.view.ConfirmDialogBuilder;
import com.cybelio.tqccloud.ui.view.LoadingDialog;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetOkhttpUtils;
import com.cybelio.tqccloud.utils.ToastUtils;
import com.cybelio.tqccloud.utils.Url;

import java.util.HashMap;
import java.util.Map;

public class TQCDescActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Null when the intent carries no "device" extra; every shown use checks for that first.
     */
    private TQCDevice device;
    private ConfirmDialogBuilder rebootDialog;
    private CardView rebootCard;
    private TextView rebootText;

    private void loadDevice(){
        Intent intent = getIntent();
        device = (TQCDevice) intent.getSerializableExtra("device");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tqcdesc);
        // The device must be loaded before initViews reads it.
        loadDevice();
        initViews();
    }

    private void initViews() {
        ((TextView)(findViewById(R.id.gamecenter_title))).setText("设备详情");
        TextView tv_name = findViewById(R.id.tv_name);
        TextView tv_state = findViewById(R.id.tv_state);
        TextView tv_tqc = findViewById(R.id.tv_tqc);
        rebootText = findViewById(R.id.tv_reboot);
        rebootCard = findViewById(R.id.cv_reboot);
        rebootCard.setOnClickListener(this);
        String time = null;

        if(device != null){
            tv_name.setText(device.getDeviceName());
            // Online status "1" shows as online in green; any other value shows as offline in red.
            tv_state.setText(device.getOnlineStatus().equals("1")?"在线":"离线");
            tv_state.setTextColor(device.getOnlineStatus().equals("1")?getResources().getColor(android.R.color.holo_green_light):getResources().getColor(android.R.color.holo_red_light));
            tv_tqc.setText(CommonUtils.splitStr(device.getTqcNumber()));
            // The saved reboot time stays null when there is no device or the device was never
            // rebooted from here.
            time = CommonUtils.getValueFromSP(this,"reboot",device.getMacAddress());
        }
        System.out.println("time ===== "+time);
        if(!TextUtils.isEmpty(time)){
            Long longTime = Long.parseLong(time);
            System.out.println("longTime ===== "+longTime);
            long nowTime = System.currentTimeMillis();
            // Example: saved 1,000,000 ms and now 1,090,000 ms gives 90,000 < 120,000, so the card
            // is disabled. The check runs only when the screen is built, so the card comes back
            // only on a later open.
            if(nowTime - longTime < 2*60*1000){
                rebootText.setText("正在重启中");
                rebootCard.setEnabled(false);
                rebootCard.setClickable(false);
            }
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.normal_back:
                finish();
                break;
            case R.id.cv_reboot://重启
                // The first listener only closes the dialog; the second closes it and sends the
                // reboot request.
                rebootDialog = new ConfirmDialogBuilder(this, "重启该设备", false, true,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rebootDialog.dismissDialog();
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rebootDialog.dismissDialog();
                        rebootDevice();
                    }
                });
                break;
            default:
                break;
        }
    }

    private void rebootDevice(){
        if(device != null){
            final LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            Map<String,String> headerParams = new HashMap<>();
            headerParams.put("address", CommonUtils.getImei());
            // The token comes from CacheValue, which the splash screen fills after a saved login.
            headerParams.put("token", CacheValue.token);//用户token信息
            Map<String,String> bodyMap = new HashMap<>();
            bodyMap.put("deviceId", device.getPkId());//对应需要操作设备的ID
            bodyMap.put("bluetoothAddress", device.getMacAddress());//对应需要操作设备的蓝牙MAC
            JsonObject params = CommonUtils.getJsonObject(headerParams,bodyMap);

            NetOkhttpUtils.connectByPostAsyncTQC(Url.reboot, "STRING", params, new ApiCallback() {
                @Override
                public void callBackError(int errorCode, String errorMessage) {
                    loadingDialog.dismiss();
                    Logger.d("rebootDevice callBackError errorCode == "+errorCode+"--errorMessage == "+errorMessage);
                    // On failure the server message is shown and the card stays enabled for
                    // another try.
                    ToastUtils.showToast(errorMessage);
                }

                @Override
                public void callBackSuccess(int type, Object result) {
                    loadingDialog.dismiss();
                    String response = (String) result;
                    Logger.d("rebootDevice result == "+response);
                    String time = String.valueOf(System.currentTimeMillis());
                    Logger.d("rebootDevice time == "+time);
                    // Saved under the same "reboot" file and MAC key that initViews reads, which
                    // keeps the two-minute lock across screen openings.
                    CommonUtils.setValueToSP(getApplicationContext(),"reboot",device.getMacAddress(),time);
                    rebootCard.setEnabled(false);
                    rebootCard.setClickable(false);
                    rebootText.setText("正在重启中");
                }
            });
        }
    }
}
