/*
 * Holds detected videos in a list that backs one RecyclerView adapter, adding entries through
 * addItem and removing them when a row's delete view is tapped. The list is only read and changed
 * on the UI thread: addItem posts its work with runOnUiThread, and adapter callbacks and click
 * handlers already run there. After each removal, the subclass's onItemDeleted hook gets the new
 * row count.
 */
package com.solvolia.universal.trim.videodownloader.Extra.fragment;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.browser.core.util.FileUtil;
import com.solvolia.universal.trim.videodownloader.Extra.DownloadVideo;
import com.solvolia.universal.trim.videodownloader.R;

import java.util.ArrayList;

/**
 * The videos found on the pages, a row per link, each with a control that deletes it.
 */
public abstract class VideoList {

    private final Activity activity;
    /**
     * List order is row order, and adapter positions index straight into this list.
     */
    private final ArrayList<DownloadVideo> videos = new ArrayList<>();
    /**
     * One adapter lives as long as this object, so recreateVideoList can attach it to a new
     * RecyclerView and keep every row.
     */
    private final VideoAdapter adapter = new VideoAdapter();

    public VideoList(Activity activity, RecyclerView view) {
        this.activity = activity;
        recreateVideoList(view);
    }

    /**
     * Called after a removal with the number of rows left, for example 0 after the last row is
     * deleted.
     */
    protected abstract void onItemDeleted(int size);

    /**
     * Shows the same rows in a new RecyclerView.
     */
    public void recreateVideoList(RecyclerView view) {
        // A new layout manager is needed each time because a LayoutManager can be attached to only
        // one RecyclerView.
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(adapter);
    }

    /**
     * Safe from any thread: the row is added on the UI thread, unless its link is listed already.
     */
    public void addItem(String size, String type, String link, String name, String page, boolean chunked, String website) {
        // The video is built on the calling thread, and only the duplicate check and the insert
        // are posted.
        final DownloadVideo video = DownloadVideo.create(size, type, link, name, page, chunked, website);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Duplicates are found by link using TextUtils.equals, so two null links also
                // count as equal. The check runs on the UI thread, so it sees every earlier posted
                // add.
                for (DownloadVideo listed : videos) {
                    if (TextUtils.equals(listed.link, video.link)) {
                        return;
                    }
                }
                videos.add(video);
                // The new entry is last, so its position is size minus one; a third video is
                // inserted at position 2.
                adapter.notifyItemInserted(videos.size() - 1);
            }
        });
    }

    private class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VideoViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_video, parent, false));
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            DownloadVideo video = videos.get(position);
            holder.name.setText(video.name);
            // TextUtils.isDigitsOnly returns true for an empty string, so the isEmpty test keeps
            // parseLong from getting one. A null, empty or non-numeric size leaves the field
            // blank.
            holder.size.setText(!TextUtils.isEmpty(video.size) && TextUtils.isDigitsOnly(video.size)
                    ? FileUtil.getFileSize(Long.parseLong(video.size)) : "");
            holder.type.setText(video.type);
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;
        final TextView type;

        VideoViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_name);
            size = view.findViewById(R.id.tv_size);
            type = view.findViewById(R.id.tv_type);
            view.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current place, which shifts as earlier
                    // rows are removed. NO_POSITION means the row is mid-removal or not laid out,
                    // so the tap is ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        videos.remove(position);
                        adapter.notifyItemRemoved(position);
                        // The hook runs after the list and the adapter are updated, so it receives
                        // the new count.
                        onItemDeleted(videos.size());
                    }
                }
            });
        }
    }
}
