/*
 * Supplies a pager whose position 0 builds an InProgressFragment and position 1 a
 * CompletedFragment, each made through newInstance. Tab titles and badge strings come from arrays
 * indexed by the same position. The page count is not taken from those arrays: it stays 0 until
 * setCount is called, so setCount must run before the pager can show any page.
 */
package com.solvolia.universal.trim.videodownloader.Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solvolia.universal.trim.videodownloader.Fragments.CompletedFragment;
import com.solvolia.universal.trim.videodownloader.Fragments.InProgressFragment;

public class HomeViewPagerAdapter extends FragmentPagerAdapter {

    private int count;
    private Fragment mFragment;

    private CompletedFragment mCompletedFragment;
    private InProgressFragment mInProgressFragment;

    private String[] titles;
    private String[] badgeCount;


    public HomeViewPagerAdapter(FragmentManager fm, String[] titles, String[] countValues) {
        super(fm);
        this.titles = titles;
        this.badgeCount = countValues;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = InProgressFragment.newInstance();
                break;
            case 1:
                fragment = CompletedFragment.newInstance();
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles needs an entry for every position below getCount.
        return titles[position];
    }

    public CharSequence getbadgeCount(int position) {
        // badgeCount follows the same rule.
        return badgeCount[position];
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }
}
