/*
 * Hosts a two-tab pager of in-progress and completed downloads and keeps a badge count on each
 * tab. The counts arrive by broadcast: sendTabCount, callable with any Context, reads both counts
 * and sends ACTION_UPDATE_TAB_COUNT. The receiver registered in onActivityCreated then passes the
 * two strings to updateSlidingTabCount, which redraws the badges. onDestroy unregisters that
 * receiver.
 */
package com.solvolia.universal.trim.videodownloader.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.browser.downloader.data.local.PreferencesManager;
import com.solvolia.universal.trim.videodownloader.Adapters.HomeViewPagerAdapter;
import com.solvolia.universal.trim.videodownloader.R;
import com.solvolia.universal.trim.videodownloader.lib.HomeSlidingTabLayout;

public class DownloadFragment extends Fragment {

    private View view;
    /**
     * Set on attach and cleared in onDestroy; the receiver treats null as detached and drops
     * updates.
     */
    private Context mContext;
    private ViewPager mViewPager;
    /**
     * Non-null from registerBroadcast until unRegisterBroadcast clears it.
     */
    private ActionBrodcastListener mActionBroadcastReceiver;
    private HomeViewPagerAdapter mHomeViewPagerAdapter;
    private HomeSlidingTabLayout mSlidingTabLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        view = inflater.inflate(R.layout.fragment_download, container, false);
        return view;
    }

    /**
     * The receiver writes into mSlidingTabLayout, so it is registered only after initSlidingTab
     * has set the tabs up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initSlidingTab();
        registerBroadcast();
    }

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


    public static DownloadFragment newInstance() {
        DownloadFragment f = new DownloadFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    private void initView() {

    }


    /**
     * Finds its views in the activity's hierarchy. Both badges read "0" until the first count
     * broadcast arrives. The tab layout must contain both the title id and the notification id
     * passed below.
     */
    private void initSlidingTab() {
        mSlidingTabLayout = getActivity().findViewById(R.id.sliding_tabs);
        mViewPager = getActivity().findViewById(R.id.viewpager);

        String[] tab_title = {getString(R.string.in_progress), getString(R.string.completed)};
        String[] countvalues = {"0", "0"};
        mSlidingTabLayout.setBadgeCount(countvalues);
        mHomeViewPagerAdapter = new HomeViewPagerAdapter(getChildFragmentManager(), tab_title, countvalues);
        // A page per title; countvalues holds a badge value for each.
        mHomeViewPagerAdapter.setCount(tab_title.length);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_layout, R.id.tab_view_title, R.id.count_notifications);
        mSlidingTabLayout.setDistributeEvenly(true);
        mViewPager.setAdapter(mHomeViewPagerAdapter);
        mSlidingTabLayout.setViewPager(mViewPager);


        // Customize tab color
        mSlidingTabLayout.setCustomTabColorizer(new HomeSlidingTabLayout.TabColorizer() {
            // Every tab uses a white indicator, whatever its position.
            @Override
            public int getIndicatorColor(int position) {
                return Color.WHITE;
            }
        });

    }

    /**
     * Takes the counts in tab order, in-progress first, and relies on initSlidingTab having
     * already set mSlidingTabLayout.
     */
    private void updateSlidingTabCount(final String inProgressCount, final String completedCount) {

        String[] countvalues = {inProgressCount, completedCount};
        mSlidingTabLayout.setBadgeCount(countvalues);
        mSlidingTabLayout.onBadgeUpdate();
    }

    /**
     * Tells the tabs how many downloads are stored in progress and how many files are completed.
     */
    public static void sendTabCount(Context context) {
        // Counts travel as strings to match the String[] the badges take; for example, three
        // stored progress entries and five completed videos send "3" and "5".
        Intent intent = new Intent("action.ACTION_UPDATE_TAB_COUNT");
        intent.putExtra("in_progress", String.valueOf(PreferencesManager.getInstance(context).getProgress().size()));
        intent.putExtra("completed", String.valueOf(CompletedFragment.listVideos().size()));
        context.sendBroadcast(intent);
    }

    private void registerBroadcast() {
        mActionBroadcastReceiver = new ActionBrodcastListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.ACTION_UPDATE_TAB_COUNT");
        getActivity().registerReceiver(mActionBroadcastReceiver, intentFilter);

    }

    private void unRegisterBroadcast() {
        if (mActionBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mActionBroadcastReceiver);
            mActionBroadcastReceiver = null;
        }
    }

    /**
     * Unregisters the receiver only while mContext is still set.
     */
    @Override
    public void onDestroy() {
        if (mContext != null) {
            unRegisterBroadcast();
            mContext = null;
            super.onDestroy();
        }
    }

    /**
     * Drops the update once mContext is null, which is the case after onDestroy. Otherwise it
     * forwards both extras, which come through as null if a sender left them out.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("TEST", "onReceive");
            if (mContext == null) {
                return;
            }
            if (action.equals("action.ACTION_UPDATE_TAB_COUNT")) {
                updateSlidingTabCount(intent.getStringExtra("in_progress"), intent.getStringExtra("completed"));
            }
        }
    }
}
