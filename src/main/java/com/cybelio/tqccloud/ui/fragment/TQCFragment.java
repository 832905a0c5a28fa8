/*
 * Shows the signed-in user's bound devices in a pull-to-refresh list, with a total of their tqc
 * numbers, a name search and four sort modes. createView builds the views and the sort popup, and
 * the popup setup reads the saved sort mode. loadData then attaches an adapter over sortedDevices.
 * Each onResume and each pull-down calls loadDeviceList, whose success callback stores the list,
 * sorts it, fills the adapter and updates the totals, so the adapter must exist before a result
 * arrives. Search and sort changes go through refreshList. Item taps open rename, network-check,
 * award or detail screens, and a long press starts unbinding, whose result removes the device
 * locally.
 */
package com.cybelio.tqccloud.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.bean.TQCDevice;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.callback.ResultCallback;
import com.cybelio.tqccloud.ui.activity.CheckNetWorkActivity;
import com.cybelio.tqccloud.ui.activity.DeviceAwardActivity;
import com.cybelio.tqccloud.ui.activity.TQCDescActivity;
import com.cybelio.tqccloud.ui.activity.UnBindDeviceActivity;
import com.cybelio.tqccloud.ui.adapter.TqcDeviceAdapter;
import com.cybelio.tqccloud.ui.view.ConfirmDialogBuilder;
import com.cybelio.tqccloud.ui.view.LoadingDialog;
import com.cybelio.tqccloud.utils.AnimationUtil;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetOkhttpUtils;
import com.cybelio.tqccloud.utils.NetWorkUtil;
import com.cybelio.tqccloud.utils.ToastUtils;
import com.cybelio.tqccloud.utils.Url;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TQCFragment extends BaseFragment {
    /**
     * Set only when the user confirms the unbind dialog, so onActivityResult can find that device
     * by pkId after UnBindDeviceActivity returns.
     */
    private TQCDevice selectedDevice;
    /**
     * The full list from the last successful fetch, kept in server order; it stays null until the
     * first fetch succeeds.
     */
    private List<TQCDevice> devices;
    /**
     * The devices whose name matched the last search; refreshList reads it only while isSearching
     * is true.
     */
    private List<TQCDevice> searchResults;
    /**
     * The list handed to the adapter in loadData and replaced on every successful fetch;
     * onActivityResult removes unbound devices from this list, not from the list refreshList last
     * gave the adapter.
     */
    private List<TQCDevice> sortedDevices=new ArrayList<>();
    private TqcDeviceAdapter deviceAdapter;
    private TextView totalText, deviceCountText, noNetText;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private Button searchButton;
    private EditText searchInput;
    private FrameLayout searchContainer;
    private LinearLayout searchLayout, noDeviceLayout;
    private RelativeLayout topLayout;
    private PopupWindow sortPopup;
    private FrameLayout sortContainer;
    private RelativeLayout sortNameItem, sortDateItem, sortOnlineItem, sortTqcItem;
    private ImageView sortNameCheck, sortDateCheck, sortOnlineCheck, sortTqcCheck;
    private boolean isSearching = false;// 是否正在搜索中
    private LayoutAnimationController layoutAnimation;
    /**
     * These dialogs are held in fields so that their button lambdas, which are created before the
     * builder returns, can reach the dialog to dismiss it or read its text field.
     */
    private ConfirmDialogBuilder renameDialog, unbindDialog, bindDialog;

    //定义排序参数的枚举类型
    enum SortMode {
        BYNAME,// 按设备名称排序.
        BYDATE,// 按日期排序.
        BYONLINE, // 按设备在线状态排排序
        BYTQC; // 按设备泰豆数排序
    }

    /**
     * This stays null until loadSortType runs from initSortPopup; the switch statements in
     * refreshList and loadDeviceList need it to be set first.
     */
    private SortMode sortMode;// 默认是按名称排序.

    @Override
    public View createView() {
        View view = View.inflate(getContext(), R.layout.fragment_tqc, null);

        // 初始化控件.
        totalText = view.findViewById(R.id.tv_tqc_sum);
        deviceCountText = view.findViewById(R.id.tv_device_count);
        noDeviceLayout = view.findViewById(R.id.bindtqc_nodevice);
        noNetText = view.findViewById(R.id.bindtqc_nonettip);
        Button bindTQCButton = view.findViewById(R.id.btn_bind_tqc);
        refreshLayout = view.findViewById(R.id.sl_devices);
        searchContainer = view.findViewById(R.id.fl_search);
        topLayout = view.findViewById(R.id.rl_top);
        searchLayout = view.findViewById(R.id.ll_search);
        searchInput = view.findViewById(R.id.et_search);
        searchButton = view.findViewById(R.id.btn_search);
        // The fragment itself is the click listener, and onClick tells the buttons, the search and
        // sort containers, and the popup rows apart by view id.
        searchButton.setOnClickListener(this);
        searchContainer.setOnClickListener(this);
        sortContainer = view.findViewById(R.id.fl_sort);
        sortContainer.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(refreshListener);
        bindTQCButton.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.rc_devices);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        //设置适配器动画
        layoutAnimation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_from_bottom);
        // refreshList and loadDeviceList replay this bottom-up entry animation through
        // scheduleLayoutAnimation each time the list contents change.
        recyclerView.setLayoutAnimation(layoutAnimation);

        // Pull-to-refresh is enabled only while the list cannot scroll further up
        // (canScrollVertically(-1) is false), so a downward drag in mid-list scrolls the list
        // instead of starting a reload.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!recyclerView.canScrollVertically(-1)) {
                    //已滚动到顶部,启用下拉刷新
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });
        // This placeholder shows until the first successful fetch writes the formatted sum.
        totalText.setText("0.00");

        // initSortPopup also loads the saved sort mode and sets the checkmark, so sortMode is
        // known before the first fetch result is sorted.
        initSortPopup();
        return view;
    }

    @Override
    public void loadData(ResultCallback callBack) {
        // sortedDevices is still the empty list here, so the list starts blank until
        // loadDeviceList fills it.
        deviceAdapter = new TqcDeviceAdapter(getContext(), sortedDevices);
        deviceAdapter.setOnItemClickListener(itemListener);
        recyclerView.setAdapter(deviceAdapter);
        callBack.onResult("aaa");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that carries the same code used in showUnbindDialog removes anything; a
        // cancelled or failed unbind leaves the list as it was.
        if (requestCode == CV.unBindDevice && resultCode == CV.unBindDevice) {
            for (TQCDevice item : sortedDevices) {
                if (item.getPkId().equals(selectedDevice.getPkId())) {
                    // 移除已经解绑的设备
                    sortedDevices.remove(item);
                    // The break ends the for-each loop right after the removal; a further
                    // iteration over the changed ArrayList would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
            deviceAdapter.setDevices(sortedDevices);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置监听事件
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_bind_tqc:
                startBinding();
                break;
            case R.id.btn_search:
                // The query is trimmed, so a query of only spaces counts as empty, leaves search
                // mode and shows the full list again in the current sort.
                String text = searchInput.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    //刷新到原始列表
                    isSearching = false;
                    refreshList();
                } else {
                    //开始进行搜索
                    search(text);
                }
                break;
            case R.id.fl_search:
                // The bar is hidden with INVISIBLE rather than GONE, so it keeps its measured
                // width for the slide. For example, with a width of 600 px it slides in from -600
                // to 0 while fading from 0 to 1, both over 300 ms.
                if (searchLayout.getVisibility() == View.INVISIBLE) {
                    Logger.d("ll_search width == " + searchLayout.getWidth());
                    searchLayout.setVisibility(View.VISIBLE);
                    Animation translateAnimation = AnimationUtil.getTranslateAnimation(-searchLayout.getWidth(), 0, 0, 0, 300L);
                    Animation alphaAnimation = AnimationUtil.getAlphaAnimation(0, 1, 300L);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(translateAnimation);
                    animationSet.addAnimation(alphaAnimation);
                    searchLayout.startAnimation(animationSet);
                } else {
                    //隐藏搜索栏,带动画.
                    searchLayout.setVisibility(View.INVISIBLE);
                    // Hiding mirrors showing: the bar slides from 0 to minus its width and fades
                    // from 1 to 0 over the same 300 ms.
                    Animation translateAnimation = AnimationUtil.getTranslateAnimation(0, -searchLayout.getWidth(), 0, 0, 300L);
                    Animation alphaAnimation = AnimationUtil.getAlphaAnimation(1, 0, 300L);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(translateAnimation);
                    animationSet.addAnimation(alphaAnimation);
                    searchLayout.startAnimation(animationSet);
                }
                break;
            case R.id.fl_sort:
                // The popup opens below the sort button and closes on an outside tap or on Back,
                // as set up in initSortPopup.
                sortPopup.showAsDropDown(v);
                break;
            // All four sort rows follow the same pattern. Each one closes the popup. Picking the
            // mode already in use only shows a toast. Any other choice stores the mode and calls
            // refreshList, which re-sorts the visible list, moves the checkmark and saves the
            // choice.
            case R.id.rl_sort_name:
                sortPopup.dismiss();
                if (sortMode == SortMode.BYNAME) {
                    ToastUtils.showToast(R.string.sort_name_all_ready_toast);
                } else {
                    ToastUtils.showToast(R.string.sort_name_toast);
                    sortMode = SortMode.BYNAME;
                    refreshList();
                }
                break;
            case R.id.rl_sort_date:
                sortPopup.dismiss();
                if (sortMode == SortMode.BYDATE) {
                    ToastUtils.showToast(R.string.sort_date_all_ready_toast);
                } else {
                    ToastUtils.showToast(R.string.sort_date_toast);
                    sortMode = SortMode.BYDATE;
                    refreshList();
                }
                break;
            case R.id.rl_sort_online:
                sortPopup.dismiss();
                if (sortMode == SortMode.BYONLINE) {
                    ToastUtils.showToast(R.string.sort_online_all_ready_toast);
                } else {
                    ToastUtils.showToast(R.string.sort_online_toast);
                    sortMode = SortMode.BYONLINE;
                    refreshList();
                }
                break;
            case R.id.rl_sort_tqc:
                sortPopup.dismiss();
                if (sortMode == SortMode.BYTQC) {
                    ToastUtils.showToast(R.string.sort_tqc_all_ready_toast);
                } else {
                    ToastUtils.showToast(R.string.sort_tqc_toast);
                    sortMode = SortMode.BYTQC;
                    refreshList();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("TQCFragment onResume == ");
        Logger.d("TQCFragment CacheValue justBindedDevice == " + CacheValue.justBindedDevice);
        // The list is fetched again on every resume, so renames, bindings and unbindings made in
        // the activities this screen opens show up on return.
        loadDeviceList();
    }

    /**
     * 下拉刷新的监听事件
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadDeviceList();
        }
    };
    /**
     * 设置设备条目的监听事件
     */
    private TqcDeviceAdapter.OnItemClickListener itemListener = new TqcDeviceAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {// 设备Item条目的点击事件.
            // position indexes the adapter's current list, which may be search results, so the
            // device is taken from the adapter and not from devices.
            final TQCDevice device = deviceAdapter.getDevices().get(position);
            switch (view.getId()) {
                case R.id.btn_commit_deviceName:
                // Taps on these two ids do nothing; taps on any id not listed below open the
                // detail screen.
                case R.id.ll_device_item:
                    break;
                case R.id.iv_edit_deviceName:// 设备名称重命名的点击事件.
                    // The left button only closes the dialog. The right button rejects an empty
                    // name with a toast and otherwise sends the rename, and the dialog stays open
                    // until the server confirms it.
                    renameDialog = new ConfirmDialogBuilder(getContext(), CommonUtils.getResString(R.string.reNameDevice), false, false, null, false, (View v) -> { renameDialog.dismissDialog();}, (View v) -> {
                        String str = renameDialog.getNameEdit().getText().toString().trim();
                        if (TextUtils.isEmpty(str)) {
                            ToastUtils.showToast(R.string.nameNotice);
                        } else {
                            //重命名设备.
                            renameDevice(position, str);
                        }
                    });
                    renameDialog.getNameText().setText(R.string.enterName);
                    renameDialog.getNameEdit().setText(device.getDeviceName());
                    renameDialog.getNameEdit().setSelection(device.getDeviceName().length());
                    // The 12-character limit is set after the current name is filled in, so it
                    // limits later edits; an existing longer name is not cut.
                    renameDialog.getNameEdit().setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                    break;
                case R.id.tv_device_state:
                    //去测试网络.跳转到检测网络界面
                    Intent testNetWorkIntent = new Intent(getContext(), CheckNetWorkActivity.class);
                    // The check-network screen receives only the device's MAC address, under the
                    // key "blueToothAddress".
                    testNetWorkIntent.putExtra("blueToothAddress", device.getMacAddress());
                    startActivity(testNetWorkIntent);
                    break;
                case R.id.tv_device_coin:
                    //跳转到领取泰币的界面.
                    Intent coinIntent = new Intent(getContext(), DeviceAwardActivity.class);
                    coinIntent.putExtra("device", device);
                    startActivity(coinIntent);
                    break;
                default:
                    // 其余点击进入设备详情.
                    Intent intent = new Intent(getActivity(), TQCDescActivity.class);
                    intent.putExtra("device", device);
                    startActivity(intent);
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            //这里弹出提示是否解绑的提示窗
            showUnbindDialog(deviceAdapter.getDevices().get(position));
        }
    };

    /**
     * Posts the new name with the IMEI and token to Url.updateDeviceName. On success it renames
     * the local device object in place and redraws, without fetching the list again. A
     * non-cancelable loading dialog blocks the screen until either callback closes it. On failure
     * the rename dialog stays open, so the user can retry.
     */
    private void renameDevice(int position, String newName) {
        // position indexes the adapter's current list, as in onItemClick.
        final TQCDevice device = deviceAdapter.getDevices().get(position);
        LoadingDialog dialog = new LoadingDialog(getActivity());
        dialog.setCancelable(false);
        dialog.show();
        Map<String, String> head = new HashMap();
        head.put("address", CommonUtils.getImei());
        head.put("token", CacheValue.token);
        Map<String, String> params = new HashMap();
        params.put("deviceId", device.getPkId());
        params.put("newDeviceName", newName);
        // The header map and the parameter map are passed together to CommonUtils.getJsonObject to
        // build the request body.
        JsonObject tqcObject = CommonUtils.getJsonObject(head, params);
        NetOkhttpUtils.connectByPostAsyncTQC(Url.updateDeviceName, "STRING", tqcObject, new ApiCallback() {
            @Override
            public void callBackError(int errorCode, String errorMessage) {
                dialog.dismiss();
                ToastUtils.showToast(R.string.updateNameFailed);
            }

            @Override
            public void callBackSuccess(int code, Object object) {
                dialog.dismiss();
                ToastUtils.showToast(R.string.updateNameSuccess);
                renameDialog.dismissDialog();
                // The name is changed on the same object the adapter holds, so
                // notifyDataSetChanged shows it at once.
                device.setDeviceName(newName);
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * @Description: 显示是否解绑设备的提示窗
     */
    private void showUnbindDialog(TQCDevice device) {
        // The dialog shows the device name and MAC address on two lines. Confirming records the
        // device in selectedDevice before starting UnBindDeviceActivity for a result, and
        // onActivityResult needs that record to remove the device.
        unbindDialog = new ConfirmDialogBuilder(getContext(), CommonUtils.getResString(R.string.unbind_device_notice), false, true, device.getDeviceName() + "\n" + device.getMacAddress(), true, (View v) -> unbindDialog.dismissDialog(), (View v) -> {selectedDevice = device;
            Intent intent = new Intent(getActivity(), UnBindDeviceActivity.class);
            intent.putExtra("device", selectedDevice);
            startActivityForResult(intent, CV.unBindDevice);
            unbindDialog.dismissDialog();});
    }

    /**
     * @Description: 搜索设备
     */
    private void search(String inputStr) {
        // isSearching makes refreshList show searchResults instead of the full list until a fetch
        // or an empty query clears it.
        isSearching = true;
        //开始搜索,临时集合先复制原始集合.
        Logger.d("内容是 === " + inputStr);
        List<TQCDevice> tempSortDevice = new ArrayList<>();
        tempSortDevice.addAll(devices);
        searchResults = new ArrayList<>();
        for (TQCDevice item : devices) {
            // String.contains is case-sensitive and matches anywhere in the name, so "Box" matches
            // "MyBox1" but not "mybox".
            if (item.getDeviceName().contains(inputStr)) {
                //.包含,添加到结果列表里面去
                searchResults.add(item);
                tempSortDevice.remove(item);
            }
        }
        Logger.d("临时集合的内容是 === " + tempSortDevice);
        Logger.d("结果集合的内容是 === " + searchResults);
        // The results are sorted by the current mode before they are shown, and the count label
        // shows the number of matches.
        refreshList();
    }

    /**
     * @Description: 初始化排序的弹窗
     */
    private void initSortPopup() {
        // The popup rows use this fragment as their listener, so their clicks arrive in onClick as
        // the rl_sort_* cases.
        View popView = getActivity().getLayoutInflater().inflate(R.layout.pupupwindow_sort, null);
        sortNameItem = popView.findViewById(R.id.rl_sort_name);
        sortDateItem = popView.findViewById(R.id.rl_sort_date);
        sortOnlineItem = popView.findViewById(R.id.rl_sort_online);
        sortNameCheck = popView.findViewById(R.id.iv_sort_name);
        sortDateCheck = popView.findViewById(R.id.iv_sort_date);
        sortOnlineCheck = popView.findViewById(R.id.iv_sort_online);
        sortTqcItem = popView.findViewById(R.id.rl_sort_tqc);
        sortTqcCheck = popView.findViewById(R.id.iv_sort_tqc);
        sortNameItem.setOnClickListener(this);
        sortDateItem.setOnClickListener(this);
        sortOnlineItem.setOnClickListener(this);
        sortTqcItem.setOnClickListener(this);
        sortPopup = new PopupWindow(getActivity());
        sortPopup.setContentView(popView);
        sortPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        sortPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // The transparent background, outside touch and focus let a tap outside the popup or the
        // Back key close it.
        sortPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        sortPopup.setOutsideTouchable(true);
        sortPopup.setFocusable(true);
        loadSortType();
    }

    /**
     * @Description: 从本地获得排序模式
     */
    private void loadSortType() {
        //从本地获得排序的方式.修改排序按钮的选择状态.
        String sortStr = CommonUtils.getValueFromSP(getContext(), "sortType", "sortType");
        Logger.d("获取的设备信息 sortType == " + sortStr);
        if ("sortByName".equals(sortStr)) {//名称
            sortMode = SortMode.BYNAME;
        } else if ("sortByDate".equals(sortStr)) {//日期
            sortMode = SortMode.BYDATE;
        } else if ("sortByOnline".equals(sortStr)) {//在线状态
            sortMode = SortMode.BYONLINE;
        } else if ("sortByTQC".equals(sortStr)) {//泰豆
            sortMode = SortMode.BYTQC;
        } else {
            sortMode = SortMode.BYNAME;
        }
        updateSortCheckmarks();
    }

    /**
     * 更新排序位图
     */
    private void updateSortCheckmarks() {
        // All four checkmarks are hidden first, so only the one for the current mode is visible
        // afterwards.
        sortNameCheck.setVisibility(View.INVISIBLE);
        sortDateCheck.setVisibility(View.INVISIBLE);
        sortTqcCheck.setVisibility(View.INVISIBLE);
        sortOnlineCheck.setVisibility(View.INVISIBLE);
        switch (sortMode) {
            case BYNAME:
                sortNameCheck.setVisibility(View.VISIBLE);
                break;
            case BYDATE:
                sortDateCheck.setVisibility(View.VISIBLE);
                break;
            case BYONLINE:
                sortOnlineCheck.setVisibility(View.VISIBLE);
                break;
            case BYTQC:
                sortTqcCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * @Description: 刷新适配器列表
     */
    private void refreshList() {
        // Re-sorts whichever list is active: search results while searching, otherwise the full
        // list. Name, online and tqc modes go through CommonUtils.sortList, while date mode keeps
        // the order the server sent. The adapter gets the result, but sortedDevices does not
        // change. The count label shows the size of the shown list, the view jumps to the top and
        // replays its animation, and the mode is saved for the next launch.
        updateSortCheckmarks();
        String sortTypeStr = "sortByName";
        List<TQCDevice> temp = isSearching ? searchResults : devices;
        switch (sortMode) {
            case BYNAME:
                sortTypeStr = "sortByName";
                temp = CommonUtils.sortList("sortByName", temp);
                break;
            case BYDATE:
                sortTypeStr = "sortByDate";
                break;
            case BYONLINE:
                sortTypeStr = "sortByOnline";
                temp = CommonUtils.sortList("sortByOnline", temp);
                break;
            case BYTQC:
                sortTypeStr = "sortByTQC";
                temp = CommonUtils.sortList("sortByTqc", temp);
                break;
        }
        deviceAdapter.setDevices(temp);
        String text = CommonUtils.getResString(R.string.device_count) + temp.size();
        deviceCountText.setText(text);
        deviceAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        recyclerView.scheduleLayoutAnimation();
        CommonUtils.setValueToSP(getActivity(), "sortType", "sortType", sortTypeStr);
    }

    /**
     * @Description: 跳转到扫描页面, 渠道需要时先请求激活配置.
     */
    private void startBinding() {
        // Inside this branch the server is first asked for the active config. A failed request
        // goes straight to the scanner. An open_status of "1" shows a confirm dialog whose button
        // opens the scanner, and any other value opens the scanner directly.
        if ("taiqi".equals("jd")) {
            Map<String, String> commonParam = new HashMap<>();
            commonParam.put("address", CommonUtils.getImei());
            Map<String, String> dataParam = new HashMap<>();
            dataParam.put("channel", "taiqi");
            dataParam.put("os", "android");
            JsonObject tqcJsonObject = CommonUtils.getJsonObject(commonParam, dataParam);
            NetOkhttpUtils.connectByPostAsyncTQC(Url.checkActiveconfig, "STRING", tqcJsonObject, new ApiCallback() {
                @Override
                public void callBackError(int errorCode, String errorMessage) {
                    //请求失败时直接跳转到扫一扫界面.
                    CommonUtils.doscan(getActivity(), CV.TIPTYPE_DEVICE);
                }

                @Override
                public void callBackSuccess(int code, Object object) {
                    String result = (String) object;
                    Logger.d("结果是 result == " + result);
                    JsonParser jsonParser = new JsonParser();
                    // The reply is expected to be a JSON object with an open_status field, read
                    // here as a string.
                    String openState = jsonParser.parse(result).getAsJsonObject().get("open_status").getAsString();
                    if ("1".equals(openState)) {
                        //弹出提示框
                        bindDialog = new ConfirmDialogBuilder(getActivity(), CommonUtils.getResString(R.string.gamecenter_friend_tip), true, true, CommonUtils.getResString(R.string.gamecenter_bindrole_tip), true, null, (View v) -> {bindDialog.dismissDialog();
                            CommonUtils.doscan(getActivity(), CV.TIPTYPE_DEVICE);});
                    } else {
                        CommonUtils.doscan(getActivity(), CV.TIPTYPE_DEVICE);
                    }
                }
            });
        } else {
            // Opens the scan screen with CV.TIPTYPE_DEVICE.
            CommonUtils.doscan(getActivity(), CV.TIPTYPE_DEVICE);
        }
    }

    /**
     * @Description: 通过网络请求设备列表信息
     */
    private void loadDeviceList() {
        // The spinner is turned on before the request, and both callbacks turn it off.
        refreshLayout.setRefreshing(true);
        Map<String, String> params = new HashMap<>();
        params.put("address", CommonUtils.getImei());
        params.put("token", CacheValue.token);
        NetWorkUtil.getDeviceList(params, new NetWorkUtil.ResultCallBack() {
            @Override
            public void failed(int errorCode, String errorMessage) {
                // 数据请求失败时，显示失败信息.
                refreshLayout.setRefreshing(false);
                // On failure the no-network text replaces the list, the header and the empty-state
                // layout.
                noNetText.setVisibility(View.VISIBLE);
                noDeviceLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);
                Logger.d("获取设备列表失败 errorCode == " + errorCode + "---- errorMessage == " + errorMessage);
            }

            @Override
            public void success(int code, Object object) {
                // A successful fetch always leaves search mode, so the full list is shown even if
                // the search box still holds text.
                isSearching = false;
                devices = (List<TQCDevice>) object;
                // 获取设备成功时，按当前排序方式排序.
                switch (sortMode) {
                    case BYNAME:
                        sortedDevices = CommonUtils.sortList("sortByName", devices);
                        break;
                    case BYDATE:
                        // Date mode does not sort, so the server's order is shown as it came.
                        sortedDevices = devices;
                        break;
                    case BYONLINE:
                        sortedDevices = CommonUtils.sortList("sortByOnline", devices);
                        break;
                    case BYTQC:
                        sortedDevices = CommonUtils.sortList("sortByTqc", devices);
                        break;
                }
                Logger.d("获取的设备信息 getDeviceList == " + String.valueOf(sortedDevices));
                deviceAdapter.setDevices(sortedDevices);
                // The sorted list is also stored in CacheValue.tqcDeviceList.
                CacheValue.tqcDeviceList = sortedDevices;
                deviceAdapter.notifyDataSetChanged();
                // 取消刷新.
                refreshLayout.setRefreshing(false);
                // 计算泰豆总数
                BigDecimal total = new BigDecimal(0);
                for (TQCDevice device : sortedDevices) {
                    BigDecimal tqc = new BigDecimal(device.getTqcNumber());
                    total = total.add(tqc);
                }
                CacheValue.tQCNum = total.toString();
                String tqcStr = CommonUtils.splitStr(CacheValue.tQCNum);
                totalText.setText(tqcStr);
                // The count here is the size of the full fetched list.
                String text = CommonUtils.getResString(R.string.device_count) + devices.size();
                deviceCountText.setText(text);
                recyclerView.scheduleLayoutAnimation();
                // An empty list shows the no-device layout in place of the list and header, and a
                // non-empty list shows the list and header.
                if (sortedDevices.size() == 0) {
                    noDeviceLayout.setVisibility(View.VISIBLE);
                    noNetText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    topLayout.setVisibility(View.GONE);
                } else {
                    noDeviceLayout.setVisibility(View.GONE);
                    noNetText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

}
