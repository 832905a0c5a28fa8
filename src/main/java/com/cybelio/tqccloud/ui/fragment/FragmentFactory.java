/*
 * Returns one Fragment per tab position, creating it on first request and caching it in a static
 * SparseArray so later calls with that position return the same instance.
 */
package com.cybelio.tqccloud.ui.fragment;

import android.support.v4.app.Fragment;
import android.util.SparseArray;

public class FragmentFactory {
    //装fragment的容器
    public static SparseArray<Fragment> fragmentCache =new SparseArray<>();
    public static Fragment getFragment(int position) {

        Fragment f = fragmentCache.get(position);
        if(f == null){
            // Positions 0 to 3 give the four tab fragments; any other position yields null, which
            // is cached as well.
            switch (position) {
                case 0:
                    f = new NewsFragment();
                    break;
                case 1:
                    f = new GameCenterFragment();
                    break;
                case 2:
                    f = new TQCFragment();
                    break;
                case 3:
                    f = new MeFragment();
                    break;

                default:
                    break;
            }
            //添加到缓存
            fragmentCache.put(position,f);
        }
        return f;
    }
}
