/*
 * Shows history records in a ViewPager of fragments from FragmentTabAdapter, with a BottomBar
 * whose two tabs map to pages 0 and 1. tabListener moves the pager when a tab is picked, and
 * pageListener selects the matching tab when the page changes, keeping the two in step. The bottom
 * bar is hidden at start and the pager opens on page 1, so only that page is shown initially. Both
 * the back icon and the back key simply finish the activity.
 */
package com.cybelio.tqccloud.ui.activity;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.ui.adapter.FragmentTabAdapter;
import com.cybelio.tqccloud.ui.widget.NoScrollViewPager;
import com.cybelio.tqccloud.utils.Logger;

public class HistoryRecordActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backButton = null;
    private TextView titleView = null;
    private NoScrollViewPager pager = null;
    private BottomBar bottomBar = null;
    private FragmentTabAdapter pagerAdapter = null;
    private Bundle savedState = null;

    /**
     * Maps tab ids to pages and jumps without a scroll animation; other tab ids are ignored.
     */
    OnTabSelectListener tabListener = new OnTabSelectListener() {
        @Override
        public void onTabSelected(@IdRes int tabId) {
            switch (tabId) {
                case R.id.tab_earn:
                  pager.setCurrentItem(0,false);
                    break;
                case R.id.tab_extract:
                    pager.setCurrentItem(1,false);
                    break;
            }
        }
    };

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Reads the pager's current item rather than the position argument, then selects that
            // tab with animation.
            bottomBar.selectTabAtPosition(pager.getCurrentItem(),true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void initViews() {

        backButton = findViewById(R.id.normal_back);
        backButton.setOnClickListener(this);

        titleView = findViewById(R.id.gamecenter_title);
        titleView.setText(R.string.gamecenter_history_record);

        pager = findViewById(R.id.history_viewPager);
        bottomBar = findViewById(R.id.history_bottomBar);

        // A limit of 2 keeps both pages' fragments alive while either one is shown.
        pager.setOffscreenPageLimit(2);
        FragmentManager manager = getSupportFragmentManager();
        pagerAdapter = new FragmentTabAdapter(manager);
        pager.setAdapter(pagerAdapter);

        bottomBar.setOnTabSelectListener(tabListener);
        pager.addOnPageChangeListener(pageListener);


        // The bar is hidden before jumping to page 1, so the user sees only that page and cannot
        // switch tabs.
        bottomBar.setVisibility(View.GONE);
        pager.setCurrentItem(1);

    }

    private void closeActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, with no other cleanup.
        finish();
    }

    @Override
    public void onClick(View v) {
       switch (v.getId()){
           case R.id.normal_back:
               closeActivity();
               Logger.d("关闭");
               break;
       }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecenter_history_record);
        // Keeps the restored state bundle on the instance before initViews runs.
        savedState=savedInstanceState;
        initViews();

    }
}
