/*
 * Shared constants used across the app: request and result codes, permission request codes, keys
 * for intent extras and stored values, operation tags, verification-code purposes, build mode and
 * channel values, and server URLs. As interface fields they are implicitly public static final.
 */
package com.cybelio.tqccloud.utils;

public interface CV {
    int REQUESTCODE_LOGINTOREGISTER = 1017;//登录界面跳转到注册界面
    int REQUESTCODE_BINDTONETSET = 1018;//绑定设备时跳到wifi界面
    /**
     * The permission request codes 1 to 5 are all distinct, so a permission result can be matched
     * to the request that asked for it.
     */
    int READ_EXTERNAL_STORAGE = 1;
    int READ_PHONE_STATE = 2;
    int WRITE_EXTERNAL_STORAGE = 4;
    int CAMERA = 3;
    /**
     * This matches the starting value of CacheValue.sendCodeTime.
     */
    int COUNTDOWN_VALUE = 60;

    int BLUETOOTH = 5;

    /**
     * Operation tags repeat values across groups, for example register and enter are both "1", so
     * a tag has meaning only together with the key it is stored under.
     */
    String bindTQCWallet = "3";
    String unBindTQCWallet = "4";
    String updatePwd = "2";
    String register = "1";
    String forgetPassword = "7";
    String bindwx = "5";
    String unBindTQCDevice = "8";
    /**
     * The string value, not the constant name, identifies the stored entry, so the writer and the
     * reader must use the same constant.
     */
    String BLUE_TOOTH_ADDRESS = "blueToothAddress";
    String mode = "mode";
    String TIPTYPE = "tiptype";
    String enter = "1";
    String outer = "2";
    String TransportTQC = "6";
    String tqcNumber = "tqcNumber";
    String fee = "fee";
    String DEVICE = "device";
    String password = "password";
    String check_net_work = "check_net_work";
    String bindWallet = "bindWallet";
    String feeRage = "feeRage";
    String extractRecord = "extractRecord";
    String unBindWallet = "unBindWallet";
    String recordPw = "recordPw";

    String ACCOUNT = "account";
    String ACCOUNTS = "accountS";
    String ACCOUNT_PASSWORD = "account_password";
    String ACCOUNT_NAME = "account_name";
    String ACCOUNT_IMAGEPATH = "account_imagepath";
    String TELEPHONE = "telephone";
    String HASLOGIN = "hasLogin";
    String HASBIND_DEVICE = "hasBindDevice";
    String NEED_AGREE = "needAgree";
    String HASBIND_SCORE = "hasBindScore";
    String TOKEN = "uqToken";

    String HuaWei = "HuaWeiSystem";
    String meinv = "meinv";
    String sortByOnline = "sortByOnline";
    String sortByTQC = "sortByTQC";
    String sortByName = "sortByName";
    String sortByDate = "sortByDate";
    String sortType = "sortType";
    String GameCenterLaunchCollect = "GameCenterLaunchCollect";
    String UQMODE = "UQMODE";

    String INTENT_EXTRA_KEY_QR_SCAN = "qr_scan_result";
    /**
     * Request codes 1010 to 1014 and result codes 1015 to 1016 sit beside 1017 and 1018 above, so
     * none of them collide.
     */
    int REQCODE_FROM_CAPTURE_DEVICE = 1012;
    int REQCODE_FROM_CAPTURE_SCORE = 1013;
    int REQCODE_FROM_BINDSCORE_ACTIVITY = 1014;
    int REQCODE_FROM_SENDCODE_BY_BINDSCORE = 1010;
    int REQCODE_FROM_SENDCODE_BY_UNBINDSCORE = 1011;
    int RESULTCODE_SENDCODE_SUC = 1015;
    int RESULTCODE_SENDCODE_FAIL = 1016;
    //注册验证码-用途
    String SENDCODE = "SENDCODE";
    String SENDCODE_REGIST = "SENDCODE_REGIST";
    String SENDCODE_FORGETPW = "SENDCODE_FORGETPW";
    String SENDCODE_UPDATEPW = "SENDCODE_UPDATEPW";
    String SENDCODE_BINDWX = "SENDCODE_BINDWX";
    String SENDCODE_BINDWALLET = "SENDCODE_BINDWALLET";
    String SENDCODE_UNBINDWALLET = "SENDCODE_UNBINDWALLET";
    String SENDCODE_UNBINDDEVICE = "SENDCODE_UNBINDDEVICE";
    String SENDCODE_TRANSPORTTQC = "SENDCODE_TRANSPORTTQC";

    String WalletAddress = "WalletAddress";
    /**
     * Tip types 1000 and 1001 stay clear of the 1010 to 1018 request codes.
     */
    int TIPTYPE_DEVICE = 1000;
    int TIPTYPE_SCOREACCOUNT = 1001;
    int unBindDevice = 170;
    int request_bindWallet = 187;

    /**
     * 应用拆分
     */
    String APK_MODE = "ApkMode";
    /**
     * These are the values for CacheValue.apkMode; it starts at 0 and so reads as test mode until
     * it is assigned.
     */
    int APK_MODE_TEST = 0;
    int APK_MODE_NORMAL = 1;
    int RESULT_CODE_QR_SCAN = 0xA1;

    /**
     * 渠道拆分
     */
    String BUILD_TAIQI = "taiqi";
    String BUILD_JINGDONG = "jd";


    /**
     * The game-center and news entries share one value, and the three agreement entries share
     * another.
     */
    String URL_TQC_MAIN = "http://tq.cloudvendor.example/";

    String URL_TQC_GAMECENTER = "http://allweb.gamesite.example/";

    String URL_TQC_NEWS = "http://allweb.gamesite.example/";

    String URL_TQC_LAWDEFINE = "http://www.gamesite.example/html/agreement.html";
    String URL_TQC_PUBLISHRULE = "http://www.gamesite.example/html/agreement.html";
    String URL_TQC_HELP = "http://www.gamesite.example/html/agreement.html";


    String URL_APK_DOWNLOAD = "https://downloadhqol.gamesite.example/hqol/app-test1.0.2.apk";
}
