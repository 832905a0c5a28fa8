/*
 * Shows short or long toasts through the application context, so callers need no Activity; as with
 * any Toast, the call must run on a thread with a Looper, normally the main thread.
 */
package com.cybelio.tqccloud.utils;

import android.widget.Toast;

import com.cybelio.tqccloud.base.GameCenterApplication;

/**
 * Toasts on the application context. The boolean picks the long duration.
 */
public class ToastUtils {

    public static void showToast(String text) {
        showToast(text, false);
    }

    public static void showToast(String text, boolean longTime) {
        Toast.makeText(GameCenterApplication.context, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        showToast(resId, false);
    }

    public static void showToast(int resId, boolean longTime) {
        Toast.makeText(GameCenterApplication.context, resId, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
