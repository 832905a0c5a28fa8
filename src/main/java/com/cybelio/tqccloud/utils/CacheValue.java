/*
 * Process-wide static cache shared between screens: login state, token, phone, device list and
 * countdown values are read and written directly, with no synchronization. Everything here resets
 * when the process restarts.
 */
package com.cybelio.tqccloud.utils;

import android.app.Activity;
import android.widget.ImageView;

import com.cybelio.tqccloud.bean.TQCDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 功能描述：缓存数据
 */
public class CacheValue {

    public static List<TQCDevice> tqcDeviceList;// 缓存设备信息列表
    public static Activity mainActivity;   // 缓存主界面activity实例
    public static Vector<ImageView> vector;
    public static String token;
    public static String phone;// 用户手机号
    public static String tQCNum;
    public static boolean needToRefresh = false;
    public static boolean justBindedDevice = false;
    public static boolean logined;// 用户是否登录
    public static Map<String,Integer> timerMap = new HashMap<>();
    public static boolean hasBindPack = false;
    public static int sendCodeTime = 60;
    public static int apkMode;  // 缓存测试或者正常模式
}
