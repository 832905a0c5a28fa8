/*
 * Launch screen that first asks the server whether the installed version is out of date. It then
 * either offers an APK download and install, or moves on to optional advertising images and
 * finally to the login or main screen. checkVersion starts this chain from onCreate. A newer
 * server version opens a non-cancelable dialog, and if storage permission is missing, the download
 * address waits in the appAddress field until onRequestPermissionsResult resumes prepareDownload.
 * With no update, checkActiveConfig fetches the image settings, and getImageFromNet opens
 * ADActivity once every image has loaded; errors or a closed status fall back to
 * turnToNextActivity.
 */
package com.cybelio.tqccloud.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.callback.DownloadListener2;
import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.ui.view.ConfirmDialogBuilder;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetOkhttpUtils;
import com.cybelio.tqccloud.utils.ToastUtils;
import com.cybelio.tqccloud.utils.Url;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SplashActivity extends AppCompatActivity{
    private ConfirmDialogBuilder messageDialog;
    private ApkDownloadListener myDownListener;
    private ProgressDialog progressDialog;
    private com.cybelio.tqccloud.libs.shimmer.Shimmer shimmer = null;
    private Resources resource = null;
    // 等待存储权限时要下载的地址
    private String appAddress;

    /**
     * Counts images that finished loading in getImageFromNet; ADActivity opens when it equals the
     * image count, and nothing shown resets it.
     */
    private int nums = 0;

    /**
     * A message whose what is 1 leads to turnToNextActivity; any other code is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    turnToNextActivity();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onBackPressed() {
        //禁用系统返回
        return ;
    }


    //获取闪屏数据
    private void checkActiveConfig() {
        // The device IMEI travels as "address" beside a fixed channel and os body;
        // CommonUtils.getJsonObject combines the two maps into one request.
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("address", CommonUtils.getImei());
        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("channel", "taiqi");
        bodyMap.put("os", "android");
        JsonObject requestParams = CommonUtils.getJsonObject(headerParams,bodyMap);
        NetOkhttpUtils.connectByPostAsyncTQC(Url.checkActiveconfig, "STRING",requestParams, new  ApiCallback() {


            @Override
            public void callBackSuccess(int type,Object result) {
                String resultJson = (String) result;
                Logger.d("结果是 result == " + resultJson);
                JsonObject json  = new JsonParser().parse(resultJson).getAsJsonObject();
                String openStatus = json.get("open_status").getAsString();
                // Only open_status "1" shows advertising images; any other value goes straight to
                // login or the main screen.
                if("1".equals(openStatus)){
                    String images_url = json.get("images_url").getAsString();
                    String click_url = json.get("image_click_url").getAsString();
                    final Map<String, String> imageMap = getImageInfo(images_url, click_url);
                    if(imageMap.size() != 0 ){
                        getImageFromNet(imageMap);
                    }
                }else {
                    turnToNextActivity();
                }
            }

            @Override
            public void callBackError(int code, String message) {
                // A failed config request never blocks startup; the user simply moves on.
                turnToNextActivity();
            }
        });

    }

    private void checkVersion() {
        String current_version = CommonUtils.getVersionName(this);
        Logger.d("current version:"+current_version);
        // The version request nests the serialized requestParams as the string "bodyData" next to
        // the device address, rather than as a nested object.
        String tempUrl = "";
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("clientVersion", current_version);
        requestParams.addProperty("os", "android");
        if ("taiqi".equals("taiqi")) {
            tempUrl = Url.appversion;
        }else if ("jd".equals("taiqi")) {
            tempUrl = Url.appversionChannel;
            requestParams.addProperty("channel","taiqi");
        }

        JsonObject addressParams = new JsonObject();
        addressParams.addProperty("address",CommonUtils.getImei());
        addressParams.addProperty("bodyData",requestParams.toString());
        NetOkhttpUtils.connectByPostAsyncTQC(tempUrl, "STRING", addressParams, new ApiCallback() {

            @Override
            public void callBackError(int errorCode, String errorMessage) {
                Logger.d("call fail:"+errorMessage);
                // Strings are looked up by resource name through resource, which initActivity
                // assigns before checkVersion runs.
                String update_exception = resource.getString(resource.getIdentifier("gamecenter_update_exception", "string", getPackageName()));
                String netExceptionMsg = resource.getString(resource.getIdentifier("gamecenter_net_exception_msg", "string", getPackageName()));
                // Confirming this error dialog dismisses it and closes the app, so a failed
                // version check never reaches the next screen.
                messageDialog = new ConfirmDialogBuilder(SplashActivity.this,update_exception,true,true,netExceptionMsg,true,null,new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismissDialog();
                        finish();
                    }
                });
            }

            @Override
            public void callBackSuccess(int type, Object result) {
                Logger.d("call suc:"+result.toString());
                String back_result = result.toString();
                JsonObject json  = new JsonParser().parse(back_result).getAsJsonObject();
                String version = json.get("version").getAsString();
                // version_detail is optional; without it the default update tips text is shown.
                boolean hasDetail = json.has("version_detail");
                String versionDetail = CommonUtils.getResString(R.string.gamecenter_updatetips);
                if(hasDetail){
                    versionDetail = json.get("version_detail").getAsString();
                }
                // Final copy captured by the button listeners below; it shadows the field of the
                // same name.
                final String appAddress = json.get("appAddress").getAsString();
                final boolean needUpdate = CommonUtils.needUpdate(current_version,version);

                if (needUpdate) {
                    Logger.d("ready download");
                    AlertDialog.Builder updateDialog = new AlertDialog.Builder(SplashActivity.this);
                    // Not cancelable, so the user must either update or close the app.
                    updateDialog.setCancelable(false);
                    updateDialog.setIcon(R.mipmap.icon);
                    updateDialog.setTitle(CommonUtils.getResString(R.string.gamecenter_find_new_version)+"(v"+version+")");
                    updateDialog.setMessage(versionDetail);

                    String ok = resource.getString(resource.getIdentifier("gamecenter_goto_update", "string", getPackageName()));
                    String cancel = resource.getString(resource.getIdentifier("gamecenter_close_app", "string", getPackageName()));
                    updateDialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(!CommonUtils.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                                // The address is stored on the activity because the permission
                                // answer arrives later in onRequestPermissionsResult, which cannot
                                // reach this local.
                                SplashActivity.this.appAddress = appAddress;
                                CommonUtils.getPermission(CV.WRITE_EXTERNAL_STORAGE,SplashActivity.this,"android.permission.WRITE_EXTERNAL_STORAGE");
                            }else {
                                prepareDownload(appAddress);
                            }
                        }
                    });
                    updateDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    updateDialog.show();
                } else {
                   // Already current, so the splash image configuration is fetched next.
                   checkActiveConfig();
                }
            }
        });
    }

    /**
     * Receives download callbacks from CommonUtils.downApk; every shown downApk call is preceded
     * by showProgressDialog, so progressDialog exists when these run.
     */
    class ApkDownloadListener implements DownloadListener2 {
        @Override
        public void onSuccess(File file) {
            Logger.d("xiazai wanchegn");
            // The installer is launched first, and only then is the progress dialog closed and the
            // splash finished.
            installApk(file);
            Logger.d("xiazai wanchegn anzhuang ");
            progressDialog.dismiss();
            SplashActivity.this.finish();
            Logger.d("xiazai wanchegn finish ");
        }

        @Override
        public void onFailure() {
            // The toast and dialog work are posted to the UI thread, where Android requires view
            // changes.
            CommonUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_download_fail));
                    progressDialog.dismiss();
                    finish();
                }
            });
        }

        @Override
        public void onProgress(int progress, File file) {
            // Progress is expected in 0..100, matching setMax(100) in showProgressDialog.
            progressDialog.setProgress(progress);
        }
    }

    /**
     * 从网上加载广告图片,加载完成后跳转到广告页
     * @param imageMap  图片地址的集合
     */
    private void getImageFromNet(final Map<String, String> imageMap) {
        // Each call starts a new shared vector of ImageViews in map iteration order, and each view
        // is tagged with its image URL so it can be matched to its click URL in the map.
        CacheValue.vector = new Vector<>();
        for (Map.Entry<String, String> entry: imageMap.entrySet()) {
            Logger.d("遍历图片集合map ===  "+entry.getKey()+" --- "+entry.getValue());
            final ImageView image = new ImageView(SplashActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            CacheValue.vector.add(image);
            image.setTag(entry.getKey());
            // Picasso loads each image asynchronously and reports to this callback on the main
            // thread.
            Picasso.with(this).load(entry.getKey()).into(image, new Callback() {
                @Override
                public void onSuccess() {
                    nums++;
                    // Example: with three images, the third success raises nums to 3, which equals
                    // the map size, so ADActivity opens with the whole map.
                    if(nums == imageMap.size()){
                        Intent intent = new Intent(SplashActivity.this,ADActivity.class);
                        // The cast selects the Serializable putExtra overload; the HashMap built
                        // in getImageInfo is serializable.
                        intent.putExtra("imageMap",(Serializable)imageMap);
                        startActivity(intent);
                        SplashActivity.this.finish();
                    }
                }

                @Override
                public void onError() {
                    // Only the first failed image moves on.
                    if (!isFinishing()) {
                        turnToNextActivity();
                    }
                }
            });

        }


    }

    /**
     * 获取图片地址和点击地址放入map
     * @param images_url 逗号分隔的图片地址
     * @param click_url 逗号分隔的点击地址
     * @return 图片地址到点击地址的映射
     */
    private Map<String, String> getImageInfo(String images_url, String click_url) {
        // Pairs URLs by position, so click_url needs at least as many entries as images_url.
        // Example: "a,b" with "x,y" gives {a=x, b=y}. A repeated image URL keeps its last click
        // URL, and HashMap does not keep the original order.
        final Map<String, String> imageMap = new HashMap<>();
        String [] images = images_url.split(",");
        String [] clicks = click_url.split(",");
        int i = 0;
        for (String s : images) {
            imageMap.put(s,clicks[i]);
            i ++;
        }
        return imageMap;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_splash);
        initActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 存储权限: granted starts the update download, denied closes the app as "close" does.
        if (requestCode == CV.WRITE_EXTERNAL_STORAGE) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                prepareDownload(appAddress);
            } else {
                finish();
            }
        }
    }

    private void initActivity() {
        // Must be set before checkVersion, since its dialogs read strings through resource.
        resource = this.getResources();
        // When CommonUtils.enabled is false, the activity closes at once with no network call.
        if(!CommonUtils.enabled) {
            finish();
        } else {
            checkVersion();
        }

    }

    private void prepareDownload(String appAddress) {
        boolean isWIFI = CommonUtils.isWifi(GameCenterApplication.context);
        // The listener is created before either branch so the mobile-data confirmation button can
        // reuse it later.
        myDownListener = new ApkDownloadListener();
        if(isWIFI){
            showProgressDialog();
            CommonUtils.downApk(appAddress,myDownListener);

        } else {
            // Off Wi-Fi, the user is asked to confirm before the download starts.
            showConfirmDialog(appAddress);
        }

    }

    private void showConfirmDialog(final String appAddress) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setIcon(R.mipmap.icon);
        builder.setTitle(R.string.gamecenter_confirm);
        builder.setMessage(R.string.gamecenter_update_confirm);

        String ok = resource.getString(resource.getIdentifier("gamecenter_goto_update", "string", getPackageName()));
        String cancel = resource.getString(resource.getIdentifier("gamecenter_close_app", "string", getPackageName()));
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog();
                CommonUtils.downApk(appAddress,myDownListener);
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    private void showProgressDialog() {
        // Created once and reused; horizontal style with max 100 and not cancelable, so the
        // download view cannot be dismissed by the user.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(SplashActivity.this);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        progressDialog.show();
    }

    //安装apk
    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the splash finishes right after starting the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.d(">= jinru");
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", file);//在AndroidManifest中的android:authorities值
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            Logger.d("else jinru");
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        Logger.d("start install activ start");
        startActivity(intent);
        Logger.d("start install activ fini");
    }

    /**
     * 跳到登录或者首页
     */
    private void turnToNextActivity() {
        // The token is stored encoded in shared preferences and decoded here. When it is empty the
        // user goes to login; otherwise token and phone are cached in CacheValue for later
        // requests.
        String tempToken = CommonUtils.getValueFromSP(GameCenterApplication.context,"uqToken","uqToken");
        String uqToken = CommonUtils.decoder(tempToken);
        Logger.d("SplashActivity token empty == "+TextUtils.isEmpty(uqToken));
        if(TextUtils.isEmpty(uqToken)) {
            startActivity(new Intent(SplashActivity.this,LoginActivity.class));
            this.finish();
        }else {
            CacheValue.token = uqToken;
            String currentPhone = CommonUtils.getValueFromSP(GameCenterApplication.context,"currentPhone","phone");
            CacheValue.phone = currentPhone;
            Logger.d("获取的电话是 === " + CacheValue.phone);
            startActivity(new Intent(SplashActivity.this,MainActivity.class));
            this.finish();
        }
    }


}
