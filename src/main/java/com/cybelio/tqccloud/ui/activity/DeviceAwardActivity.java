/*
 * Shows one device's award history. The device comes from the intent, and its name and MAC address
 * are shown. The device id is posted with the cached token, and the JSON array in the reply
 * becomes a list of HistoryAward entries. The tqcNumber values are summed with BigDecimal into the
 * total label, and the list is handed to the adapter. Pull-to-refresh runs the same request again.
 * initData reads views found in initViews and builds the adapter that the success callback uses,
 * so initViews must run before it.
 */
package com.cybelio.tqccloud.ui.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.base.BaseActivity;
import com.cybelio.tqccloud.bean.HistoryAward;
import com.cybelio.tqccloud.bean.TQCDevice;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.ui.adapter.AwardAdapter;
import com.cybelio.tqccloud.ui.adapter.DividerDecoration;
import com.cybelio.tqccloud.ui.view.LoadingDialog;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetOkhttpUtils;
import com.cybelio.tqccloud.utils.ToastUtils;
import com.cybelio.tqccloud.utils.Url;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceAwardActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView totalAwardText;
    private TextView deviceNameText;
    private TextView deviceAddressText;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recordList;
    private TQCDevice device;
    /**
     * Starts empty, and each successful load replaces it with a new parsed list rather than adding
     * to it.
     */
    private List<HistoryAward> historyAwards = new ArrayList<>();
    private AwardAdapter adapter;

    /**
     * Both callbacks stop the pull-to-refresh spinner and dismiss the dialog, so a failed load
     * leaves no spinner running.
     */
    private void loadAwardHistory() {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        Map<String,String> params = new HashMap<>();
        params.put("address", CommonUtils.getImei());
        params.put("token", CacheValue.token);

        Map<String,String> dataParams = new HashMap<>();
        // Only the device's id goes in the body. The token and the getImei value go in the header
        // map.
        dataParams.put("deviceId",device.getPkId());
        JsonObject jsonParams = CommonUtils.getJsonObject(params,dataParams);

        NetOkhttpUtils.connectByPostAsyncTQC(Url.grantdeviceTqc, "STRING", jsonParams, new ApiCallback() {
            @Override
            public void callBackError(int errorCode, String errorMessage) {
                refreshLayout.setRefreshing(false);
                loadingDialog.dismiss();
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_gethistory_fail));
                Logger.d("获取设备发放历史失败  errorCode === "+errorCode+"--- errorMessage === "+errorMessage);
            }

            @Override
            public void callBackSuccess(int state, Object data) {
                refreshLayout.setRefreshing(false);
                loadingDialog.dismiss();
                String result = (String) data;
                // An empty reply leaves the list and the total as they were.
                if(!TextUtils.isEmpty(result)){
                    Logger.d("获取设备发放历史成功,返回结果 == "+result);
                    Gson gson = new Gson();
                    // The TypeToken keeps the generic element type so Gson builds HistoryAward
                    // objects rather than maps.
                    Type type = new com.google.gson.reflect.TypeToken<ArrayList<HistoryAward>>(){}.getType();
                    historyAwards = gson.fromJson(result, type);
                    // Amounts of 1.5 and 2.25 give a total of 3.75. An empty list gives 0.
                    BigDecimal bigDecimal = new BigDecimal(0);
                    for(HistoryAward award : historyAwards){
                        bigDecimal = bigDecimal.add(new BigDecimal(award.getTqcNumber()));
                    }
                    // splitStr formats the summed text before it is shown.
                    String splitStr = CommonUtils.splitStr(bigDecimal.toString());
                    totalAwardText.setText(splitStr);
                    // The adapter gets the new list, since the field now points at a different
                    // object than the one it was built with.
                    adapter.setAwards(historyAwards);
                    Logger.d("获取设备发放历史成功,返回结果 historyAwardList == " + String.valueOf(historyAwards));
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_award);
        findViewById(R.id.normal_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = findViewById(R.id.gamecenter_title);
        title.setText(R.string.history_award);
        totalAwardText = findViewById(R.id.tv_total_award);
        deviceNameText = findViewById(R.id.tv_device_name);
        deviceAddressText = findViewById(R.id.tv_device_address);

        refreshLayout = findViewById(R.id.srl);
        // A pull gesture calls onRefresh, which reloads through loadAwardHistory.
        refreshLayout.setOnRefreshListener(this);

        recordList = findViewById(R.id.rc_record);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recordList.setLayoutManager(layoutManager);
        recordList = findViewById(R.id.rc_record);

        recordList.setItemAnimator(new DefaultItemAnimator());
        recordList.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL));
    }

    @Override
    protected void initData() {
        // If the "device" extra is missing, this is null and the next line throws.
        device = (TQCDevice) getIntent().getSerializableExtra("device");
        deviceNameText.setText(device.getDeviceName());
        deviceAddressText.setText(device.getMacAddress());
        // Built on the empty starting list. The first load then supplies the data through
        // setAwards.
        adapter = new AwardAdapter(this,historyAwards);
        recordList.setAdapter(adapter);
        loadAwardHistory();
    }

    @Override
    public void onRefresh() {
        loadAwardHistory();
    }
}
