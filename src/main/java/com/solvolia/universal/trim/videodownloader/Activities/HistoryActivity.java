/*
 * Shows the browsing history from PreferencesManager in a RecyclerView, or an empty-state text
 * when there is none, with a banner ad whose visibility follows AppUtils.isBannerAdsNeedToShow.
 * Tapping an entry, or choosing open in its popup menu, returns the URL to the calling activity
 * through finishWithUrl and closes the screen; the popup also offers share, copy and remove.
 * Removing one entry, or all of them from the top view, needs confirmation in a dialog, and
 * initAdapter then reloads the list from preferences. A receiver registered in onCreate reloads
 * the list or re-checks the ad when history or ad-purchase broadcasts arrive.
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

import com.solvolia.universal.trim.videodownloader.Adapters.HistoryAdapter;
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

public class HistoryActivity extends AppCompatActivity {
    /**
     * Holds the activity itself, from onCreate until onDestroy clears it; the receiver's null
     * check on it stops updates after teardown.
     */
    private Context mContext;
    /**
     * Replaced with a fresh read from preferences on each initAdapter call and handed to the new
     * adapter.
     */
    private ArrayList<WebViewData> listHistory;
    private Toolbar toolbar;
    private View view;
    private RelativeLayout history_top_view;
    private RecyclerView rv_history;
    private TextView tv_no_history;
    private HistoryAdapter historyAdapter;

    private AdView adView;
    /**
     * Non-null only while registered, which lets unRegisterBroadcast tell whether there is
     * anything to remove.
     */
    private ActionBrodcastListener mActionBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_history);
        // initUI fills the view fields that initAdapter uses, so it must come first or initAdapter
        // would find them null.
        initUI();
        initAds();
        initAdapter();
        // Registered after setup, so a broadcast always finds the views and adapter ready.
        registerBroadcast();
    }

    private void initAds() {
        // The ad is looked up and loaded once; repeated calls from the purchase broadcast only
        // toggle visibility.
        if (adView == null) {
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        // The check runs on every call, so a change in its result, such as after the remove-ads
        // broadcast, hides or shows the banner without a restart.
        if (AppUtils.isBannerAdsNeedToShow(mContext)) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }


    private void initUI() {
        toolbar = findViewById(R.id.toolbar);

        history_top_view = findViewById(R.id.history_top_view);
        rv_history = findViewById(R.id.rv_history);
        tv_no_history = findViewById(R.id.tv_no_history);

        history_top_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In delete-all mode the "All" string reaches only the log line.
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
        // A null list and an empty list are treated the same and show the empty-state text.
        listHistory = PreferencesManager.getInstance(mContext).getHistory();
        if (listHistory != null && listHistory.size() > 0) {
            // A new layout manager and a new adapter are created on each reload, so the rows
            // always mirror storage after a delete or a history broadcast.
            rv_history.setLayoutManager(new LinearLayoutManager(mContext));
            historyAdapter = new HistoryAdapter(listHistory, new CallbackListener<WebViewData>() {
                @Override
                public void onCallback(WebViewData data) {
                    // A row tap closes the screen and returns this entry's URL to the caller.
                    finishWithUrl(data.getUrl());

                }
            });

            historyAdapter.setIHistoryItem(new HistoryAdapter.IHistoryItem() {
                @Override
                public void onHistoryMoreOption(WebViewData historyData, View view) {
                    showPopupMenu(historyData, view);
                }
            });
            rv_history.setAdapter(historyAdapter);

            // Visibility is switched only after the adapter is attached, so the list appears with
            // its new content in place.
            tv_no_history.setVisibility(View.GONE);
            history_top_view.setVisibility(View.VISIBLE);
            rv_history.setVisibility(View.VISIBLE);
        } else {
            // The clear-all header is hidden along with the list, so delete-all is not offered
            // when nothing is stored.
            rv_history.setVisibility(View.GONE);
            history_top_view.setVisibility(View.GONE);
            tv_no_history.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The URL goes back to the caller with RESULT_OK and the activity finishes.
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
        // A history-change action reloads the list, and an ad-purchase action re-checks whether
        // the banner should show.
        intentFilter.addAction("android.action.ACTION_HISTORY");
        intentFilter.addAction("android.action.ACTION_REMOVE_ADS_PURCHASED");
        // The receiver is bound to this activity and has to be unregistered in onDestroy;
        // otherwise Android reports a leaked receiver.
        registerReceiver(mActionBroadcastReceiver, intentFilter);

    }

    private void unRegisterBroadcast() {
        if (mActionBroadcastReceiver != null) {
            unregisterReceiver(mActionBroadcastReceiver);
            // Clearing the field turns a second call into a no-op.
            mActionBroadcastReceiver = null;
        }
    }

    /**
     * As an inner class it can call initAdapter and initAds on the enclosing activity.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {
        public ActionBrodcastListener() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("TEST", "onReceive");
            // Broadcasts that arrive after onDestroy has cleared mContext and the views are
            // ignored.
            if (mContext != null) {
                if (action.equals("android.action.ACTION_HISTORY")) {
                    initAdapter();
                } else if (action.equals("android.action.ACTION_REMOVE_ADS_PURCHASED")) {
                    initAds();
                }
            }
        }
    }

    private void showPopupMenu(final WebViewData history, View view) {
        final String url = history.getUrl();
        // No popup is shown for an entry whose URL is null or empty, since every action needs it.
        if (!TextUtils.isEmpty(url)) {
            final PopupMenu popupMenu = new PopupMenu(mContext, view);
            popupMenu.getMenuInflater().inflate(R.menu.menu_history, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Handled items dismiss the popup and return true; an unknown id returns false
                    // so the click is not consumed.
                    switch (menuItem.getItemId()) {
                        case R.id.item_open_history:
                            popupMenu.dismiss();
                            finishWithUrl(url);
                            return true;
                        case R.id.item_share_history:
                            popupMenu.dismiss();
                            if (!TextUtils.isEmpty(url))
                                IntentUtil.shareLink(mContext, url);
                            return true;
                        case R.id.item_copy_history:
                            popupMenu.dismiss();
                            if (!TextUtils.isEmpty(url)) {
                                AppUtils.copyClipboard(mContext, url);
                                Toast.makeText(mContext, getString(R.string.copied_link), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        case R.id.item_remove_history:
                            popupMenu.dismiss();
                            // A single removal uses the same confirmation dialog as delete-all,
                            // keyed by this entry's URL.
                            showDeleteDialog(mContext, url, false);
                            return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * isAllRemove chooses the message and whether the positive button clears all history or only
     * the entry for url.
     */
    private void showDeleteDialog(final Context context, final String url, final boolean isAllRemove) {
        String message;
        if (isAllRemove) {
            message = context.getString(R.string.delete_history_all);
        } else {
            message = context.getString(R.string.delete_history);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; stored history is unchanged.
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Logging.d("*** REmove Hist==>" + url);
                        if (isAllRemove) {
                            PreferencesManager.getInstance(mContext).removeAllHistory();
                        } else {
                            PreferencesManager.getInstance(mContext).removeHistory(url);
                        }
                        // The list is rebuilt from storage, so removing the last entry switches
                        // the screen to its empty state.
                        initAdapter();
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        // The screen finishes without setResult, so the caller receives the default
        // RESULT_CANCELED and no URL.
        finish();
    }

    @Override
    public void onDestroy() {
        // The header field is cleared, the receiver is unregistered and the remaining references
        // are released; the null mContext then also stops any later onReceive.
        if (mContext != null) {
            history_top_view = null;
            unRegisterBroadcast();
            rv_history = null;
            tv_no_history = null;
            historyAdapter = null;
            listHistory = null;
            mContext = null;
            super.onDestroy();
        }
    }
}
