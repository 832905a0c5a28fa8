/*
 * Shows the advertisement images prepared earlier in CacheValue.vector. It then moves on to login
 * or the main screen after three seconds, on the skip button, or after an image tap. imageMap,
 * passed in the Intent, maps each image view's tag to its click address. All three paths end in
 * turnToNextActivity, which cancels the pending timer and ignores repeat calls once the activity
 * is finishing.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.base.GameCenterApplication;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告页：显示闪屏页预加载的广告图片，点击打开广告地址，几秒后或跳过后进入登录或首页
 */
public class ADActivity extends AppCompatActivity implements View.OnClickListener {

    private static final long SHOW_TIME = 3000;

    private Map<String, String> imageMap;
    private Handler handler = new Handler();

    private Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            turnToNextActivity();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        imageMap = (Map<String, String>) getIntent().getSerializableExtra("imageMap");
        if (imageMap == null) {
            // Without the extra an empty map is used, so a tap on an image only skips.
            imageMap = new HashMap<>();
        }
        LinearLayout container = findViewById(R.id.ll_ad);
        if (CacheValue.vector != null) {
            for (ImageView image : CacheValue.vector) {
                // A view can have only one parent, so each image is detached from any earlier
                // layout before it is added here.
                CommonUtils.removeSelfFromParent(image);
                image.setOnClickListener(this);
                // Height 0 with weight 1 shares the container equally; with two images, each gets
                // half.
                container.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
        }
        findViewById(R.id.tv_skip).setOnClickListener(this);
        handler.postDelayed(nextRunnable, SHOW_TIME);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.tv_skip) {
            // The lookup uses the view's tag; with no entry or an empty address, the tap just
            // moves on to the next screen.
            String clickUrl = imageMap.get(v.getTag());
            if (!TextUtils.isEmpty(clickUrl)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
            }
        }
        turnToNextActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer from firing after the activity is gone.
        handler.removeCallbacks(nextRunnable);
    }

    /**
     * 跳到登录或者首页
     */
    private void turnToNextActivity() {
        if (isFinishing()) {
            return;
        }
        handler.removeCallbacks(nextRunnable);
        // The stored token is decoded before use; an empty result means there is no saved login.
        String uqToken = CommonUtils.decoder(CommonUtils.getValueFromSP(GameCenterApplication.context, "uqToken", "uqToken"));
        if (TextUtils.isEmpty(uqToken)) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            CacheValue.token = uqToken;
            CacheValue.phone = CommonUtils.getValueFromSP(GameCenterApplication.context, "currentPhone", "phone");
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
