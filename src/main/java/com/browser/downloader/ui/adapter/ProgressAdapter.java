package com.browser.downloader.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.browser.downloader.data.model.ProgressInfo;
import com.solvolia.universal.trim.videodownloader.R;

import java.util.ArrayList;

/**
 * A row per download in progress: the file name, a progress bar and the size done.
 */
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.ProgressViewHolder> {

    private ArrayList<ProgressInfo> mList;

    public ProgressAdapter(Context context, ArrayList<ProgressInfo> list) {
        mList = list;
    }

    public void setList(Context context, ArrayList<ProgressInfo> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false));
    }

    @Override
    public void onBindViewHolder(ProgressViewHolder holder, int position) {
        ProgressInfo progressInfo = mList.get(position);
        holder.tvName.setText(progressInfo.getVideo().getFileName());
        holder.progressBar.setProgress(progressInfo.getProgress());
        holder.tvSize.setText(progressInfo.getProgressSize());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        ProgressBar progressBar;
        TextView tvSize;

        ProgressViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_name);
            progressBar = view.findViewById(R.id.progress_bar);
            tvSize = view.findViewById(R.id.tv_size);
        }
    }
}
