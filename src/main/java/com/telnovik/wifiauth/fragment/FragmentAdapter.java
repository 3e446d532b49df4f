/*
 * Supplies the pager's four fragments, each built once in the constructor and returned as the same
 * instance on every getItem call.
 */
package com.telnovik.wifiauth.fragment;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentAdapter extends FragmentPagerAdapter {
    private BaseFragment[] mFragments = new BaseFragment[4];

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
        mFragments[0] = new WifiAuthFragment();
        mFragments[1] = new WifiUserInfoFragment();
        mFragments[2] = new WifiMonitorFragment();
        mFragments[3] = new WifiLifeFragment();
    }

    @Override
    public BaseFragment getItem(int position) {
        // Positions outside 0 to 3 throw ArrayIndexOutOfBoundsException.
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
