/*
 * Feeds a ViewPager from a list of fragments and returns the same instance for a position each
 * time. The list is held by reference, so its order is the page order and its size the page count.
 */
package com.pridenor.minimalist.scanning.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pridenor.minimalist.scanning.base.BaseFragment;

import java.util.List;

/**
 * The main screen's pages, one fragment each, in the order given.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final List<BaseFragment> fragments;

    public MainPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        // Only the page on screen reaches resumed; neighbouring pages the pager keeps stay
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
