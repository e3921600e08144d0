/*
 * Shows the files in FileUtil's download folder as a two-line list of name and size, and a tap
 * starts VideoPlayerActivity with that file's absolute path and name. load reads the folder again
 * and replaces the adapter when the activity is created and whenever a main-thread EventBus Video
 * event reports a finished download. Each load also shows or hides the empty-state text and calls
 * DownloadFragment.sendTabCount with the activity.
 */
package com.solvolia.universal.trim.videodownloader.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.browser.core.util.FileUtil;
import com.browser.downloader.data.model.Video;
import com.solvolia.universal.trim.videodownloader.Activities.VideoPlayerActivity;
import com.solvolia.universal.trim.videodownloader.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the downloaded videos, newest first; tapping one plays it.
 */
public class CompletedFragment extends Fragment {

    private RecyclerView rvCompleted;
    private TextView tvNoCompleted;

    /**
     * The arguments bundle is empty; no code here reads it.
     */
    public static CompletedFragment newInstance() {
        CompletedFragment f = new CompletedFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_completed, container, false);
        rvCompleted = view.findViewById(R.id.rv_completed);
        tvNoCompleted = view.findViewById(R.id.tv_no_completed);
        // The layout manager is set once here, and load only swaps adapters.
        rvCompleted.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // load runs after onCreateView has set rvCompleted and tvNoCompleted, which it writes to.
        load();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment starts, but unregistering waits for onDestroy.
        // Without this check a second start would register twice, and EventBus throws when a
        // subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering only in onDestroy keeps the subscription through stop and restart, so
        // downloads that finish in the background still refresh the list.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoCompleted(Video video) {
        // Events for unfinished downloads are ignored. The null check skips a reload once the
        // fragment is detached, because load passes getActivity on.
        if (video.isDownloadCompleted() && getActivity() != null) {
            load();
        }
    }

    /**
     * The files of the download folder, newest first.
     */
    static ArrayList<File> listVideos() {
        ArrayList<File> videos = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list. Subfolders are skipped.
        File[] files = FileUtil.getFolderDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    videos.add(file);
                }
            }
        }
        Collections.sort(videos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped so larger timestamps come first. Long.compare avoids
                // the int overflow that subtracting timestamps could cause.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return videos;
    }

    private void load() {
        // This snapshot is captured by the adapter, so files written later appear only after the
        // next load.
        final ArrayList<File> videos = listVideos();
        rvCompleted.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final File file = videos.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(file.getName());
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(FileUtil.getFileSize(file.length()));
                // The listener is set again on every bind because holders are reused for different
                // files.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("video_path", file.getAbsolutePath());
                        intent.putExtra("video_name", file.getName());
                        startActivity(intent);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return videos.size();
            }
        });
        // The empty-state text shows only when the folder has no files.
        tvNoCompleted.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
        DownloadFragment.sendTabCount(getActivity());
    }
}
