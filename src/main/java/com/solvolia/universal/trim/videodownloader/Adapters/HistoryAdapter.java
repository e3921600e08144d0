/*
 * Shows browsing history as rows of page title and URL, and passes taps to two listeners. A tap on
 * a row sends that entry to the CallbackListener given in the constructor. A tap on the row's
 * more-option icon sends the entry and the icon view to an IHistoryItem set later through
 * setIHistoryItem. Both handlers look the entry up by adapter position in the list the adapter
 * holds.
 */
package com.solvolia.universal.trim.videodownloader.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.universal.trim.videodownloader.R;
import com.browser.downloader.callback.CallbackListener;
import com.browser.downloader.data.model.WebViewData;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    /**
     * Kept by reference to the caller's list, so the caller's changes show on the next bind and
     * count.
     */
    private ArrayList<WebViewData> mListHistory;
    private CallbackListener<WebViewData> mCallbackListener;
    /**
     * Null until setIHistoryItem runs.
     */
    private IHistoryItem mIHistoryItem;

    public HistoryAdapter(ArrayList<WebViewData> listHistory, CallbackListener<WebViewData> callbackListener) {
        mListHistory = listHistory;
        mCallbackListener = callbackListener;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Here we will inflate the xml and return the holder

        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, null));
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder viewHolder, int position) {
        //Here we will bind the values to the views
        WebViewData history = mListHistory.get(position);
        // A null entry skips binding instead of failing on getTitle.
        if (viewHolder != null && history != null) {
            viewHolder.tvTitle.setText(history.getTitle());
            viewHolder.tvUrl.setText(history.getUrl());
        }
    }

    @Override
    public int getItemCount() {
        // Depends on the shared list, so the row count tracks whatever the caller stores there.
        return mListHistory.size();
    }

    /**
     * May be called at any time; each tap reads the current value, so a new listener replaces the
     * old one.
     */
    public void setIHistoryItem(IHistoryItem mIHistoryItem) {
        this.mIHistoryItem = mIHistoryItem;
    }

    /**
     * Inner, not static, so taps can read the adapter's list and listeners.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTitle;
        TextView tvUrl;
        ImageView history_more_option;
        RelativeLayout rootview_history;

        public HistoryViewHolder(View view) {
            super(view);

            // itemView is the field filled by super(view), so these lookups search the view passed
            // in.
            rootview_history = itemView.findViewById(R.id.rootview_history);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvUrl = itemView.findViewById(R.id.tv_url);
            history_more_option = itemView.findViewById(R.id.history_more_option);
            history_more_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does nothing until setIHistoryItem is called, while the list is empty or
                    // once the row is out of the adapter.
                    if (mIHistoryItem != null && mListHistory != null && mListHistory.size() > 0 && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // With two rows, tapping the first gives position 0 and sends the first
                        // history entry with the icon view.
                        int position = getAdapterPosition();
                        WebViewData history = mListHistory.get(position);
                        mIHistoryItem.onHistoryMoreOption(history, history_more_option);
                    }
                }
            });
            // The holder itself handles taps on the row body through onClick below.
            rootview_history.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // An empty or null list, or a row already out of the adapter, ignores the tap.
            if (mListHistory != null && mListHistory.size() > 0 && getAdapterPosition() != RecyclerView.NO_POSITION) {
                int position = getAdapterPosition();
                WebViewData history = mListHistory.get(position);
                // Without a CallbackListener the lookup still happens but nothing receives the
                // entry.
                if (mCallbackListener != null) {
                    mCallbackListener.onCallback(history);
                }
            }
        }
    }

    /**
     * Receives the tapped history entry and the icon view that was tapped.
     */
    public interface IHistoryItem {
        public void onHistoryMoreOption(WebViewData history, View moreOptionView);
    }
}
