/*
 * Serves a fixed list of fragments to a ViewPager: page i is the list's i-th fragment and the page
 * count is the list size. The list is held by reference, so the pager sees changes to it only
 * after it is notified.
 */
package com.melrozo.xjzshou.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over the course list fragments, one page each, in list order.
 */
public class CouresPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragments;

    public CouresPagerAdapter(FragmentManager fm, List<Fragment> mFragments) {
        super(fm);
        this.mFragments = mFragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its fragment manager holds no fragment for the
        // position yet.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
