/*
 * Pager adapter for the history tabs that builds a new fragment each time getItem is called;
 * FragmentPagerAdapter calls it only when the page is not already held by the FragmentManager.
 */
package com.cybelio.tqccloud.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cybelio.tqccloud.ui.fragment.EarnRecordFragment;
import com.cybelio.tqccloud.ui.fragment.ExtractRecordFragment;

/**
 * The two history pages: 0 earned, 1 extracted.
 */
public class FragmentTabAdapter extends FragmentPagerAdapter {

    public FragmentTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new EarnRecordFragment();
        }
        // Every position other than 0 gives the extract page.
        return new ExtractRecordFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
