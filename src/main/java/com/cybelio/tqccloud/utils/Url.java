/*
 * Holds every server address as a static string that stays null until init runs. init also records
 * the build mode in CacheValue.apkMode. It passes each address through host, which replaces the
 * scheme and host with the tqc.server value when that property is set.
 */
package com.cybelio.tqccloud.utils;

/**
 * 服务器地址: the API calls and web pages, on the hosts in CV. The system property "tqc.server"
 * (for example http://127.0.0.1:8123/) points every address at a server on this machine instead.
 */
public class Url {
    public static String FAQ, Game, News, agreement, bindrole;
    public static String appversion, appversionChannel, bindDevice, bindPurse, bingPurseStatus,
            checkActiveconfig, checkCode, commitPwd, decodeBlu, deviceList, findPwd, grantHistory,
            grantdeviceTqc, login, reboot, register, transferFee, transportTQC, unbindDevice,
            unbindPurse, updateDeviceName, updatePwd;

    private static String server;

    public static void init(Object uqMode) {
        // Both sides go through String.valueOf, so uqMode may be a number or a string; anything
        // that does not match APK_MODE_TEST, null included, selects normal mode.
        CacheValue.apkMode = String.valueOf(CV.APK_MODE_TEST).equals(String.valueOf(uqMode))
                ? CV.APK_MODE_TEST : CV.APK_MODE_NORMAL;
        // Read on every init, so the property must be set before init runs to take effect.
        server = System.getProperty("tqc.server");

        FAQ = host(CV.URL_TQC_HELP);
        agreement = host(CV.URL_TQC_LAWDEFINE);
        Game = host(CV.URL_TQC_GAMECENTER) + "game/index.html";
        News = host(CV.URL_TQC_NEWS) + "news/index.html";
        bindrole = host(CV.URL_TQC_GAMECENTER) + "bindrole/index.html";

        String api = host(CV.URL_TQC_MAIN) + "api/";
        appversion = api + "appversion";
        appversionChannel = api + "appversionChannel";
        bindDevice = api + "bindDevice";
        bindPurse = api + "bindPurse";
        bingPurseStatus = api + "bingPurseStatus";
        checkActiveconfig = api + "checkActiveconfig";
        checkCode = api + "checkCode";
        commitPwd = api + "commitPwd";
        decodeBlu = api + "decodeBlu";
        deviceList = api + "deviceList";
        findPwd = api + "findPwd";
        grantHistory = api + "grantHistory";
        grantdeviceTqc = api + "grantdeviceTqc";
        login = api + "login";
        reboot = api + "reboot";
        register = api + "register";
        transferFee = api + "transferFee";
        transportTQC = api + "transportTQC";
        unbindDevice = api + "unbindDevice";
        unbindPurse = api + "unbindPurse";
        updateDeviceName = api + "updateDeviceName";
        updatePwd = api + "updatePwd";
    }

    /** The address as written in CV, or the same path on the server that "tqc.server" names. */
    private static String host(String url) {
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
    }
}
