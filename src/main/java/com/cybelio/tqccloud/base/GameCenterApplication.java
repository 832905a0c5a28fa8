/*
 * Sets up process-wide state at each app start. The native tqc library loads with the class.
 * onCreate then publishes the application context and a Handler as static fields, picks the
 * logging mode and optional SDK start from a metadata flag, and lets a native check switch on
 * CommonUtils.enabled. Finally it configures Url from the UQMODE metadata and resets the resources
 * to a default configuration.
 */
package com.cybelio.tqccloud.base;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;

import com.external.sdk.ExternalSdk;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.JniUtils;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.Url;

public class GameCenterApplication extends Application {
    public static Handler mainHandler;
    public static Context context;

    static {
        System.loadLibrary("tqc");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // onCreate runs on the main thread, so this Handler posts to the main looper.
        mainHandler = new Handler();
        Object isHuaWeiSystem = CommonUtils.getMetaData("HuaWeiSystem");
        if (isHuaWeiSystem != null && (Boolean) isHuaWeiSystem) {
            Logger.logMode = true;
            ExternalSdk.init(this); // 华为系统使用
        } else {
            Logger.logMode = false;
        }

        String needCheckSignature = JniUtils.z(this);
        if (needCheckSignature.equals("z")) {
            CommonUtils.enabled = true;
        }
        Url.init(CommonUtils.getMetaData("UQMODE"));

        Resources res = super.getResources();
        Configuration config = new Configuration();  //Resources获取Configuration，设置为默认的Configuration
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
