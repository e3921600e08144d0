/*
 * Lists downloads still in progress and keeps each row's progress current. initUI, called from
 * onActivityCreated, creates a ProgressPresenter, loads its saved ProgressInfo list, and starts a
 * progress check for each entry through the system DownloadManager. It then binds that list to the
 * RecyclerView through ProgressAdapter. The presenter reports back through the progressView
 * callbacks, which update entries, persist the list with setProgress, refresh the adapter, and
 * toggle the empty-state layout on the UI thread. The fragment is an EventBus subscriber from
 * onStart until onDestroy, and a posted Video that is not yet complete starts a download. The
 * presenter, adapter, download manager and RecyclerView live in static fields, shared with the
 * static download method and across instances.
 */
package com.solvolia.universal.trim.videodownloader.Fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvolia.universal.trim.videodownloader.Extra.DownloadVideo;
import com.solvolia.universal.trim.videodownloader.R;
import com.solvolia.universal.trim.videodownloader.presenter.ProgressPresenter;
import com.solvolia.universal.trim.videodownloader.util.AppApplication;
import com.solvolia.universal.trim.videodownloader.util.ProgressView;
import com.browser.core.util.FileUtil;
import com.browser.downloader.data.model.ProgressInfo;
import com.browser.downloader.data.model.Video;
import com.browser.downloader.ui.adapter.ProgressAdapter;

import common.moreapp.manager.Logging;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InProgressFragment extends Fragment {

    private Context mContext;
    private View view;
    private static RecyclerView rvProgress;
    private LinearLayout layoutNoVideo;

    private static ProgressAdapter mProgressAdapter;
    /**
     * Static so that download can work without an instance; download replaces this with a
     * presenter built on the application context, and instance code that reads the field
     * afterwards uses that presenter.
     */
    private static ProgressPresenter mProgressPresenter;

    /**
     * Starts as the presenter's own list object; it is reassigned after each removal so that
     * setList hands the adapter the current list.
     */
    private ArrayList<ProgressInfo> mList;

    /**
     * Shared by onDownloadVideo and download; both fill it from getSystemService.
     */
    private static DownloadManager mDownloadManager;

    public static InProgressFragment newInstance() {
        InProgressFragment f = new InProgressFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        view = inflater.inflate(R.layout.fragment_progress, container, false);
        return view;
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
    }

    @Override
    public void onDestroy() {
        // Unregisters in onDestroy rather than onStop, so events still arrive while the fragment
        // is stopped but not yet destroyed.
        super.onDestroy();

        try {
            if (EventBus.getDefault().isRegistered(this)) {
                Logging.d("unregister");
                EventBus.getDefault().unregister(this);
            } else {
                Logging.d("not unregister");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logging.d(" onStart register");
        try {
            // onStart can run many times; the guard is needed because EventBus throws when the
            // same subscriber registers twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUI() {

        // Order matters here: the presenter must exist before the list is read, and the download
        // manager must be fetched before the checks start.
        mProgressPresenter = new ProgressPresenter(mContext);

        rvProgress = getActivity().findViewById(R.id.rv_progress);
        layoutNoVideo = getActivity().findViewById(R.id.layout_no_video_progress);

        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        mList = mProgressPresenter.getProgressInfos();
        Logging.d("In Progress==>"+mList);

        // Starts one check per saved entry, and every check reports to the same progressView.
        for (ProgressInfo progressInfo : mList) {
            mProgressPresenter.checkDownloadProgress(progressInfo, mDownloadManager, progressView);
        }

        rvProgress.setLayoutManager(new LinearLayoutManager(mContext));
        mProgressAdapter = new ProgressAdapter(mContext, mList);
        rvProgress.setAdapter(mProgressAdapter);

        showEmptyData();
    }

    //Callbacks method to Progress.
    private ProgressView progressView = new ProgressView() {
        @Override
        public void updateProgress() {
            Logging.d("updateProgress222");
            if (mProgressAdapter != null) {
                notifyAdapter();
                showEmptyData();
            }
        }

        @Override
        public void downloadProgress(ProgressInfo progressInfo) {

            if (mProgressAdapter != null) {
                // Example: 2,500,000 of 10,000,000 bytes gives 25.0, stored as 25; the cast
                // truncates, so 99.9 shows as 99. Because the division is floating point, a zero
                // total yields NaN or infinity instead of throwing.
                double dlProgress = (progressInfo.getBytesDownloaded() * 100.0f) / progressInfo.getBytesTotal();
                progressInfo.setProgress((int) dlProgress);
                progressInfo.setProgressSize(FileUtil.getFileSize(progressInfo.getBytesDownloaded()) + "/" + FileUtil.getFileSize(progressInfo.getBytesTotal()));
                notifyAdapter();
                // Persists the whole presenter list after every update, not just the changed
                // entry.
                mProgressPresenter.setProgress(mProgressPresenter.getProgressInfos());
            }
        }

        @Override
        public void downloadFailed(ProgressInfo progressInfo) {
            Logging.d("downloadFailed222");
            if (mProgressAdapter != null) {
                // Removes the entry from the presenter's list by equals; mList is then pointed at
                // that list so the adapter receives it.
                mProgressPresenter.getProgressInfos().remove(progressInfo);
                mList = mProgressPresenter.getProgressInfos();
                notifyAdapterAndSetList();
                mProgressPresenter.setProgress(mProgressPresenter.getProgressInfos());
                showEmptyData();
            }
        }

        @Override
        public void downloadDone(final ProgressInfo progressInfo) {
            Logging.d( "downloadDone2222");

            if (mProgressAdapter != null) {
                // Marks the video completed before posting it. Because EventBus delivers
                // synchronously by default, this fragment's own onDownloadVideo receives the Video
                // and skips it instead of starting the download again.
                progressInfo.getVideo().setDownloadCompleted(true);
                EventBus.getDefault().post(progressInfo.getVideo());
                mProgressPresenter.getProgressInfos().remove(progressInfo);
                Logging.d("notifyAdapterAndSetList");
                mList = mProgressPresenter.getProgressInfos();
                notifyAdapterAndSetList();
                mProgressPresenter.setProgress(mProgressPresenter.getProgressInfos());
                showEmptyData();
            } else {
                Logging.d("mProgressAdapter null");
            }
        }
    };

    /**
     * Callbacks may arrive off the main thread, so adapter changes are posted with runOnUiThread;
     * nothing happens while the fragment has no activity.
     */
    private void notifyAdapter() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void notifyAdapterAndSetList() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressAdapter.setList(mContext, mList);
                }
            });
        }
    }


    private void showEmptyData() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Decides visibility from the presenter's saved list, not from mList, and then
                    // sends the tab count through DownloadFragment so the tab label matches.
                    if (mProgressPresenter.getProgress() != null && mProgressPresenter.getProgress().size() > 0) {
                        layoutNoVideo.setVisibility(View.GONE);
                    } else {
                        layoutNoVideo.setVisibility(View.VISIBLE);
                    }
                    DownloadFragment.sendTabCount(mContext);
                }
            });
        }
    }

    /**
     * With the default thread mode, this runs on the thread that called post, which can be the
     * thread running downloadDone.
     */
    @Subscribe
    public void onDownloadVideo(Video video) {
        Logging.d("onDownloadVideo");
        try {
            // Skips completed videos, including the ones reposted by downloadDone.
            if (!video.isDownloadCompleted()) {
                mProgressPresenter.downloadVideo(video, mDownloadManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Common method to download a video.
     *
     * @param video
     */
    public static void download(Video video) {
        // Works with no fragment attached because it builds a fresh presenter and download manager
        // from the application context on each call, replacing the shared static fields.
        Logging.d("onDownloadVideo");
        try {
            if (!video.isDownloadCompleted()) {
                mProgressPresenter = new ProgressPresenter(AppApplication.getAppContext());
                mDownloadManager = (DownloadManager) AppApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
                mProgressPresenter.downloadVideo(video, mDownloadManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructing it with a Video starts the download at once through download; the DownloadVideo
     * constructor only logs.
     */
    public static class MessageEvent {
        public MessageEvent(Video video) {
            Logging.d("MessageEvent");
            download(video);
        }

        public MessageEvent(DownloadVideo video) {
            Logging.d("MessageEvent DailyMotion");

        }

        /**
         * Delivered on the main thread, and only to an instance registered with EventBus.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(Video video) {
            Logging.d("onMessageEvent");

        }
    }
}
