/*
 * Lets SlidingTabLayout tabs be inflated from a caller's layout that holds a title view and a
 * count view, with counts taken by position from a string array. setCustomTabView must be called
 * before the ViewPager is attached, because that is when tabs are built. setBadgeCount followed by
 * onBadgeUpdate rewrites the counts on tabs already shown.
 */
package com.solvolia.universal.trim.videodownloader.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A SlidingTabLayout whose tabs come from a layout and show a badge count each.
 */
public class HomeSlidingTabLayout extends SlidingTabLayout {

    private int mTabLayoutId;
    private int mTabTitleId;
    private int mTabCountId;
    /**
     * Holds one count per tab position. Tabs beyond the array's length keep whatever count text
     * they had.
     */
    private String[] mBadgeCount = {};

    public HomeSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomTabView(int layoutId, int titleId, int countId) {
        mTabLayoutId = layoutId;
        mTabTitleId = titleId;
        mTabCountId = countId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Only affects tabs built by a later setViewPager, since layout params are chosen there.
        mDistributeEvenly = distributeEvenly;
    }

    public void setBadgeCount(String[] badgeCount) {
        mBadgeCount = badgeCount;
    }

    /**
     * Shows the kept counts in the tabs.
     */
    public void onBadgeUpdate() {
        for (int i = 0; i < getTabStrip().getChildCount(); i++) {
            showBadge(getTabStrip().getChildAt(i), i);
        }
    }

    @Override
    protected View createTabView(ViewGroup parent, int position, CharSequence title) {
        // A layout id of 0 means setCustomTabView was never called, so the default text tab is
        // used.
        if (mTabLayoutId == 0) {
            return super.createTabView(parent, position, title);
        }
        View tab = LayoutInflater.from(getContext()).inflate(mTabLayoutId, parent, false);
        ((TextView) tab.findViewById(mTabTitleId)).setText(title);
        showBadge(tab, position);
        return tab;
    }

    private void showBadge(View tab, int position) {
        TextView count = tab.findViewById(mTabCountId);
        // The null check covers layouts without the count view, including default TextView tabs
        // reached through onBadgeUpdate.
        if (count != null && position < mBadgeCount.length) {
            count.setText(mBadgeCount[position]);
        }
    }
}
