/*
 * Pager adapter that takes each main page from FragmentFactory by position; getCount must match
 * the positions the factory can supply, since the pager asks for each of 0 to 3.
 */
package com.cybelio.tqccloud.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cybelio.tqccloud.ui.fragment.FragmentFactory;

/**
 * The four main pages: 0 news, 1 game center, 2 TQC, 3 me.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentFactory.getFragment(position);
    }

    @Override
    public int getCount() {
        return 4;
    }
}
