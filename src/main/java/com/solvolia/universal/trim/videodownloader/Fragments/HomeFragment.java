/*
 * Shows a home screen with seven tappable site tiles above a two-page tabbed pager. The layout is
 * inflated in onCreateView, and onActivityCreated then finds the tiles and the pager through the
 * host activity's view tree, so that lookup needs the inflated view to be attached already. A tile
 * tap stores a request code in mCurrentReq, and sendSocialRequestWebview passes it to the host
 * MainActivity's loadBrowserFragment. The pager's pages come from ViewPagerAdapter, and
 * SlidingTabLayout draws the tab strip with a gray indicator.
 */
package com.solvolia.universal.trim.videodownloader.Fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvolia.universal.trim.videodownloader.Activities.MainActivity;
import com.solvolia.universal.trim.videodownloader.Adapters.ViewPagerAdapter;
import com.solvolia.universal.trim.videodownloader.R;
import com.solvolia.universal.trim.videodownloader.lib.SlidingTabLayout;

public class HomeFragment extends Fragment {

    private Context mContext;
    private View view;
    private LinearLayout facebook_view;
    private LinearLayout instagram_view;
    private LinearLayout twitter_view;
    private LinearLayout vimeo_view;
    private LinearLayout dailymotion_view;
    private LinearLayout vlive_view;
    private LinearLayout youtube_view;

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;

    // Request codes passed to the browser fragment for each site
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Matches the clicked view by identity against the tiles found in initView, and a view
            // matching none sends nothing. The codes do not follow tile order (the second branch
            // sends 3 and the third sends 2), so this mapping is the only place that ties a tile
            // to its code.
            if (view == facebook_view) {
                mCurrentReq = 1;
                sendSocialRequestWebview();
            } else if (view == instagram_view) {
                mCurrentReq = 3;
                sendSocialRequestWebview();
            } else if (view == twitter_view) {
                mCurrentReq = 2;
                sendSocialRequestWebview();
            } else if (view == vimeo_view) {
                mCurrentReq = 5;
                sendSocialRequestWebview();
            } else if (view == dailymotion_view) {
                mCurrentReq = 4;
                sendSocialRequestWebview();
            } else if (view == vlive_view) {
                mCurrentReq = 7;
                sendSocialRequestWebview();
            } else if (view == youtube_view) {
                mCurrentReq = 6;
                sendSocialRequestWebview();
            }
        }
    };


    /**
     * Holds -1 until the first tile tap; it is read only by sendSocialRequestWebview, right after
     * a branch above sets it.
     */
    private int mCurrentReq = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must run from here rather than onCreateView, because both lookups search the
        // activity's hierarchy, which contains this fragment's view only once it is attached.
        initView();
        initSlidingTab();
    }

    /**
     * Both onAttach overloads store the context, because older platform versions call only the
     * Activity overload.
     */
    @Override
    public void onAttach(Context context) {
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        mContext = activity;
        super.onAttach(activity);
    }

    public static HomeFragment newInstance() {
        // Attaches an empty arguments Bundle; nothing in this class reads it.
        HomeFragment f = new HomeFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    private void initView() {
        // Looks up the ids in the whole activity hierarchy, not just in the inflated view. Each id
        // must exist there, or the setOnClickListener calls below throw NullPointerException.
        youtube_view = getActivity().findViewById(R.id.youtube_view);
        vlive_view = getActivity().findViewById(R.id.vlive_view);
        facebook_view = getActivity().findViewById(R.id.facebook_view);
        instagram_view = getActivity().findViewById(R.id.instagram_view);
        twitter_view = getActivity().findViewById(R.id.twitter_view);
        vimeo_view = getActivity().findViewById(R.id.vimeo_view);
        dailymotion_view = getActivity().findViewById(R.id.dailymotion_view);
        facebook_view.setOnClickListener(clickListener);
        instagram_view.setOnClickListener(clickListener);
        twitter_view.setOnClickListener(clickListener);
        vimeo_view.setOnClickListener(clickListener);
        dailymotion_view.setOnClickListener(clickListener);
        vlive_view.setOnClickListener(clickListener);
        youtube_view.setOnClickListener(clickListener);
    }

    /**
     * The cast requires the host activity to be MainActivity; any other host throws
     * ClassCastException.
     */
    private void sendSocialRequestWebview() {
        ((MainActivity) getActivity()).loadBrowserFragment(mCurrentReq);
    }

    private void initSlidingTab() {
        mViewPager = getActivity().findViewById(R.id.viewpager);
        mSlidingTabLayout = getActivity().findViewById(R.id.sliding_tabs_home);
        // Array order sets page order: index 0 is the history page and index 1 is the bookmark
        // page.
        final String[] TITLE = {
                getString(R.string.screen_history),
                getString(R.string.screen_bookmark)
        };
        // Uses the child fragment manager, so the pages' fragments belong to this fragment rather
        // than to the activity.
        mViewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), TITLE));

        // The adapter is set first so that the tab strip can build its tabs from the adapter's
        // titles.
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.invalidate();
        // Returns the same gray for every position, so the indicator color does not change between
        // tabs.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }
        });
        mSlidingTabLayout.invalidate();
        mViewPager.invalidate();
    }

    @Override
    public void onDestroy() {

        if (mContext != null) {
            mContext = null;
            super.onDestroy();
        }
    }
}
