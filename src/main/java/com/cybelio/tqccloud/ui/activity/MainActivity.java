/*
 * Main screen that hosts pages at indices 0 to 3 in a NoScrollViewPager driven by a BottomBar,
 * with a toolbar title that follows the selected tab. Selecting a tab moves the pager and sets the
 * title, and a page change selects the matching tab. The pager adapter is attached 100 ms after
 * creation, and the pager starts on index 2 unless CacheValue.needToRefresh is set. The instance
 * registers itself in CacheValue.mainActivity so the login screen can finish it, and clears that
 * reference on destroy only if it still points to itself. It also handles the camera-permission
 * and QR-scan results and steps back through history in the two web pages.
 */
package com.cybelio.tqccloud.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.ui.adapter.MainPagerAdapter;
import com.cybelio.tqccloud.ui.fragment.GameCenterFragment;
import com.cybelio.tqccloud.ui.fragment.NewsFragment;
import com.cybelio.tqccloud.ui.widget.NoScrollViewPager;
import com.cybelio.tqccloud.utils.CacheValue;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.Logger;
import com.cybelio.tqccloud.utils.NetWorkUtil;
import com.cybelio.tqccloud.utils.ToastUtils;

public class MainActivity extends AppCompatActivity {

    /**
     * Message 1 is the only case; it attaches pagerAdapter and picks the start page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    viewPager.setAdapter(pagerAdapter);
                    // The literal comparison is always true, so only needToRefresh decides: when
                    // it is false, the pager jumps to index 2 without animation.
                    if (!"jd".equals("taiqi") && !CacheValue.needToRefresh) {
                        viewPager.setCurrentItem(2, false);
                    }
                    break;
            }
        }
    };

    private Toolbar toolbar;
    private TextView titleText;
    private NoScrollViewPager viewPager;
    private ImageButton findButton;
    private ImageButton coinButton;
    private BottomBar bottomBar;
    private MainPagerAdapter pagerAdapter;

    // 初始化view
    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        titleText = findViewById(R.id.toolbar_title);
        bottomBar = this.findViewById(R.id.bottomBar);
        toolbar = findViewById(R.id.toolbar);
        findButton = findViewById(R.id.findBtn);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("find btn press");
            }
        });
        coinButton = findViewById(R.id.CoinBtn);
        coinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("Coin btn press");
            }
        });
        // viewpager设置预加载页面
        viewPager.setOffscreenPageLimit(4);
        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new MainPagerAdapter(fm);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only after setSupportActionBar above; its built-in title
        // is hidden because titleText shows the title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        bottomBar.setOnTabSelectListener(tabListener);
        viewPager.addOnPageChangeListener(pageListener);
        // The Runnable runs on the main thread after 100 ms and calls handleMessage directly with
        // a new Message instead of sending it through the queue.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.handleMessage(msg);
            }
        }, 100);
    }

    /**
     * Created at construction, so it already exists when initViews registers it. It touches
     * titleText and viewPager only when a tab fires, which happens after initViews has assigned
     * them.
     */
    OnTabSelectListener tabListener = new OnTabSelectListener() {
        @Override
        public void onTabSelected(@IdRes int tabId) {
            switch (tabId) {
                case R.id.tab_recents:
                    titleText.setText(MainActivity.this.getResources().getString(R.string.gamecenter_news));
                    viewPager.setCurrentItem(0, false);
                    break;
                case R.id.tab_favorites:
                    titleText.setText(MainActivity.this.getResources().getString(R.string.gamecenter_gamecenter));
                    viewPager.setCurrentItem(1, false);
                    break;
                case R.id.tab_tqc:
                    titleText.setText(MainActivity.this.getResources().getString(R.string.gamecenter_tqc));
                    viewPager.setCurrentItem(2, false);
                    break;
                case R.id.tab_me:
                    titleText.setText(MainActivity.this.getResources().getString(R.string.gamecenter_my));
                    viewPager.setCurrentItem(3, false);
                    break;
            }
        }
    };

    /**
     * Only onPageSelected acts. Selecting the tab with animation fires tabListener, which updates
     * the title and sets the pager to the same index again.
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            bottomBar.selectTabAtPosition(viewPager.getCurrentItem(), true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When permission request 3 is granted, scanning starts for a device (tip type 1000). A
        // denial shows a toast.
        if (requestCode == CV.CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CommonUtils.startScan(MainActivity.this, CV.TIPTYPE_DEVICE);
            } else {
                ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_no_photo_per));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan is recognised by its request code; the "qr_scan_result" string is handed to
        // NetWorkUtil.decoderQRCode. The toast branch is keyed on the result code instead, and
        // applies only when no data came back.
        if (requestCode == CV.REQCODE_FROM_CAPTURE_DEVICE && data != null) {
            String result = data.getStringExtra("qr_scan_result");
            Logger.d("扫描结果是 result  == " + result);
            NetWorkUtil.decoderQRCode(this, result);
        } else if (resultCode == CV.RESULT_CODE_QR_SCAN && data == null) {
            ToastUtils.showToast(CommonUtils.getResString(R.string.gamecenter_scan_tip));
        }
    }

    /**
     * Pages 0 and 1 hold the static web views of NewsFragment and GameCenterFragment. Back first
     * steps through their history, and the app quits only when there is none or another page is
     * showing.
     */
    @Override
    public void onBackPressed() {
        if (viewPager != null) {
            int position = viewPager.getCurrentItem();
            if (position == 0) {
                if (NewsFragment.webView != null && NewsFragment.webView.canGoBack()) {
                    NewsFragment.webView.goBack();
                    return;
                }
            } else if (position == 1) {
                if (GameCenterFragment.webView != null && GameCenterFragment.webView.canGoBack()) {
                    GameCenterFragment.webView.goBack();
                    return;
                }
            }
        }
        CommonUtils.quit();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_main);
        initViews();
        // An empty value or "false" in "hasBindScore" clears CacheValue.hasBindPack, and "true"
        // sets it. Any other value leaves the flag unchanged, and LoginActivity.clearCachedValues
        // resets that flag to false.
        String hasBindPayPack = CommonUtils.getValueFromSP(this,
                "account", "hasBindScore");
        if (TextUtils.isEmpty(hasBindPayPack) || "false".equals(hasBindPayPack)) {
            CacheValue.hasBindPack = false;
        } else if ("true".equals(hasBindPayPack)) {
            CacheValue.hasBindPack = true;
        }
        // 把当前mainActivity缓存下来
        CacheValue.mainActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard keeps an older instance that is destroyed late from wiping a newer instance's
        // registration.
        if (CacheValue.mainActivity == this) {
            CacheValue.mainActivity = null;
        }
    }

}
