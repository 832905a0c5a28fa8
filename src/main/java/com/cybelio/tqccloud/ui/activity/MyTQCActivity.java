/*
 * Screen that shows the point total summed over the user's devices and whether a wallet is bound,
 * and links to withdrawal, binding and history screens. onResume shows the cached total from
 * CacheValue.tQCNum and queries the bind status. A pull-to-refresh loads the device list, sums
 * each device's tqcNumber into that cache, shows it, then queries the bind status again.
 * queryBindStatus sets walletAddress and walletBound, which extractTqc and the unbind entry read,
 * and it toggles which of the popup's bind and unbind entries is visible.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.bean.TQCDevice;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.ui.view.LoadingDialog;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetOkhttpUtils;
import com.cybelio.tqccloud.utils.NetWorkUtil;
import com.cybelio.tqccloud.utils.ToastUtils;
import com.cybelio.tqccloud.utils.Url;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own refresh and click listener, so one onRefresh handles the swipe gesture
 * and one onClick handles the main views and the popup entries.
 */
public class MyTQCActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private TextView titleView;
    private ImageView backButton, menuButton;
    private TextView scoreIntView, scoreFloatView, hisRecordView, bindScoreView, drawRecordView, bindView, unbindView;
    private Button extractButton;
    private PopupWindow popupWindow;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds the packAddress from the last successful bind-status reply and stays null until one
     * arrives; it is passed on to the unbind and withdrawal screens.
     */
    private String walletAddress;
    /**
     * False by default and after a failed query, so extraction is refused until a bind-status
     * reply carries a non-empty address.
     */
    private boolean walletBound;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there searches it.
        setContentView(R.layout.activity_gamecenter_mytqc);
        initViews();
    }

    private void initViews() {
        titleView = findViewById(R.id.gamecenter_title);
        titleView.setText(R.string.gamecenter_mytqc);
        backButton = findViewById(R.id.normal_back);
        backButton.setOnClickListener(this);
        menuButton = findViewById(R.id.gamecenter_menu);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(this);
        extractButton = findViewById(R.id.mytqc_extract);
        extractButton.setOnClickListener(this);

        //下拉刷新控件
        refreshLayout = findViewById(R.id.srl);
        refreshLayout.setOnRefreshListener(this);

        hisRecordView = findViewById(R.id.mytqc_his_record);
        hisRecordView.setOnClickListener(this);
        // Draws the text underlined so it reads as a link.
        hisRecordView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        bindScoreView = findViewById(R.id.mytqc_bindscore);
        bindScoreView.setOnClickListener(this);
        bindScoreView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // Inflated with no parent; its three entries get this activity as their listener, so their
        // clicks arrive in the same onClick switch as the main views.
        View popupView = getLayoutInflater().inflate(R.layout.pupupwindow_mytqc, null);
        unbindView = popupView.findViewById(R.id.unbind_package);
        bindView = popupView.findViewById(R.id.bind_package);
        drawRecordView = popupView.findViewById(R.id.draw_record);

        unbindView.setOnClickListener(this);
        bindView.setOnClickListener(this);
        drawRecordView.setOnClickListener(this);

        //弹出框
        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(popupView);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // Alpha 0, so the background is fully transparent; together with outside-touchable and
        // focusable, a tap outside or the back key closes the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x000000));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        scoreIntView = findViewById(R.id.tqcscore_int);
        // The integer view stays hidden; the whole formatted total goes into scoreFloatView.
        scoreIntView.setVisibility(View.GONE);
        scoreFloatView = findViewById(R.id.tqcscore_float);
    }


    private void showPopup(View view) {
        // Anchors the menu just below the view that was clicked, which is the menu button.
        popupWindow.showAsDropDown(view);
    }

    private void showTqcScore() {
        // Shows only the cached total; it does not fetch, so the figure is whatever the last
        // loadDeviceList stored.
        String tqcNum = CommonUtils.splitStr(CacheValue.tQCNum);
        scoreFloatView.setText(tqcNum);
    }

    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * 提取积分
     */
    private void extractTqc() {
        if (!walletBound) {
            ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_unbind_wallet_exception));
            return;
        }
        // compareTo ignores scale, so a cached "0.00" counts as zero and takes the else branch,
        // while "0.5" goes on; a null or non-numeric cache value makes the constructor throw.
        if (new BigDecimal(CacheValue.tQCNum).compareTo(new BigDecimal(0)) > 0) { //转换后的积分数大于 0 可以转

            final LoadingDialog dialog = new LoadingDialog(this);
            // Not cancelable, so the user cannot back out while the fee request runs; both
            // callbacks dismiss it.
            dialog.setCancelable(false);
            dialog.show();

            Map<String, String> commonMap = new HashMap<>();
            commonMap.put("address", CommonUtils.getImei());
            commonMap.put("token", CacheValue.token);

            Map<String, String> customMap = new HashMap<>();
            // The full cached total is sent as the amount; the server replies with fee, feeRage
            // and its own tqcNumber.
            customMap.put("tqcNumber", CacheValue.tQCNum);

            JsonObject object = CommonUtils.getJsonObject(commonMap, customMap);
            NetOkhttpUtils.connectByPostAsyncTQC(Url.transferFee, "STRING", object, new ApiCallback() {
                @Override
                public void callBackError(int errorCode, String errorMessage) {
                    Logger.d("获取费率信息失败 errorCode == " + errorCode + " --- errorMessage == " + errorMessage);
                    dialog.dismiss();
                    ToastUtils.showToast(errorMessage, true);
                }

                @Override
                public void callBackSuccess(int code, Object resultObj) {
                    dialog.dismiss();
                    String result = (String) resultObj;
                    Logger.d("获取费率信息成功 result == " + result);
                    // Each field is read with get(...).getAsString(), so a reply missing fee,
                    // feeRage or tqcNumber throws here instead of opening the next screen.
                    JsonObject dataObj = new JsonParser().parse(result).getAsJsonObject();
                    String fee = dataObj.get("fee").getAsString();
                    String feeRage = dataObj.get("feeRage").getAsString();
                    String tqcNumber = dataObj.get("tqcNumber").getAsString();

                    // Forwards the server's tqcNumber rather than the cached one, along with the
                    // wallet address from the last bind query.
                    Intent intent = new Intent(MyTQCActivity.this, TransportTQCActivity.class);
                    intent.putExtra("WalletAddress", walletAddress);
                    intent.putExtra("fee", fee);
                    intent.putExtra("feeRage", feeRage);
                    intent.putExtra("tqcNumber", tqcNumber);
                    startActivity(intent);
                }
            });

        } else { //转换数是0 不能转 给提示
            ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_notqc_canext));
        }

    }

    /**
     * 查询包的绑定状态
     */
    private void queryBindStatus() {
        HashMap<String, String> commonMap = new HashMap<>();
        commonMap.put("address", CommonUtils.getImei());
        commonMap.put("token", CacheValue.token);
        // Only the common address and token fields are sent; there is no custom part.
        JsonObject object = CommonUtils.getJsonObject(commonMap, null);

        NetOkhttpUtils.connectByPostAsyncTQC(Url.bingPurseStatus, "STRING", object, new ApiCallback() {
            @Override
            public void callBackError(int errorCode, String errorMessage) {
                Logger.d("查询包绑定状态  errorCode === " + errorCode + "--- errorMessage === " + errorMessage);
                // An error is shown as unbound, but unlike the success path it leaves the saved
                // "hasBindScore" value and CacheValue.hasBindPack unchanged.
                walletBound = false;
                bindView.setVisibility(View.VISIBLE);
                unbindView.setVisibility(View.GONE);
            }

            @Override
            public void callBackSuccess(int code, Object result) {
                String resultStr = (String) result;
                Logger.d("查询包绑定状态 result === " + resultStr);
                JsonObject dataObj = new JsonParser().parse(resultStr).getAsJsonObject();

                walletAddress = dataObj.get("packAddress").getAsString();
                Logger.d("查询包绑定地址 packAddress === " + walletAddress);
                // isEmpty is true for both null and "", so either counts as unbound; the result is
                // saved as the string "true" or "false" under "hasBindScore" in the "account"
                // preferences and copied to CacheValue.hasBindPack.
                if (!TextUtils.isEmpty(walletAddress)) {
                    walletBound = true;
                    CommonUtils.setValueToSP(MyTQCActivity.this, "account", "hasBindScore", "true");
                    CacheValue.hasBindPack = true;
                    bindView.setVisibility(View.GONE);
                    unbindView.setVisibility(View.VISIBLE);
                } else {
                    walletBound = false;
                    CommonUtils.setValueToSP(MyTQCActivity.this, "account", "hasBindScore", "false");
                    CacheValue.hasBindPack = false;
                    bindView.setVisibility(View.VISIBLE);
                    unbindView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void loadDeviceList() {
        // Sets the spinner itself because this can run without a swipe; both callbacks clear it.
        refreshLayout.setRefreshing(true);
        Map<String, String> map = new HashMap<>();
        map.put("address", CommonUtils.getImei());
        map.put("token", CacheValue.token);
        NetWorkUtil.getDeviceList(map, new NetWorkUtil.ResultCallBack() {
            @Override
            public void failed(int errorCode, String errorMessage) {
                refreshLayout.setRefreshing(false);
                // Only the label is reset to "0"; CacheValue.tQCNum keeps its earlier value, and
                // extractTqc still uses that.
                scoreFloatView.setText("0");
                Logger.d("获取设备列表失败 errorCode == " + errorCode + "---- errorMessage == " + errorMessage);
            }

            @Override
            public void success(int code, Object data) {
                refreshLayout.setRefreshing(false);
                List<TQCDevice> list = (List<TQCDevice>) data;
                Logger.d("获取的设备信息 list == " + list);
                // Starts at zero so an empty list stores "0"; for devices with 1.5 and 2.25 the
                // loop gives 3.75, exact in BigDecimal with no binary rounding.
                BigDecimal bigDecimal = new BigDecimal(0);
                for (TQCDevice device : list) {
                    BigDecimal newDecimal = new BigDecimal(device.getTqcNumber());
                    bigDecimal = bigDecimal.add(newDecimal);
                }
                // Stored so later onResume calls and extractTqc use this fresh sum.
                CacheValue.tQCNum = bigDecimal.toString();
                Logger.d("获取的设备信息 CacheValue.tQCNum == " + CacheValue.tQCNum);
                String tqcNum = CommonUtils.splitStr(CacheValue.tQCNum);
                Logger.d("获取的设备信息 tqcNum == " + tqcNum);
                scoreFloatView.setText(tqcNum);
                // The bind status is fetched only after the sum succeeds, which also refreshes
                // walletAddress for the withdrawal path.
                queryBindStatus();
            }
        });
    }

    @Override
    public void onRefresh() {
        // This is the only caller of loadDeviceList; onResume shows only the cached total.
        loadDeviceList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showTqcScore();
        // Runs on every return to the screen, for example after the bind or unbind screens, so the
        // menu entries and walletBound follow any change made there.
        queryBindStatus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.normal_back:
                finish();
                break;
            // The braces scope this intent so the bind case below can declare its own local named
            // intent.
            case R.id.unbind_package: {
                Intent intent = new Intent(this, BindWalletActivity.class);
                // The "mode" extra selects unbinding in the shared BindWalletActivity, which also
                // gets the current address.
                intent.putExtra("mode", "unBindWallet");
                intent.putExtra("WalletAddress", walletAddress);
                dismissPopup();
                startActivity(intent);
            }
            break;
            case R.id.mytqc_extract:
                extractTqc();
                break;
            case R.id.gamecenter_menu:
                showPopup(v);
                break;
            case R.id.mytqc_bindscore:
            // The on-screen link and the popup entry lead to the same bind screen; the popup is
            // dismissed first so it is not left open when the user comes back.
            case R.id.bind_package:
                //绑定地址
                dismissPopup();
                Intent intent = new Intent(this, BindScoreActivity.class);
                // Started for a result under CV.REQCODE_FROM_BINDSCORE_ACTIVITY; on return,
                // onResume queries the bind status again.
                startActivityForResult(intent, CV.REQCODE_FROM_BINDSCORE_ACTIVITY);
                break;
            case R.id.mytqc_his_record:
            // The history link and the popup's draw-record entry both open the same
            // HistoryRecordActivity.
            case R.id.draw_record:
                dismissPopup();
                startActivity(new Intent(this, HistoryRecordActivity.class));
                break;
            default:
                break;
        }
    }
}
