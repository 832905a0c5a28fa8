/*
 * Wraps the app's device, login and SMS-code API calls on top of
 * NetOkhttpUtils.connectByPostAsyncTQC. Each method builds a header map and a body map and joins
 * them with CommonUtils.getJsonObject. It handles the decrypted reply string in ApiCallback
 * methods that run on the UI thread. Scanning a QR code chains two requests: decoderQRCode
 * resolves the code to an address and device id, then bindDevice binds them and opens
 * NetWorkSetActivity. login and bindDevice also update CacheValue flags and stored preferences.
 */
package com.cybelio.tqccloud.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.bean.TQCDevice;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.ui.activity.NetWorkSetActivity;
import com.cybelio.tqccloud.ui.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetWorkUtil {

    //进行绑定设备操作，成功后进入联网设置
    public static void bindDevice(final Activity activity , String bluetooth_address , String deviceId) {

        //进行绑定操作
        final LoadingDialog tqcProgressDialog = new LoadingDialog(activity);
        // The dialog is shown before the request and dismissed in both callbacks.
        tqcProgressDialog.show();

        Map<String , String> headMap = new HashMap<>();
        headMap.put("address" , CommonUtils.getImei());
        headMap.put(ParamCV.token , CacheValue.token);

        Map<String , String> bodyMap = new HashMap<>();
        bodyMap.put("bluetooth_address" , bluetooth_address);
        bodyMap.put("deviceId" , deviceId);
        JsonObject postObject = CommonUtils.getJsonObject(headMap , bodyMap);

        NetOkhttpUtils.connectByPostAsyncTQC(Url.bindDevice , NetOkhttpUtils.NETGETSTRING , postObject , new ApiCallback() {
            @Override
            public void callBackError(int type , String msg) {
                tqcProgressDialog.dismiss();

                ToastUtils.showToast(msg);
                Logger.d("绑定设备失败 errorCode == " + type + "--- errorMessage === " + msg);
            }

            @Override
            public void callBackSuccess(int type , Object value) {
                // The value is the decrypted string from connectByPostAsyncTQC. This runs in a
                // UI-thread Runnable outside that method's parse try, so a reply without
                // bluetooth_address throws here instead of reaching callBackError.
                String result = (String) value;
                JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
                String bluetooth_address = jsonObject.get("bluetooth_address").getAsString();
                Logger.d("绑定设备结果 address === " + bluetooth_address);

                // Both flags are set before the activity starts; the address passed on is the one
                // from the reply, not the method argument.
                CacheValue.justBindedDevice = true;
                CacheValue.needToRefresh = true;
                tqcProgressDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(activity , NetWorkSetActivity.class);
                intent.putExtra("blueToothAddress" , bluetooth_address);

                // The result returns to the calling activity's onActivityResult under
                // CV.REQUESTCODE_BINDTONETSET.
                activity.startActivityForResult(intent , CV.REQUESTCODE_BINDTONETSET);
            }
        });
    }

    //二维码操作
    public static void decoderQRCode(final Activity activity , String qrCode) {
        // The first seven characters of the scanned text are dropped, e.g. abcdefgXYZ sends XYZ as
        // deviceSign. Text shorter than seven characters throws here, before the dialog appears.
        String shortStr = qrCode.substring(7);

        Map<String , String> headMap = new HashMap<>();

        headMap.put("address" , CommonUtils.getImei());
        headMap.put(ParamCV.token , CacheValue.token);

        Map<String , String> bodyMap = new HashMap<>();
        bodyMap.put(ParamCV.deviceSign , shortStr);

        final LoadingDialog tqcProgressDialog1 = new LoadingDialog(activity);
        tqcProgressDialog1.show();

        //再进行获取地址的操作
        JsonObject jsonObject = CommonUtils.getJsonObject(headMap , bodyMap);
        NetOkhttpUtils.connectByPostAsyncTQC(Url.decodeBlu , NetOkhttpUtils.NETGETSTRING , jsonObject , new ApiCallback() {
            @Override
            public void callBackError(int type , String msg) {
                // Failure only closes the dialog and logs; unlike bindDevice, no toast is shown.
                tqcProgressDialog1.dismiss();
                Logger.d("蓝牙设备地址 errorCode == " + type + "--- errorMessage === " + msg);
            }

            @Override
            public void callBackSuccess(int type , Object resultJson) {
                String result = (String) resultJson;
                Logger.d("获取的结果是  result == " + result);
                JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();

                String bluetooth_address = jsonObject.get("bluetooth_address").getAsString();
                String deviceId = jsonObject.get("deviceId").getAsString();
                Logger.d("蓝牙设备地址 === " + bluetooth_address + "--- deviceid === " + deviceId);
                // The dialog closes before bindDevice opens its own.
                tqcProgressDialog1.dismiss();
                bindDevice(activity ,bluetooth_address , deviceId);
            }
        });
    }

    //获取设备情况
    public static void getDeviceList(Map<String , String> headMap , final ResultCallBack callBack) {

        // Only the header map is sent; the body part is null.
        JsonObject jsonObject = CommonUtils.getJsonObject(headMap , null);

        NetOkhttpUtils.connectByPostAsyncTQC(Url.deviceList , NetOkhttpUtils.NETGETSTRING , jsonObject , new ApiCallback() {
            @Override
            public void callBackError(int type , String msg) {
                callBack.failed(type , msg);
            }

            @Override
            public void callBackSuccess(int type , Object successData) {
                String resultJson = (String) successData;
                Logger.d("getDeviceList resultJson == " + resultJson);

                // The decrypted reply must be a JSON array of TQCDevice objects; TypeToken keeps
                // the element type that a plain class literal loses to erasure.
                List<TQCDevice> deviceList = new Gson().fromJson(resultJson , new TypeToken<ArrayList<TQCDevice>>() {
                }.getType());
                Logger.d("NetWordUtil的原始数据集合大小 deviceList ===  " + deviceList.size());
                callBack.success(type , deviceList);
            }
        });
    }


    /*
     * 登录相关操作
     * */
    public static void login(Map<String , String> headMap , final Map<String , String> bodyMap , final ResultCallBack callBack) {
        JsonObject postObject = CommonUtils.getJsonObject(headMap , bodyMap);

        NetOkhttpUtils.connectByPostAsyncTQC(Url.login , NetOkhttpUtils.NETGETSTRING , postObject , new ApiCallback() {
            @Override
            public void callBackError(int type , String msg) {
                Logger.d("登录失败返回结果  errorCode === " + type + "--- errorMessage === " + msg);
                callBack.failed(type , msg);
            }

            @Override
            public void callBackSuccess(int type , Object successObject) {
                //登录成功
                String result = (String) successObject;
                Logger.d("登录成功");
                // The reply must hold token and deviceCount. The phone number stored next comes
                // from the request body, not from the reply.
                JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
                String token = jsonObject.get(ParamCV.token).getAsString();
                String deviceCount = jsonObject.get("deviceCount").getAsString();
                String userPhone = bodyMap.get(ParamCV.userPhone);
                Logger.d("缓存下来的=电话 === " + userPhone);
                CommonUtils.setValueToSP(GameCenterApplication.context , "currentPhone" , "phone" , userPhone);

                // Any deviceCount other than the exact string 0 marks the device list for refresh.
                CacheValue.needToRefresh = !"0".equals(deviceCount);

                CacheValue.token = token;

                // The encoded token is saved under uqToken, the same entry connectByPostAsyncTQC
                // clears on code 666.
                String uqToken = CommonUtils.encoder(token);

                CommonUtils.setValueToSP(GameCenterApplication.context , "uqToken" , "uqToken" ,  uqToken);
                // The caller gets the raw decrypted string, not the parsed object.
                callBack.success(type , successObject);
            }
        });
    }

    public static void sendMsgCode(final String phoneNumber , final String type) {
        Map<String , String> headMap = new HashMap<>();
        headMap.put(ParamCV.address , CommonUtils.getImei());
        headMap.put(ParamCV.token , CacheValue.token);
        Map<String , String> bodyMap = new HashMap<>();
        bodyMap.put(ParamCV.type , type);
        bodyMap.put(ParamCV.phoneNum , phoneNumber);

        JsonObject postJson = CommonUtils.getJsonObject(headMap , bodyMap);
        // Inside both callbacks, type names the int parameter, which hides the method's String
        // type argument.
        NetOkhttpUtils.connectByPostAsyncTQC(Url.checkCode , NetOkhttpUtils.NETGETSTRING , postJson , new ApiCallback() {
            @Override
            public void callBackError(int type , String msg) {
                ToastUtils.showToast(msg , true);
                Logger.d("sendMsgCode  errorCode" + type + "--- errorMessage" + msg);
            }

            @Override
            public void callBackSuccess(int type , Object object) {
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_sendmsg_suc));
                Logger.d("sendMsgCode  state" + type + "--- msg" + object.toString());
            }
        });
    }

    /**
     * type is 1 on success and 2 on error, as produced by connectByPostAsyncTQC; getDeviceList
     * passes a List<TQCDevice> as object, and login passes the reply string.
     */
    public interface ResultCallBack {
        void success(int type , Object object);

        void failed(int type , String msg);
    }
}
