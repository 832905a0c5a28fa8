/*
 * Static helpers used across the app: preference storage, Base64 and MD5 encoding, resource
 * lookup, permission and scanner launch, device sorting, input checks, version checks, unit
 * conversion and a double-press exit. Most methods stand alone, but several read the application
 * context that is captured once in a static field. The loading dialog, the exit timing and the
 * pattern and matcher pair live in static state that every caller shares. startTimer writes a
 * per-flag countdown into CacheValue.timerMap from a background thread, so other code can poll
 * that map for the seconds left.
 */
package com.cybelio.tqccloud.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.callback.DownloadListener2;
import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.bean.TQCDevice;
import com.cybelio.tqccloud.bean.User;
import com.cybelio.tqccloud.libs.zxing.activity.CaptureActivity;
import com.cybelio.tqccloud.ui.activity.LoginActivity;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.web3j.abi.datatypes.Address;

public class CommonUtils {
    /**
     * Read once when the class loads, so GameCenterApplication.context must already be set before
     * any member here is first used; methods without a Context parameter rely on it.
     */
    private static Context context = GameCenterApplication.context;
    /**
     * One dialog shared by every showLoadingView call; it is replaced only when a different
     * activity asks for it.
     */
    private static ProgressDialog progressDialog;

    /**
     * Lookup table for toHexString: a nibble value from 0 to 15 picks its lowercase hex digit.
     */
    private static final String HEX_CHARS = "0123456789abcdef";

    /**
     * TQC设备排序的字段
     */
    public static final String sortByName = "sortByName";
    /**
     * These keys pick a branch in sortList's type argument; any other value returns an unsorted
     * copy.
     */
    public static final String sortByDate = "sortByDate";
    public static final String sortByOnline = "sortByOnline";
    public static final String sortByTqc = "sortByTqc";

    // Email Pattern
    private static final String EMAIL_PATTERN = "^[a-zA-Z0-9#_~!$&'()*+,;=:.\"(),:;<>@\\[\\]\\\\]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$";

    // Telephone Pattern
    private static final String PHONENUMBER_PATTERN = "^[0-9]{11}$";
    /**
     * Shared by validateEmail and validatePhone, and both overwrite these fields on every call.
     */
    private static Pattern pattern;
    private static Matcher matcher;

    public static boolean enabled = false;

    /**
     * Returns "" rather than null when the key is absent from the preference file named by flag.
     */
    public static String getValueFromSP(Context context, String flag, String key) {
        SharedPreferences sp = context.getSharedPreferences(flag, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static void setValueToSP(Context context, String flag, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(flag, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply() writes to disk in the background, but later reads see the new value at once.
        editor.apply();
    }

    /**
     * A null list writes nothing.
     */
    public static void setDataListToSP(Context context, String flag, String key, List<User> userList) {
        if(userList != null){
            SharedPreferences sp = context.getSharedPreferences(flag, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            Gson gson = new Gson();
            String usersListJSON = gson.toJson(userList);
            // Clears every entry in the flag file, not just key, so any other values stored under
            // the same flag are lost on each save.
            editor.clear();
            editor.putString(key, usersListJSON);
            editor.apply();
        }
    }

    /**
     * Falls back to an empty list when the key was never written, so callers need not check for
     * null.
     */
    public static List<User> getDataListFromSP(Context context, String flag, String key) {
        SharedPreferences sp = context.getSharedPreferences(flag, Context.MODE_PRIVATE);
        List<User> usersList = new ArrayList<>();
        String usersListJSON = sp.getString(key, null);
        if (usersListJSON != null) {
            Gson gson = new Gson();
            // The TypeToken keeps the List<User> generic type, which Gson needs to build User
            // elements instead of generic maps.
            Type listType = new TypeToken<List<User>>() {
            }.getType();
            usersList = gson.fromJson(usersListJSON, listType);
        }

        return usersList;
    }

    public static void startTimer(final String flag) {
        Logger.d("startTimer flag == " + flag);
        // A flag already in the map means its countdown is running, so a second call is ignored
        // instead of starting a parallel thread.
        if (!CacheValue.timerMap.containsKey(flag)) {
            Logger.d("startTimer CacheValue.timerMap == " + CacheValue.timerMap);
            // Seeded before the thread starts, so a caller that checks the map right after this
            // call sees the full value.
            CacheValue.timerMap.put(flag, CV.COUNTDOWN_VALUE);
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    int time = CV.COUNTDOWN_VALUE;
                    while (time > 0) {
                        Logger.d("startTimer flag == " + flag + "--- time === " + time);
                        // One tick per second; after each tick the map holds the seconds
                        // remaining, for example the full value minus 1 after the first second.
                        SystemClock.sleep(1000);
                        time--;
                        CacheValue.timerMap.put(flag, time);
                    }
                    Logger.d("startTimer CacheValue.timerMap.remove(flag)");
                    // Removing the flag marks the countdown as finished and lets the same flag be
                    // started again.
                    CacheValue.timerMap.remove(flag);
                }
            }.start();
        }
    }

    public static void closeDialog(ProgressDialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Uses the platform default charset and NO_WRAP, so the result has no line breaks; returns
     * null, not "", for null or empty input.
     */
    public static String encoder(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Reverses encoder; malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static String decoder(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        return new String(Base64.decode(text.getBytes(), Base64.NO_WRAP));
    }

    public static String getResString(int resid) {
        return context.getResources().getString(resid);
    }

    public static String getResString(String resName) {
        // getIdentifier returns 0 when no string resource has this name, and getString(0) then
        // throws Resources.NotFoundException.
        int resid = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return context.getResources().getString(resid);
    }

    /**
     * 给字符串中的一位数字前补0
     */
    public static String addZero(String text) {
        // Start positions of lone digits are gathered first, because inserting while the matcher
        // runs would shift its offsets.
        List<Integer> startIndexs = new ArrayList<>();
        // The pattern is greedy, so each match is a whole run of consecutive digits; only runs of
        // length one get padded.
        Pattern p = Pattern.compile("[0-9]+([0-9]+)?");
        Matcher m = p.matcher(text);
        while (m.find()) {
            if (m.group().length() == 1) {
                startIndexs.add(m.start());
            }
        }

        StringBuffer stringBuffer = new StringBuffer(text);
        int index = 0;
        for (Integer i : startIndexs) {
            // Each insert shifts every later position right by one, hence the running offset. For
            // "9:5" the starts are 0 and 2: inserting at 0 gives "09:5", then inserting at 2+1=3
            // gives "09:05". The single-entry branch is the same insert with offset 0.
            if (startIndexs.size() == 1) {
                stringBuffer.insert(i, "0");
            } else {
                stringBuffer.insert(i + index, "0");
                index += 1;
            }
        }

        return stringBuffer.toString();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        NetworkInfo etherNetInfo = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_ETHERNET);
        // Ethernet is checked first and also counts as true; mobile data alone returns false.
        if (etherNetInfo != null && etherNetInfo.isConnected()) {
            return true;
        } else if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * 跳转到登录界面
     */
    public static void goToLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        // The start comes from the application context, which has no activity task of its own, and
        // Android rejects such starts without this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static ProgressDialog showLoadingView(Activity activity) {
        // A new dialog is built whenever the caller is a different activity, so the dialog always
        // attaches to the caller's own window.
        if (progressDialog == null || progressDialog.getOwnerActivity() != activity) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setOwnerActivity(activity);
        }
        // The back key and outside touches do not close it; callers close it with stopLoadingView
        // or closeDialog.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    public static void stopLoadingView(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * 判断是否有相应的权限组
     */
    public static boolean checkPermission(String permissionGroup) {
        // Checked against the application context, so the result holds for the whole app, not for
        // one activity.
        return ContextCompat.checkSelfPermission(context, permissionGroup) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获得相应的权限
     */
    public static void getPermission(int requestCase, Activity activity, String permission) {
        // Asynchronous: the answer arrives in the activity's onRequestPermissionsResult with
        // requestCase as its request code.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCase);
    }

    /**
     * 下载APK
     */
    public static void downApk(String url, DownloadListener2 downloadListener) {
        // An empty or blank url falls back to a fixed download address.
        if (isEmpty(url)) {
            url = "https://downloads.example/app/app-test1.0.2.apk";
        }
        NetOkhttpUtils.download(url, downloadListener);
    }

    /**
     * 启动扫描
     */
    public static void startScan(Activity activity, int tipStyle) {
        Intent scanIntent = new Intent(activity, CaptureActivity.class);
        scanIntent.putExtra("tiptype", tipStyle);
        // The scan result comes back to the activity's onActivityResult under
        // CV.REQCODE_FROM_CAPTURE_DEVICE.
        activity.startActivityForResult(scanIntent, CV.REQCODE_FROM_CAPTURE_DEVICE);
    }

    public static byte[] md5(String s) {
        // Hashes the string's bytes in the platform default charset, so non-ASCII text can hash
        // differently on a device with another default.
        return md5(s.getBytes());
    }

    public static String md5Hex(String s) {
        return toHexString(md5(s));
    }

    public static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            // The byte is sign-extended to int before >>> 4, and & 0x0F keeps only the high
            // nibble. For example, byte -1 gives 0x0FFFFFFF & 0x0F = 15, which is 'f', and the low
            // nibble gives another 'f'.
            sb.append(HEX_CHARS.charAt((b[i] >>> 4) & 0x0F));
            sb.append(HEX_CHARS.charAt(b[i] & 0x0F));
        }
        return sb.toString();
    }

    public static String toHex(byte[] input) {
        StringBuffer md5str = new StringBuffer();
        for (int i = 0; i < input.length; i++) {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff" and the output
            // matches toHexString.
            md5str.append(String.format("%02x", input[i]));
        }
        return md5str.toString();
    }

    public static byte[] md5(byte[] data) {
        return getDigest().digest(data);
    }

    /**
     * A new MessageDigest is made on each call because the instances keep state;
     * NoSuchAlgorithmException is rethrown unchecked.
     */
    static MessageDigest getDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取SIM卡的国家码
     */
    public static String getCountryZipCode(Context context) {
        String CountryID = "";
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives the SIM's ISO country code, upper-cased here to match the table
        // entries; it can be empty when there is no SIM.
        CountryID = manager.getSimCountryIso().toUpperCase();
        Logger.d("CountryID--->>>" + CountryID);

        // Each entry reads "code,ISO": the second field is matched against the SIM country and the
        // first field is returned.
        String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            String[] codeAndCountry = countryCodes[i].split(",");
            if (codeAndCountry[1].trim().equals(CountryID.trim())) {
                CountryZipCode = codeAndCountry[0];
                break;
            }
        }
        // With no SIM match the value stays empty, so the fixed default "86" is returned instead.
        if (CountryZipCode.isEmpty()) {
            CountryZipCode = "86";
        }

        Logger.d("CountryCode--->>>" + CountryZipCode);
        return CountryZipCode;
    }

    /**
     * 验证邮箱
     */
    public static boolean validateEmail(String email) {
        // The pattern is compiled again on every call and stored in the shared static fields.
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * 验证手机号
     */
    public static boolean validatePhone(String telephoneNumber) {
        // Accepts exactly 11 ASCII digits, with no plus sign, spaces or dashes.
        pattern = Pattern.compile(PHONENUMBER_PATTERN);
        matcher = pattern.matcher(telephoneNumber);
        return matcher.matches();
    }

    public static void doscan(Activity activity, int tipType) {
        // With the permission granted the scanner opens at once; otherwise only the request is
        // made, and another doscan call is needed after CV.CAMERA comes back granted.
        if (CommonUtils.checkPermission(Manifest.permission.CAMERA)) {
            startScan(activity, tipType);
        } else {
            CommonUtils.getPermission(CV.CAMERA, activity, Manifest.permission.CAMERA);
        }
    }

    public static void removeSelfFromParent(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            // Detaching the view lets it be added to a new parent; adding a view that still has a
            // parent throws IllegalStateException.
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(view);
            }
        }
    }

    static class TQCDeviceComparator implements Comparator<TQCDevice> {
        /**
         * A Collator for the China locale orders names by that locale's rules instead of by raw
         * char codes.
         */
        Collator cmp = Collator.getInstance(java.util.Locale.CHINA);
        Comparator comparator = Collator.getInstance(Locale.CHINA);

        @Override
        public int compare(TQCDevice o1, TQCDevice o2) {
            return cmp.compare(o1.getDeviceName(), o2.getDeviceName());
        }

    }

    /**
     * 设备列表排序
     * type 排序规则类型
     */
    public static List<TQCDevice> sortList(String type, List<TQCDevice> list) {
        // Sorts a copy, so the caller's list keeps the server's order for sorting by date.
        list = new ArrayList<>(list);
        /*根据设备名称排序*/
        if (sortByName.equals(type)) {
            // Collections.sort is stable, so devices with equal names keep their earlier order.
            Collections.sort(list, new TQCDeviceComparator());
        }
        /*按日期时保持原顺序*/
        else if (sortByDate.equals(type)) {
        }
        /*根据在线状态按名称排序*/
        else if (sortByOnline.equals(type)) {
            // The name sort runs first, so each online-status group comes out in name order.
            list = sortList(sortByName, list);
            List<TQCDevice> returnList = new ArrayList<>();
            int index = 0;
            for (TQCDevice device : list) {
                // Status "0" devices go to the front, right after any earlier "0" devices, while
                // "1" devices are appended to the end. Example: A(1), B(0), C(0) after the name
                // sort become [A], then [B,A], then [B,C,A].
                if (device.getOnlineStatus().equals("0")) {
                    returnList.add(index, device);
                    index++;
                } else if (device.getOnlineStatus().equals("1")) {
                    returnList.add(returnList.size(), device);
                }
            }
            return returnList;
        }
        /*根据TQC数量排序*/
        else if (sortByTqc.equals(type)) {
            Collections.sort(list, new Comparator<TQCDevice>() {
                @Override
                public int compare(TQCDevice o1, TQCDevice o2) {
                    // Compared as numbers in ascending order, so the smallest TQC count comes
                    // first.
                    Double m1 = Double.valueOf(o1.getTqcNumber());
                    Double m2 = Double.valueOf(o2.getTqcNumber());

                    return Double.compare(m1, m2);
                }
            });
        }
        return list;
    }

    /**
     * Cuts the decimals to at most four places without rounding: "3.1415926" gives "3.1415" and
     * "2.5" stays "2.5". Input with no dot, or with more than one dot, returns only the text
     * before the first dot, so "1.2.3" gives "1".
     */
    public static String splitStr(String str) {
        String str1;
        String[] dataArray = str.split("\\.");
        if (dataArray.length == 2) {
            if (dataArray[1].length() > 4) {
                dataArray[1] = dataArray[1].substring(0, 4);
            }
            str1 = dataArray[0] + "." + dataArray[1];
        } else {
            str1 = dataArray[0];
        }
        return str1;
    }

    public static String getImei() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs READ_PHONE_STATE; when it returns null, the hardware serial is used
        // instead.
        String imei = tm.getDeviceId();
        Logger.d("getImei:" + imei);
        if (imei == null) {
            imei = Build.SERIAL;
            Logger.d("getImei_new:" + imei);
        }
        return imei;
    }

    /**
     * 根据Map生成Json串
     * map中的参数是相应key的值
     */
    public static JsonObject getJsonObject(Map<String, String> map, Map<String, String> bodyMap) {
        // With a null map the result is an empty object, even if bodyMap has entries.
        JsonObject jsonObject = new JsonObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsonObject.addProperty(entry.getKey(), entry.getValue());
            }
            if (bodyMap != null && bodyMap.size() > 0) {
                JsonObject bodyObject = new JsonObject();
                for (Map.Entry<String, String> entry : bodyMap.entrySet()) {
                    bodyObject.addProperty(entry.getKey(), entry.getValue());
                }
                // bodyMap is stored as a JSON string value, not as a nested object, so a reader
                // gets text it has to parse again, for example
                // {"a":"1","bodyData":"{\"k\":\"v\"}"}.
                jsonObject.addProperty("bodyData", bodyObject.toString());
            }

        }
        return jsonObject;
    }

    /**
     * Double-press exit: the first call opens a two-second window, and a second call inside it
     * kills the process. Trace: a call at t=0 sets time1=0 and canOut=false; a call at 1500 ms
     * sees a difference of 1500 and exits; a call at 3000 ms sets canOut instead and restarts the
     * window from 3000.
     */
    public static void quit() {
        ToastUtils.showToast(getResString(R.string.gamecenter_quit));
        // canOut true means no window is open; the toast is shown on every call either way.
        if (!canOut) {
            time2 = System.currentTimeMillis();
            long timedifference = time2 - time1;
            if (timedifference > 2000) {
                canOut = true;
            }
            if (timedifference > 0 && timedifference < 2000) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        if (canOut) {
            time1 = System.currentTimeMillis();
            canOut = false;
        }

    }

    /**
     * Starts true so that the very first call opens a window instead of measuring against time1 =
     * 0.
     */
    private static boolean canOut = true;
    private static long time1, time2;

    public static boolean isEmpty(String str) {
        // Strings made only of whitespace count as empty, unlike TextUtils.isEmpty used elsewhere
        // in this class.
        return str == null || str.trim().length() == 0;
    }

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 10.3 dp at
        // density 2.0 is 20.6 + 0.5 = 21.1, so 21 px. Negative inputs round toward zero instead.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * sp 转 px
     */
    public static int sp2px(Context context, float spValue) {
        // scaledDensity includes the user's font-size setting, so sp results grow with it while dp
        // results do not.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * px 转 dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * px 转 sp
     */
    public static int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * Returns the text of web3j's Address for input that passes, or null after showing errorMsg as
     * a toast; an errorMsg of 0 suppresses the toast.
     */
    public static String checkAddress(String walletAddress, int errorMsg) {
        String officeAddress = null;
        try {
            //小写
            walletAddress = walletAddress.toLowerCase();
            //去掉0x
            if (walletAddress.startsWith("0x") || walletAddress.startsWith("0X")) {
                walletAddress = walletAddress.substring(2);
            }
            Logger.d("walletAddress 转换后 === " + walletAddress);
            //判断是否全为十六进制字符
            if (!Pattern.compile("^[0-9a-f]+$")
                    .matcher(walletAddress).find()) {
                Logger.d("正则不匹配");
                if (errorMsg != 0) {
                    ToastUtils.showToast(errorMsg, true);
                }
            } else {
                Logger.d("walletAddress == " + walletAddress + " --- " + walletAddress.length());
                //检查是否是官方钱包
                if (walletAddress.length() == 40 || walletAddress.length() == 42) {
                    Address address = new Address(walletAddress);
                    Logger.d("官方钱包 === " + address);
                    officeAddress = address.toString();
                } else {
                    Logger.d("地址长度不合法");
                    if (errorMsg != 0) {
                        ToastUtils.showToast(errorMsg, true);
                    }
                }
            }
        } catch (NumberFormatException e) {
            if (errorMsg != 0) {
                ToastUtils.showToast(errorMsg, true);
            }
            Logger.d("非官方钱包：" + e.toString());
        }
        return officeAddress;
    }



    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Activity activity) {
        // The decor view's window token identifies the activity's window, so the keyboard hides no
        // matter which view has focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().
                getWindowToken(), 0);
    }

    public static void openTimer(Button button, long mills, long totalTime) {
    }

    /**
     * 在UI线程中执行方法
     */
    public static void runOnUIThread(Runnable runnable) {
        // post always queues the runnable, so it runs later on the main thread even when this is
        // called from the main thread.
        GameCenterApplication.mainHandler.post(runnable);
    }
    class MyCountDownTimer extends CountDownTimer {
        private Button button;
        public MyCountDownTimer(Button button, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            this.button = button;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Accepts 8 to 12 ASCII letters or digits only; any symbol or space fails.
     */
    public static boolean validatePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        } else {
            if (password.length() >= 8 && password.length() <= 12) {
                if(password.matches("[a-zA-Z0-9]{8,12}")){
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * 获取版本号
     * @return 当前应用的版本号
     */
    public static String getVersionName(Context context) {
        // Returns "" if the package lookup fails; getVerName behaves the same way.
        PackageManager manager =context.getPackageManager();
        String version = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Sorts a[minIndex..maxIndex] in place, both ends inclusive, so call it with 0 and a.length -
     * 1. The first element is the pivot, and the range is empty when minIndex > maxIndex.
     */
    public static void quickSort(int[] a, int minIndex, int maxIndex){
        if(minIndex > maxIndex) return;
        int min = minIndex;
        int max = maxIndex;
        int base = a[minIndex];
        while(minIndex < maxIndex){
            // Scanning from the right first means the meeting point holds a value no larger than
            // base, so swapping that value into the pivot slot keeps the partition valid.
            while(base <= a[maxIndex] && minIndex < maxIndex){
                maxIndex--;
            }
            while(base >= a[minIndex] && minIndex < maxIndex){
                minIndex++;
            }
            if(minIndex < maxIndex){
                int temp = a[maxIndex];
                a[maxIndex] = a[minIndex];
                a[minIndex] = temp;
            }
        }
        // The pivot moves to where the two scans met, and neither half includes it. Trace [3,1,2]:
        // the right scan stops at 2, the left scan meets it there, 2 goes to slot 0 and 3 to slot
        // 2, giving [2,1,3].
        a[min] = a[minIndex];
        a[minIndex] = base;
        quickSort(a, min, minIndex - 1);
        quickSort(a, maxIndex + 1, max);

    }

    /**
     * Compares dotted "major.minor.patch" strings field by field and returns true only when the
     * server version is higher. For "1.2.3" against "1.3.0" the majors are equal and minor 2 < 3,
     * so the result is true; "1.2.3" against "1.2.3" gives false. Either side without exactly
     * three fields gives false, and a non-numeric field throws NumberFormatException.
     */
    public static boolean needUpdate(String clientVersion,String serverVersion){
        boolean isNeed = false;
        Logger.d("clientv:"+clientVersion+",serverv:"+serverVersion);
        String[] clientV = clientVersion.split("\\.");
        String[] serverV = serverVersion.split("\\.");
        if(clientV.length == 3 && serverV.length == 3){
            Logger.d("douwei 3duan");
            int cv1 = Integer.valueOf(clientV[0]);
            int sv1 = Integer.valueOf(serverV[0]);
            int cv2 = Integer.valueOf(clientV[1]);
            int sv2 = Integer.valueOf(serverV[1]);
            int cv3 = Integer.valueOf(clientV[2]);
            int sv3 = Integer.valueOf(serverV[2]);
            if(cv1 <= sv1){
                if(cv1 == sv1){
                    if(cv2 <= sv2){
                        if(cv2 == sv2){
                            if(cv3 < sv3){
                                isNeed = true;
                            }else{
                                isNeed = false;
                            }
                        }else{
                            isNeed = true;
                        }
                    }else{
                        isNeed = false;
                    }
                }else{
                    isNeed = true;
                }

            }else{
                isNeed = false;
            }
        }else{
            Logger.d("buwei 3duan");
        }

        return isNeed;
    }

    /**
     * 获取版本号
     * @return 当前应用的版本号
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * 获取版本Code
     */
    public static int getVersionCode(Context context) {
        // Returns 0 if the package lookup fails.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getDeviceIdFromPermission(){
        String id = null;
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Returns the raw device id, which may be null; unlike getImei, there is no fallback.
            id = telephonyManager.getDeviceId();
            return id;
    }



    /**
     * 读取应用的meta-data
     */
    public static Object getMetaData(String key){
        Object object = null;
        Context appContext = GameCenterApplication.context;
        try {
            ApplicationInfo appInfo = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            // The value keeps its manifest type, so callers cast it themselves; an absent key
            // gives null.
            object = appInfo.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup returns the string "null", not a null reference.
            object = "null";
            e.printStackTrace();
        }
        return object;
    }
}
