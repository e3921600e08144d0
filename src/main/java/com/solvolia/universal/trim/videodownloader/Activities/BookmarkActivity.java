/*
 * Shows the saved bookmarks from PreferencesManager in a RecyclerView, or an empty-state text when
 * there are none, with a banner ad shown or hidden according to AppUtils.isBannerAdsNeedToShow.
 * Tapping a row, or choosing open in a row's popup menu, sends the URL back to the calling
 * activity through finishWithUrl and closes the screen; the popup also offers share, copy and
 * remove. Removing one bookmark, or all of them from the top view, goes through a confirmation
 * dialog, after which initAdapter reloads the list from preferences. A receiver registered in
 * onCreate reloads the list or re-checks the ad when bookmark or ad-purchase broadcasts arrive.
 */
package com.solvolia.universal.trim.videodownloader.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.universal.trim.videodownloader.Adapters.BookmarkAdapter;
import com.solvolia.universal.trim.videodownloader.R;
import com.solvolia.universal.trim.videodownloader.util.AppUtils;
import com.browser.core.util.IntentUtil;
import com.browser.downloader.callback.CallbackListener;
import com.browser.downloader.data.local.PreferencesManager;
import com.browser.downloader.data.model.WebViewData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import common.moreapp.manager.Logging;

import java.util.ArrayList;

public class BookmarkActivity extends AppCompatActivity {
    /**
     * Holds the activity itself; it is set in onCreate and cleared in onDestroy, and the receiver
     * checks it for null so that it skips work once teardown has run.
     */
    private Context mContext;
    /**
     * Snapshot of the stored bookmarks, replaced on each initAdapter call; the adapter is built
     * over this list.
     */
    private ArrayList<WebViewData> listBookmark;
    private Toolbar toolbar;
    private View view;
    private RelativeLayout bookmark_top_view;
    private RecyclerView rv_bookmark;
    private TextView tv_no_bookmark;
    private BookmarkAdapter bookmarkAdapter;

    private AdView adView;
    /**
     * Non-null only between registerBroadcast and unRegisterBroadcast, which lets the unregister
     * step tell whether there is anything to remove.
     */
    private ActionBrodcastListener mActionBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_bookmarks);
        // initUI has to run before initAdapter, because initAdapter uses the RecyclerView, top
        // view and empty text that initUI looks up; in the other order those fields would still be
        // null.
        initUI();
        initAds();
        initAdapter();

        // The receiver is registered last, so any broadcast it handles finds the views and adapter
        // already set up.
        registerBroadcast();
    }

    private void initAds() {
        // The view lookup and the ad request happen only on the first call; later calls, such as
        // one from the purchase broadcast, only change visibility and do not load a new ad.
        if (adView == null) {
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        // Visibility is checked again on each call, so the banner is hidden once the check returns
        // false, for example after the remove-ads broadcast.
        if (AppUtils.isBannerAdsNeedToShow(mContext)) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }


    private void initUI() {
        toolbar = findViewById(R.id.toolbar);
        bookmark_top_view = findViewById(R.id.bookmark_top_view);
        rv_bookmark = findViewById(R.id.rv_bookmark);
        tv_no_bookmark = findViewById(R.id.tv_no_bookmark);

        bookmark_top_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With isAllRemove true, the "All" string is used only in the log line; the
                // delete-all path does not pass it on.
                showDeleteDialog(mContext, "All", true);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private void initAdapter() {
        // The list is read fresh from preferences on each call; a null list and an empty list both
        // lead to the empty-state branch.
        listBookmark = PreferencesManager.getInstance(mContext).getBookmark();
        if (listBookmark != null && listBookmark.size() > 0) {
            rv_bookmark.setVisibility(View.VISIBLE);
            bookmark_top_view.setVisibility(View.VISIBLE);
            tv_no_bookmark.setVisibility(View.GONE);
            // A new layout manager and a new adapter are created on each reload instead of
            // updating the old adapter, so the shown rows always match what is stored after a
            // removal or a broadcast.
            rv_bookmark.setLayoutManager(new LinearLayoutManager(mContext));
            bookmarkAdapter = new BookmarkAdapter(listBookmark, new CallbackListener<WebViewData>() {
                @Override
                public void onCallback(WebViewData data) {
                    Logging.d("bookmarkAdapter onCallback");
                    // A row tap ends the screen at once and hands this bookmark's URL to the
                    // caller.
                    finishWithUrl(data.getUrl());

                }
            });

            bookmarkAdapter.setIBookmarkItem(new BookmarkAdapter.IBookmarkItem() {
                @Override
                public void onBookmarkMoreOption(WebViewData bookmarkedData, View view) {
                    // The adapter reports the row's more-options view, which serves as the anchor
                    // for the popup.
                    showPopupMenu(bookmarkedData, view);
                }
            });
            rv_bookmark.setAdapter(bookmarkAdapter);


        } else {
            // Empty state: the list and the clear-all header are hidden, so the delete-all action
            // can't be reached when there is nothing to delete.
            rv_bookmark.setVisibility(View.GONE);
            bookmark_top_view.setVisibility(View.GONE);
            tv_no_bookmark.setVisibility(View.VISIBLE);
        }
    }

    private void showPopupMenu(final WebViewData bookmark, View view) {
        final String url = bookmark.getUrl();
        // Every menu action needs the URL, so no popup is shown for a bookmark whose URL is null
        // or empty.
        if (!TextUtils.isEmpty(url)) {
            final PopupMenu popupMenu = new PopupMenu(mContext, view);
            popupMenu.getMenuInflater().inflate(R.menu.menu_bookmark, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Each handled item dismisses the popup and returns true to consume the click;
                    // any other id returns false.
                    switch (menuItem.getItemId()) {
                        case R.id.item_open_bookmark:
                            popupMenu.dismiss();
                            finishWithUrl(url);
                            return true;
                        case R.id.item_share_bookmark:
                            popupMenu.dismiss();
                            if (!TextUtils.isEmpty(url))
                                IntentUtil.shareLink(mContext, url);
                            return true;
                        case R.id.item_copy_bookmark:
                            popupMenu.dismiss();
                            if (!TextUtils.isEmpty(url)) {
                                AppUtils.copyClipboard(mContext, url);
                                Toast.makeText(mContext, getString(R.string.copied_link), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        case R.id.item_remove_bookmark:
                            popupMenu.dismiss();
                            // Removing a single bookmark goes through the same confirmation dialog
                            // as clearing all of them, keyed by this URL.
                            showDeleteDialog(mContext, url, false);
                            return true;
                    }
                    return false;
                }
            });
        }
    }


    /**
     * isAllRemove chooses both the message and what the positive button deletes; url matters only
     * for a single removal and for the log line.
     */
    private void showDeleteDialog(final Context context, final String url, final boolean isAllRemove) {
        String message;
        if (isAllRemove) {
            message = context.getString(R.string.delete_bookmar_all);
        } else {
            message = context.getString(R.string.delete_bookmar);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog and leaves the stored bookmarks as they are.
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Logging.d("*** REmove Book==>" + url);
                        if (isAllRemove) {
                            PreferencesManager.getInstance(mContext).removeAllBookmark();
                        } else {
                            PreferencesManager.getInstance(mContext).removeBookmark(url);
                        }

                        // Rebuilding from storage after the delete means that removing the last
                        // bookmark switches the screen to the empty state.
                        initAdapter();
                    }
                }).show();
    }

    /**
     * Returns the URL with RESULT_OK and finishes, leaving the caller to use it.
     */
    private void finishWithUrl(String url) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("RESULT_URL", url);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void registerBroadcast() {
        mActionBroadcastReceiver = new ActionBrodcastListener();
        IntentFilter intentFilter = new IntentFilter();
        // A bookmark-change action triggers a list reload; an ad-purchase action triggers a new
        // ad-visibility check.
        intentFilter.addAction("android.action.ACTION_BOOKMARKS");
        intentFilter.addAction("android.action.ACTION_REMOVE_ADS_PURCHASED");
        // The receiver is registered on this activity, so it must be unregistered in onDestroy;
        // otherwise Android reports a leaked receiver when the activity goes away.
        registerReceiver(mActionBroadcastReceiver, intentFilter);

    }

    private void unRegisterBroadcast() {
        if (mActionBroadcastReceiver != null) {
            unregisterReceiver(mActionBroadcastReceiver);
            // Clearing the field makes a second call to this method do nothing.
            mActionBroadcastReceiver = null;
        }
    }

    /**
     * It is an inner class, so onReceive can call initAdapter and initAds on the enclosing
     * activity.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {
        public ActionBrodcastListener() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("TEST", "onReceive");
            // A null mContext means onDestroy has already cleared the views, so the broadcast is
            // ignored.
            if (mContext != null) {
                if (action.equals("android.action.ACTION_BOOKMARKS")) {
                    initAdapter();
                } else if (action.equals("android.action.ACTION_REMOVE_ADS_PURCHASED")) {
                    initAds();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The screen finishes without setResult, so the caller gets the default RESULT_CANCELED
        // with no URL.
        finish();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the view, adapter and list references are cleared;
        // clearing mContext also makes any later onReceive skip its work.
        if (mContext != null) {
            unRegisterBroadcast();
            bookmark_top_view = null;
            rv_bookmark = null;
            tv_no_bookmark = null;
            bookmarkAdapter = null;
            listBookmark = null;
            mContext = null;
            super.onDestroy();
        }
    }
}
