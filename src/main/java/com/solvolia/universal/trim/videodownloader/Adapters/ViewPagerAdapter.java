package com.solvolia.universal.trim.videodownloader.Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solvolia.universal.trim.videodownloader.Fragments.BookmarksFragment;
import com.solvolia.universal.trim.videodownloader.Fragments.HistoryFragment;

/**
 * The home pager: history first, bookmarks second.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;

    public ViewPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? HistoryFragment.newInstance() : BookmarksFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
