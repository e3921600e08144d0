/*
 * Shows the saved bookmarks in a list read from PreferencesManager and rebuilds that list whenever
 * it may have changed. The lifecycle sets things up in order: onCreateView inflates the layout,
 * then onActivityCreated looks up the views, fills the adapter and registers a receiver for the
 * ACTION_BOOKMARKS broadcast. Each change path writes through PreferencesManager and then calls
 * initAdapter to reread the store. The paths are the per-item popup, the delete-all dialog and an
 * incoming broadcast. Opening a bookmark hands its URL to MainActivity and switches to the browser
 * screen.
 */
package com.solvolia.universal.trim.videodownloader.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.universal.trim.videodownloader.Activities.MainActivity;
import com.solvolia.universal.trim.videodownloader.Adapters.BookmarkAdapter;
import com.solvolia.universal.trim.videodownloader.R;
import com.solvolia.universal.trim.videodownloader.util.AppUtils;
import com.browser.core.util.IntentUtil;
import com.browser.downloader.callback.CallbackListener;
import com.browser.downloader.data.local.PreferencesManager;
import com.browser.downloader.data.model.WebViewData;

import common.moreapp.manager.Logging;

import java.util.ArrayList;

public class BookmarksFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; the lookups in initUI go through the activity instead of
     * this view.
     */
    private View view;
    /**
     * Set from both onAttach overloads and onCreateView, and cleared in onDestroy, whose cleanup
     * runs only while it is non-null.
     */
    private Context mContext;
    private RelativeLayout bookmark_top_view;
    private RecyclerView rv_bookmark;
    private TextView tv_no_bookmark;
    /**
     * Non-null only between registerBroadcast and unRegisterBroadcast, so a second unregister does
     * nothing.
     */
    private ActionBrodcastListener mActionBroadcastReceiver;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Replaced by a fresh read from PreferencesManager on every initAdapter call and handed to the
     * new adapter.
     */
    private ArrayList<WebViewData> listBookmark;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        return view;
    }

    /**
     * initAdapter shows, hides and fills the views that initUI finds, so these calls must stay in
     * this order.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
        initAdapter();
        registerBroadcast();
    }

    /**
     * Both onAttach overloads store the context so that mContext is set whichever one the platform
     * calls.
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

    /**
     * Creates the fragment with an empty arguments Bundle; nothing in this class reads from it.
     */
    public static BookmarksFragment newInstance() {
        BookmarksFragment f = new BookmarksFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    /**
     * Looks the views up in the hosting activity rather than in the inflated view, so the
     * activity's hierarchy must contain these ids once the fragment view is attached.
     */
    private void initUI() {
        bookmark_top_view = getActivity().findViewById(R.id.bookmark_top_view);
        rv_bookmark = getActivity().findViewById(R.id.rv_bookmark);
        tv_no_bookmark = getActivity().findViewById(R.id.tv_no_bookmark);
        bookmark_top_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header asks to clear every bookmark; the "All" argument is only
                // logged because the delete-all branch ignores url.
                showDeleteDialog(mContext, "All", true);

            }
        });
    }

    /**
     * Each call rereads the store and builds a new adapter, so it also serves as the refresh after
     * any removal. A null or empty list hides the list and the header and shows the empty message.
     * The layout manager is set only on the non-empty path.
     */
    private void initAdapter() {
        listBookmark = PreferencesManager.getInstance(getActivity()).getBookmark();

        if (listBookmark != null && listBookmark.size() > 0) {
            rv_bookmark.setVisibility(View.VISIBLE);
            bookmark_top_view.setVisibility(View.VISIBLE);
            tv_no_bookmark.setVisibility(View.GONE);
            rv_bookmark.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Tapping a row opens that bookmark's URL in the browser screen.
            bookmarkAdapter = new BookmarkAdapter(listBookmark, new CallbackListener<WebViewData>() {
                @Override
                public void onCallback(WebViewData bookmark) {
                    Logging.d("bookmarkAdapter onCallback");
                    setTextToEditText(bookmark.getUrl());
                }
            });
            bookmarkAdapter.setIBookmarkItem(new BookmarkAdapter.IBookmarkItem() {
                @Override
                public void onBookmarkMoreOption(WebViewData item, View view) {
                    showPopupMenu(item, view);
                }
            });
            rv_bookmark.setAdapter(bookmarkAdapter);

        } else {
            rv_bookmark.setVisibility(View.GONE);
            bookmark_top_view.setVisibility(View.GONE);
            tv_no_bookmark.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Does nothing when the bookmark's URL is null or empty, so every menu action below gets a
     * non-empty url.
     */
    private void showPopupMenu(final WebViewData bookmark, View view) {
        final String url = bookmark.getUrl();
        if (!TextUtils.isEmpty(url)) {
            final PopupMenu popupMenu = new PopupMenu(mContext, view);
            popupMenu.getMenuInflater().inflate(R.menu.menu_bookmark, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.item_open_bookmark:
                            popupMenu.dismiss();
                            setTextToEditText(url);
                            return true;
                        case R.id.item_share_bookmark:
                            popupMenu.dismiss();
                            if (!TextUtils.isEmpty(url)) {
                                IntentUtil.shareLink(getActivity(), url);
                            }
                            return true;

                        case R.id.item_copy_bookmark:
                            popupMenu.dismiss();
                            if (!TextUtils.isEmpty(url)) {
                                AppUtils.copyClipboard(getActivity(), url);
                                Toast.makeText(getActivity(), getString(R.string.copied_link), Toast.LENGTH_SHORT).show();
                            }
                            return true;


                        case R.id.item_remove_bookmark:
                            popupMenu.dismiss();
                            // Removes by URL, then rebuilds the list so the removed row
                            // disappears.
                            PreferencesManager.getInstance(getActivity()).removeBookmark(url);
                            initAdapter();
                            return true;
                    }
                    // Returning false leaves unknown menu ids unhandled.
                    return false;
                }
            });
        }
    }

    /**
     * Asks for confirmation before touching the store. With isAllRemove true, every bookmark is
     * cleared; otherwise only the one matching url is removed. Cancel only dismisses the dialog,
     * while Yes removes and then calls initAdapter.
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
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Logging.d("*** REmove Book==>" + url);
                        if (isAllRemove) {
                            PreferencesManager.getInstance(getActivity()).removeAllBookmark();
                        } else {
                            PreferencesManager.getInstance(getActivity()).removeBookmark(url);
                        }

                        initAdapter();

                    }
                }).show();
    }


    /**
     * Requires the host to be MainActivity, or the cast throws ClassCastException. Puts the URL
     * into the activity's text field, then loads the browser fragment, passing -1.
     */
    private void setTextToEditText(String url) {
        ((MainActivity) getActivity()).setTextToEdittText(url);
        ((MainActivity) getActivity()).loadBrowserFragment(-1);
    }

    private void registerBroadcast() {
        // A recreated view registers again: the earlier receiver goes first.
        unRegisterBroadcast();
        mActionBroadcastReceiver = new ActionBrodcastListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.action.ACTION_BOOKMARKS");
        getActivity().registerReceiver(mActionBroadcastReceiver, intentFilter);

    }

    /**
     * Calls getActivity, so it must run while the fragment is still attached.
     */
    private void unRegisterBroadcast() {
        if (mActionBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mActionBroadcastReceiver);
            mActionBroadcastReceiver = null;
        }
    }

    /**
     * Unregisters the receiver and drops the view, adapter and list references, but only while
     * mContext is still set.
     */
    @Override
    public void onDestroy() {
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

    /**
     * Refreshes the list when another part of the app broadcasts ACTION_BOOKMARKS. It ignores the
     * broadcast once the fragment has no activity, since initAdapter needs one.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("TEST", "onReceive");
            if (getActivity() == null) {
                return;
            }
            if (action.equals("android.action.ACTION_BOOKMARKS")) {
                initAdapter();
            }
        }
    }
}
