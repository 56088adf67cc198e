/*
 * Pager adapter over a fixed array of fragments: the page count is the array length, and each
 * position returns the same instance that was passed at construction.
 */
package com.landevo.android.merchant.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 接单发单界面ViewPager的adapter
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private Fragment[] mFragments;

    public FragmentAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
