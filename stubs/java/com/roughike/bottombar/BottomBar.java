// Stand-in for the BottomBar library's tab bar (com.roughike:bottom-bar is not available here).
// The tabs are the child views declared in the layout, in order; each child's id is its tab id.
// The first tab is selected once the bar is inflated, and a listener hears the selected tab when set.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener listener;
    private View selectedTab;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(v);
                }
            });
        }
        if (getChildCount() > 0) {
            selectTab(getChildAt(0));
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        if (listener != null && selectedTab != null) {
            listener.onTabSelected(selectedTab.getId());
        }
    }

    public void selectTabAtPosition(int position, boolean animate) {
        View tab = getChildAt(position);
        if (tab != null) {
            selectTab(tab);
        }
    }

    private void selectTab(View tab) {
        selectedTab = tab;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i) == tab);
        }
        if (listener != null) {
            listener.onTabSelected(tab.getId());
        }
    }
}
