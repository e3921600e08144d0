/*
 * Keeps a row of tab views inside a horizontally scrolling LinearLayout, one per page of the
 * pager's adapter, labelled with page titles. setViewPager rebuilds the row and listens for page
 * changes so the current tab stays marked selected. dispatchDraw then paints the indicator under
 * the current page's tab, and draws nothing until both a pager and a colorizer are set. Subclasses
 * shape tabs through createTabView and reach the row through getTabStrip.
 */
package com.solvolia.universal.trim.videodownloader.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs bound to a ViewPager: a tab per page title, a tap on a tab selects its page, and
 * a bar in the TabColorizer's colour marks the selected tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final LinearLayout mTabStrip;
    private final Paint mIndicatorPaint = new Paint();
    /**
     * 3dp converted to pixels once, for example 9 px at density 3.0.
     */
    private final int mIndicatorHeight;
    private ViewPager mViewPager;
    private TabColorizer mTabColorizer;
    protected boolean mDistributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport stretches the strip to this view's width when tabs are narrower, which
        // evenly distributed tabs need for their weights to share the space.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        mTabStrip = new LinearLayout(context);
        // The strip is the single child a HorizontalScrollView allows.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        // Redraws so the indicator takes the new colour at once.
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first, so a second call does not stack tabs from both pagers.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        // Keeps the selected flag in step when the page changes by swipe or by setCurrentItem.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelectedTab();
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        // The pager's adapter is read here, so it must be set before this call.
        for (int i = 0; i < adapter.getCount(); i++) {
            // The loop index is copied to a final local that the click listener can capture.
            final int position = i;
            View tab = createTabView(mTabStrip, position, adapter.getPageTitle(position));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip equally, so three tabs each take a third.
            // Otherwise each tab is as wide as its content.
            mTabStrip.addView(tab, mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Marks the pager's current page, which need not be 0.
        markSelectedTab();
    }

    /**
     * The view of one tab: by default a TextView with the page title.
     */
    protected View createTabView(ViewGroup parent, int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        // 16dp left and right and half that above and below, for example 48 px and 24 px at
        // density 3.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        tab.setPadding(padding, padding / 2, padding, padding / 2);
        tab.setGravity(Gravity.CENTER);
        tab.setText(title);
        return tab;
    }

    protected LinearLayout getTabStrip() {
        return mTabStrip;
    }

    private void markSelectedTab() {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // The selected state lets tab views with state-dependent colours or drawables show
            // which tab is current.
            mTabStrip.getChildAt(i).setSelected(i == mViewPager.getCurrentItem());
        }
        // invalidate makes dispatchDraw move the indicator to the new tab.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the indicator lies on top of them.
        super.dispatchDraw(canvas);
        if (mViewPager == null || mTabColorizer == null) {
            return;
        }
        int position = mViewPager.getCurrentItem();
        // getChildAt returns null when no tab exists at that position, for example before tabs are
        // built.
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            mIndicatorPaint.setColor(mTabColorizer.getIndicatorColor(position));
            // The bar spans the tab's left to right edge along this view's bottom and is
            // mIndicatorHeight pixels tall.
            canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mIndicatorPaint);
        }
    }
}
