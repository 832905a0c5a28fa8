/*
 * Backs the personal ("me") screen: createView wires each row to onClick, which opens an activity,
 * shows a confirmation dialog or starts the update check. The update path runs checkUpdate, then,
 * after the user confirms and, if needed, a storage permission round trip through
 * onRequestPermissionsResult, calls downloadApk. That method downloads at once on Wi-Fi or asks
 * first through showUpdateDialog, and DownloadCallback then drives the shared progressDialog and
 * hands the finished file to installApk. The reboot path confirms in showRebootDialog, posts every
 * cached device in rebootAllDevices and locks the reboot row for two minutes through
 * enableRebootAfterDelay. The fields resources (set only by checkUpdate) and appAddress (held
 * across the permission request) are shared state.
 */
package com.cybelio.tqccloud.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.bean.TQCDevice;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.callback.DownloadListener2;
import com.cybelio.tqccloud.callback.ResultCallback;
import com.cybelio.tqccloud.ui.activity.AboutActivity;
import com.cybelio.tqccloud.ui.activity.ChangPWActivity;
import com.cybelio.tqccloud.ui.activity.HelpActivity;
import com.cybelio.tqccloud.ui.activity.LoginActivity;
import com.cybelio.tqccloud.ui.activity.MyTQCActivity;
import com.cybelio.tqccloud.ui.view.ConfirmDialogBuilder;
import com.cybelio.tqccloud.ui.view.LoadingDialog;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetOkhttpUtils;
import com.cybelio.tqccloud.utils.ToastUtils;
import com.cybelio.tqccloud.utils.Url;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的界面
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {


    private LinearLayout layoutChangePw;
    private LinearLayout layoutHelp;
    private LinearLayout layoutAbout;
    private Button buttonExtract;
    private LinearLayout layoutLogout;
    private ImageView photoView;
    private TextView checkUpdateText;
    /**
     * Assigned only in checkUpdate; showUpdateDialog and the update error callback resolve string
     * ids through it, so they rely on checkUpdate having run first.
     */
    private Resources resources;
    /**
     * Created lazily by showProgressDialog and reused for every download; DownloadCallback updates
     * and dismisses it, so a download must start only after showProgressDialog has run.
     */
    private ProgressDialog progressDialog;
    /**
     * Recreated on each downloadApk call; the "go to update" button in showUpdateDialog passes
     * this same instance, which is assigned just before that dialog appears.
     */
    private DownloadCallback downloadListener;
    /**
     * Dialog builders are kept in fields so their anonymous click handlers can dismiss the dialog
     * they belong to.
     */
    private ConfirmDialogBuilder errorDialog;
    private ConfirmDialogBuilder quitDialog;
    private ConfirmDialogBuilder rebootDialog;
    /**
     * Disabled and relabelled after a successful reboot request, then restored by
     * enableRebootAfterDelay.
     */
    private LinearLayout layoutReboot;
    private TextView textReboot;
    // 等待存储权限时要下载的地址
    private String appAddress;

    /**
     * 安装apk
     */
    private void installApk(File file) {
        // Builds a VIEW intent with the APK MIME type so the system installer opens the file;
        // NEW_TASK lets the installer run as its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }


    /**
     * 下载apk
     */
    private void downloadApk(final String appAddress) {
        // On Wi-Fi the progress dialog opens and the download starts immediately; on any other
        // network the user is asked first, and showUpdateDialog reuses the listener created here.
        boolean wifi = CommonUtils.isWifi(GameCenterApplication.context);
        downloadListener = new DownloadCallback();
        if (wifi) {
            showProgressDialog();
            CommonUtils.downApk(appAddress, downloadListener);
        } else {
            showUpdateDialog(appAddress);
        }
    }


    /**
     * 重启所有设备
     */
    private void showRebootDialog() {
        // Cancel only dismisses; confirm dismisses first and then sends the reboot request for
        // every cached device.
        String msg = "确认要重启该账号下的所有tqc设备?";
        rebootDialog = new ConfirmDialogBuilder(getActivity(), msg,
                false, true, new View.OnClickListener() {
            /**
             * 取消
             */
            @Override
            public void onClick(View v) {
                rebootDialog.dismissDialog();
            }
        }, new View.OnClickListener() {
            /**
             * 确定
             */
            @Override
            public void onClick(View v) {
                rebootDialog.dismissDialog();
                rebootAllDevices();
            }
        });
    }

    /**
     * Asks before downloading off Wi-Fi; the dialog cannot be cancelled by back or an outside
     * touch, so the user must pick a button, and "ignore" does nothing.
     */
    private void showUpdateDialog(final String appAddress) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 不可取消
        builder.setCancelable(false);
        // 设置图标
        builder.setIcon(R.mipmap.icon);
        // 设置标题
        builder.setTitle(R.string.gamecenter_confirm);
        // 设置内容
        builder.setMessage(R.string.gamecenter_update_confirm);
        // 设置确定按钮
        String gotoUpdate = resources.getString(resources.getIdentifier(
                "gamecenter_goto_update", "string", getActivity()
                        .getPackageName()));
        // Button labels are looked up by resource name at runtime, which needs resources to have
        // been set by checkUpdate.
        String ignoreUpdate = resources.getString(resources.getIdentifier(
                "gamecenter_ignore_update", "string", getActivity()
                        .getPackageName()));
        builder.setPositiveButton(gotoUpdate,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        CommonUtils.downApk(appAddress, downloadListener);
                    }
                });
        // 设置取消按钮
        builder.setNegativeButton(ignoreUpdate,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // 创建对话框
        builder.show();

    }

    /**
     * 重启所有设备API
     */
    private void rebootAllDevices() {

        // When no device list is cached, nothing happens at all: no loader appears and no request
        // is sent.
        if (CacheValue.tqcDeviceList != null) {

            int count = CacheValue.tqcDeviceList.size();
            // Ids and MAC addresses each get a trailing comma, e.g. devices with ids 5 and 9 give
            // "5,9,"; an empty list sends two empty strings.
            StringBuilder id = new StringBuilder();
            StringBuilder mac = new StringBuilder();
            TQCDevice mTqcDevice;
            for (int i = 0; i < count; i++) {
                mTqcDevice = CacheValue.tqcDeviceList.get(i);
                id.append(mTqcDevice.getPkId()).append(",");
                mac.append(mTqcDevice.getMacAddress()).append(",");
                // Saves the current time in milliseconds under each device's MAC address through
                // setValueToSP with "reboot" as the first key, recording when that device's reboot
                // was requested.
                CommonUtils.setValueToSP(getContext(), "reboot", mTqcDevice.getMacAddress(), String.valueOf(System.currentTimeMillis()));
            }
            // The loader cannot be cancelled and blocks the screen until one of the two callbacks
            // dismisses it.
            final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            // The header holds the device identifier and the cached session token; getJsonObject
            // merges the header and body into one request object.
            Map<String, String> headMaps = new HashMap<>();
            headMaps.put("address", CommonUtils.getImei());
            headMaps.put("token", CacheValue.token);
            Map<String, String> bodyMaps = new HashMap<>();
            //拼接设备ID
            bodyMaps.put("deviceId", id.toString());
            bodyMaps.put("bluetoothAddress", mac.toString());
            //获取请求体
            JsonObject obj = CommonUtils.getJsonObject(headMaps, bodyMaps);
            //异步post请求
            NetOkhttpUtils.connectByPostAsyncTQC(Url.reboot, "STRING", obj, new ApiCallback() {
                //字符串请求：请求成功，返回字符串
                @Override
                public void callBackSuccess(int id, Object data) {
                    loadingDialog.dismiss();
                    Logger.d("rebootDevice result == " + data);
                    Logger.d("rebootDevice time == " + String.valueOf(System.currentTimeMillis()));
                    // On success the row is locked and relabelled, so no repeat request can be
                    // sent while the devices restart.
                    layoutReboot.setClickable(false);
                    layoutReboot.setEnabled(false);
                    textReboot.setText("正在重启中");
                    enableRebootAfterDelay();

                }

                //请求失败
                @Override
                public void callBackError(int id, String msg) {
                    // On failure only the loader closes; the row stays enabled so the user can
                    // retry.
                    loadingDialog.dismiss();
                    Logger.d("rebootDevice callBackError errorCode == " + id + "--errorMessage == " + msg);
                }
            });
        }
    }


    /**
     * 两分钟后恢复
     */
    private void enableRebootAfterDelay() {
        // A plain background thread sleeps 2 × 60 × 1000 = 120000 ms so the UI thread is not
        // blocked, then posts the re-enable back to the UI thread, where views must be changed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(2 * 60 * 1000);
                // getActivity() returns null once the fragment is detached; in that case the views
                // are left alone.
                Activity activity = getActivity();
                // 界面已关闭时不再更新
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutReboot.setClickable(true);
                        layoutReboot.setEnabled(true);
                        textReboot.setText(R.string.reboot_all_device);
                    }
                });
            }
        }).start();
    }

    /**
     * 退出
     */
    private void showLogoutDialog() {
        quitDialog = new ConfirmDialogBuilder(getActivity(), CommonUtils.getResString(R.string.gamecenter_confirm_quit_acc),
                false, true, new View.OnClickListener() {
            /**
             * 取消
             * @param v
             */
            @Override
            public void onClick(View v) {
                quitDialog.dismissDialog();
            }
        }, new View.OnClickListener() {
            /**
             * 确定
             * @param v
             */
            @Override
            public void onClick(View v) {
                // Confirming opens the login screen, clears the stored "uqToken" value so the
                // saved session is not reused, and finishes the host activity.
                startActivity(new Intent(getActivity(), LoginActivity.class));
                CommonUtils.setValueToSP(getActivity(), "uqToken", "uqToken", "");
                getActivity().finish();
                quitDialog.dismissDialog();
            }
        });
    }

    /**
     * 检测更新
     */
    private void checkUpdate() {

        // Caches resources here for the dialogs that resolve string ids by name later in the
        // update flow.
        resources = getContext().getResources();
        //获取当前版本号
        final String currentVersion = CommonUtils.getVersionName(getContext());
        Logger.d("current version:" + currentVersion);

        // Sends the installed version name with fixed os and channel values; whether to update is
        // decided locally from the version the server returns.
        Map<String, String> headMaps = new HashMap<>();
        headMaps.put("address", CommonUtils.getImei());
        Map<String, String> bodyMaps = new HashMap<>();
        bodyMaps.put("clientVersion", currentVersion);
        bodyMaps.put("os", "android");
        bodyMaps.put("channel", "taiqi");
        //获取请求体
        JsonObject obj = CommonUtils.getJsonObject(headMaps, bodyMaps);

        //异步post请求
        NetOkhttpUtils.connectByPostAsyncTQC(Url.appversion, "STRING", obj, new ApiCallback() {
            /**
             * 连接失败
             * @param id
             * @param msg
             */
            @Override
            public void callBackError(int id, String msg) {
                // Any failure shows a dialog whose only action is to dismiss it; the update flow
                // stops there.
                Logger.d("call fail:" + msg);
                String dialogText = resources.getString(resources.getIdentifier(
                        "gamecenter_update_exception", "string", getActivity()
                                .getPackageName()));
                String errorText = resources.getString(resources.getIdentifier(
                        "gamecenter_net_exception_msg", "string", getActivity()
                                .getPackageName()));
                errorDialog = new ConfirmDialogBuilder(getActivity(), dialogText,
                        true, true, errorText, true, null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismissDialog();
                            }
                        });
            }

            /**
             * 连接成功
             * @param id
             * @param data
             */
            @Override
            public void callBackSuccess(int id, Object data) {
                Logger.d("call suc:" + data.toString());
                String jsonString = data.toString();

                // Reads the reply as a JSON object with string "version" and "appAddress";
                // "version_detail" is optional and falls back to the generic update tip.
                JsonObject jsonObj = new JsonParser().parse(jsonString).getAsJsonObject();
                final String version = jsonObj.get("version").getAsString();
                String version_detail = CommonUtils
                        .getResString(R.string.gamecenter_updatetips);
                if (jsonObj.has("version_detail")) {
                    version_detail = jsonObj.get("version_detail").getAsString();
                }
                final String appAddress = jsonObj.get("appAddress").getAsString();
                // 版本号判断
                if (CommonUtils.needUpdate(currentVersion, version)) {
                    // The non-cancelable prompt appears only when needUpdate reports the server
                    // version as newer; its title ends with the version, e.g. "(v2.1.0)".
                    // Otherwise a toast reports that the app is current.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // 不可取消
                    builder.setCancelable(false);
                    // 设置图标
                    builder.setIcon(R.mipmap.icon);
                    // 设置标题
                    builder.setTitle(CommonUtils
                            .getResString(R.string.gamecenter_find_new_version)
                            + "(v" + version + ")");
                    // 设置内容
                    builder.setMessage(version_detail);
                    // 设置确定按钮
                    String gotoUpdate = CommonUtils
                            .getResString(R.string.gamecenter_goto_update);
                    String ignoreUpdate = CommonUtils
                            .getResString(R.string.gamecenter_ignore_update);
                    builder.setPositiveButton(gotoUpdate,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Without storage write permission, the address is kept in the
                                    // field and the permission is requested; the download resumes
                                    // from onRequestPermissionsResult, so this click ends here.
                                    if (!CommonUtils
                                            .checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        MeFragment.this.appAddress = appAddress;
                                        requestPermissions(new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, CV.WRITE_EXTERNAL_STORAGE);
                                        return;
                                    }
                                    // 前往更新
                                    downloadApk(appAddress);
                                }
                            });
                    // 设置取消按钮
                    builder.setNegativeButton(ignoreUpdate,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    // 创建对话框
                    builder.show();
                } else {
                    // 已是最新版本,无需更新
                    ToastUtils.showToast(CommonUtils
                            .getResString(R.string.updateNotice));
                }

            }
        });
    }

    /**
     * 显示下载进度dialog.
     */
    private void showProgressDialog() {
        // Built once and reused across downloads; max 100 sets a 0–100 scale for onProgress, and
        // since it cannot be cancelled, only DownloadCallback closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        progressDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes the download deferred in checkUpdate only if the storage request was granted;
        // after a denial nothing happens and the stored address remains.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 存储权限 granted: the update download starts.
        if (requestCode == CV.WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadApk(appAddress);
        }
    }

    @Override
    public View createView() {
        // Inflated without a parent; every clickable row routes to this fragment's onClick, which
        // switches on the view id.
        View rootView = View.inflate(getContext(), R.layout.fragment_me, null);

        //修改密码
        layoutChangePw = rootView.findViewById(R.id.tqc_action_Changepw);
        layoutChangePw.setOnClickListener(this);

        //帮助与反馈
        layoutHelp = rootView.findViewById(R.id.tqc_action_help);
        layoutHelp.setOnClickListener(this);

        //关于我们
        layoutAbout = rootView.findViewById(R.id.tqc_action_about);
        layoutAbout.setOnClickListener(this);

        //重启设备
        layoutReboot = rootView.findViewById(R.id.tqc_reboot_all_device);
        layoutReboot.setOnClickListener(this);

        //退出
        layoutLogout = rootView.findViewById(R.id.tqc_action_logout);
        layoutLogout.setOnClickListener(this);

        //提取
        buttonExtract = rootView.findViewById(R.id.mytqc_extract);
        buttonExtract.setOnClickListener(this);

        //检测更新
        checkUpdateText = rootView.findViewById(R.id.tv_checkUpdate);
        checkUpdateText.setOnClickListener(this);

        //重启tqc text
        textReboot = rootView.findViewById(R.id.tv_reboot_all_device);

        //头像
        photoView = rootView.findViewById(R.id.iv_photo);
        FrameLayout layoutExtract = rootView.findViewById(R.id.tqc_action_mytqc_button);

        //当前用户名
        TextView accountText = rootView.findViewById(R.id.tv_account);
        // Shows the value read through getValueFromSP with the keys "account" and "telephone".
        accountText.setText(CommonUtils.getValueFromSP(getContext(), "account", "telephone"));

        //当前APP版本号
        StringBuilder currentVersion = new StringBuilder();
        // Joins the label and the version name with a colon, e.g. "<label>:1.2.3".
        currentVersion.append(CommonUtils.getResString(R.string.currentVersion));
        currentVersion.append(":").append(CommonUtils.getVerName(getContext()));
        TextView currentVersionText = rootView.findViewById(R.id.tv_currentVersion);
        currentVersionText.setText(currentVersion);


        return rootView;
    }


    /**
     * 加载数据
     *
     * @param callback
     */
    @Override
    public void loadData(ResultCallback callback) {
        // Completes at once with a fixed string; this screen fetches no data here.
        callback.onResult("aaa");

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches on the clicked view's id; ids without a case are ignored.
        switch (v.getId()) {

            case R.id.mytqc_extract:
                intent = new Intent(getContext(), MyTQCActivity.class);
                startActivity(intent);
                break;

            case R.id.tqc_action_Changepw:
                intent = new Intent(getContext(), ChangPWActivity.class);
                startActivity(intent);
                break;

            case R.id.tqc_action_about:
                intent = new Intent(getContext(), AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.tqc_action_help:
                intent = new Intent(getContext(), HelpActivity.class);
                startActivity(intent);
                break;

            /*
              退出
             */
            case R.id.tqc_action_logout:
                showLogoutDialog();
                break;

            /*
             重启tqc设备
             */
            case R.id.tqc_reboot_all_device:
                showRebootDialog();
                break;

            /*
            检测tqc更新
             */
            case R.id.tv_checkUpdate:
                checkUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * Receives events from CommonUtils.downApk and reflects them on progressDialog.
     */
    class DownloadCallback implements DownloadListener2 {

        @Override
        public void onFailure() {
            // Failure is posted to the UI thread before the toast is shown and the dialog closed.
            CommonUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_download_fail));
                    progressDialog.dismiss();
                }
            });
        }

        @Override
        public void onProgress(int progress, File file) {
            // Passes the reported value straight to the bar, which is on a 0–100 scale.
            progressDialog.setProgress(progress);

        }

        @Override
        public void onSuccess(File file) {
            // Starts the installer with the finished file, then closes the progress dialog.
            installApk(file);
            progressDialog.dismiss();
        }

    }

}
