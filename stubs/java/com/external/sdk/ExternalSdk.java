// Stand-in for the external SDK that GameCenterApplication initialises on Huawei systems
// (the real SDK is not available here). It only logs that it was called.
package com.external.sdk;

import android.content.Context;
import android.util.Log;

public class ExternalSdk {

    public static void init(Context context) {
        Log.i("ExternalSdk", "stand-in: init does nothing");
    }
}
