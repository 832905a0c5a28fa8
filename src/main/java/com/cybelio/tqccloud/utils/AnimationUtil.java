/*
 * Factories that return alpha and translate animations with the given duration; starting them on a
 * view is left to the caller.
 */
package com.cybelio.tqccloud.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    public static Animation getAlphaAnimation(int fromAlpha, int toAlpha, long duration){
        // The int alphas widen to float, so only whole values can be passed: 0 to 1 fades from
        // transparent to opaque over duration milliseconds.
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        return animation;
    }

    public static Animation getTranslateAnimation(int startOffsetX, int endOffsetX, int startOffsetY, int endOffsetY,
                                                  long duration){
        TranslateAnimation animation = new TranslateAnimation(startOffsetX, endOffsetX, startOffsetY, endOffsetY);
        animation.setDuration(duration);
        return animation;
    }
}
