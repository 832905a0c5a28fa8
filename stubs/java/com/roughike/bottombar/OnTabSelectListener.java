// Stand-in for the BottomBar library's tab listener (com.roughike:bottom-bar is not available here).
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {

    void onTabSelected(@IdRes int tabId);
}
