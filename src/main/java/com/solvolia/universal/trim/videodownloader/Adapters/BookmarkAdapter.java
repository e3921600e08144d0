/*
 * Shows a list of bookmarked pages, each row with a title and URL, and routes taps out to two
 * listeners. A tap on the row body hands that row's entry to the CallbackListener given at
 * construction. A tap on the more-option icon hands the entry and the icon view to an
 * IBookmarkItem, which only fires after setIBookmarkItem has been called. Both click handlers read
 * the same list the adapter was built with.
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

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> {
    /**
     * This is the same list object the caller passed in, not a copy, so the row count and binding
     * follow whatever the caller has put in it.
     */
    private ArrayList<WebViewData> mListBookmark;
    private CallbackListener<WebViewData> mCallbackListener;
    /**
     * Stays null until setIBookmarkItem is called, and until then the more-option icon does
     * nothing.
     */
    private IBookmarkItem mIBookmarkItem;

    public BookmarkAdapter(ArrayList<WebViewData> listBookmark, CallbackListener<WebViewData> callbackListener) {
        mListBookmark = listBookmark;
        mCallbackListener = callbackListener;
    }

    @Override
    public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Here we will inflate the xml and return the holder

        return new BookmarkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark, null));
    }

    @Override
    public void onBindViewHolder(BookmarkViewHolder holder, int position) {
        //Here we will bind the values to the views

        WebViewData bookmark = mListBookmark.get(position);
        // RecyclerView only passes positions below getItemCount, so get stays in range; with three
        // entries, positions 0 to 2 each bind one entry's title and URL.
        holder.tvTitle.setText(bookmark.getTitle());
        holder.tvUrl.setText(bookmark.getUrl());
    }

    @Override
    public int getItemCount() {
        // Read straight from the shared list, so entries the caller adds or removes change the row
        // count.
        return mListBookmark.size();
    }

    /**
     * The icon handler reads this field on every tap, so calling this again later replaces the
     * earlier listener.
     */
    public void setIBookmarkItem(IBookmarkItem mIBookmarkItem) {
        this.mIBookmarkItem = mIBookmarkItem;
    }

    /**
     * Declared as a non-static inner class so its click handlers can reach the adapter's list and
     * listeners directly.
     */
    public class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTitle;
        TextView tvUrl;
        ImageView bookmark_more_option;
        RelativeLayout rootview_bookmarks;

        public BookmarkViewHolder(View itemView) {
            super(itemView);

            rootview_bookmarks = itemView.findViewById(R.id.rootview_bookmarks);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvUrl = itemView.findViewById(R.id.tv_url);
            bookmark_more_option = itemView.findViewById(R.id.bookmark_more_option);
            // The listener gets the tapped icon view along with the entry.
            bookmark_more_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks that the listener is set, the list is non-empty and the row is still
                    // in the adapter before reading the clicked entry.
                    if (mIBookmarkItem != null && mListBookmark != null && mListBookmark.size() > 0 && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The position is read again after the NO_POSITION check; with three rows,
                        // tapping the last one gives 2 and hands over the third entry.
                        int position = getAdapterPosition();
                        WebViewData bookmark = mListBookmark.get(position);
                        mIBookmarkItem.onBookmarkMoreOption(bookmark, bookmark_more_option);
                    }
                }
            });
            // The row body uses this holder as its listener, handled by onClick below.
            rootview_bookmarks.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // An empty or null list, or a row already out of the adapter, ignores the tap, so no
            // lookup runs.
            if (mListBookmark != null && mListBookmark.size() > 0 && getAdapterPosition() != RecyclerView.NO_POSITION) {
                int position = getAdapterPosition();
                WebViewData bookmark = mListBookmark.get(position);
                // The entry is looked up before this check, so with no CallbackListener the tap is
                // read and then dropped.
                if (mCallbackListener != null) {
                    mCallbackListener.onCallback(bookmark);
                }
            }
        }
    }

    /**
     * Implemented by whoever calls setIBookmarkItem, and receives the tapped entry and its icon
     * view.
     */
    public interface IBookmarkItem {
        public void onBookmarkMoreOption(WebViewData bookmark, View moreOptionView);
    }
}
