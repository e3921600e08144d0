package com.browser.downloader.data.local;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebView;

import com.browser.downloader.data.model.ConfigData;
import com.browser.downloader.data.model.ProgressInfo;
import com.browser.downloader.data.model.WebViewData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The app's stored data: history, bookmarks, downloads in progress and the config, each kept as
 * JSON in one SharedPreferences file.
 */
public class PreferencesManager {

    private static final String KEY_HISTORY = "history";
    private static final String KEY_BOOKMARK = "bookmark";
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_CONFIG = "config";
    private static final Type PAGES = new TypeToken<ArrayList<WebViewData>>() {
    }.getType();
    private static final Type PROGRESS = new TypeToken<ArrayList<ProgressInfo>>() {
    }.getType();

    private static PreferencesManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final Gson mGson = new Gson();

    private PreferencesManager(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences("browser_data", Context.MODE_PRIVATE);
    }

    public static synchronized PreferencesManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PreferencesManager(context);
        }
        return sInstance;
    }

    /**
     * Stores the page first in the history, once per URL, and tells open history lists to reload.
     */
    public void saveWebViewHistory(WebView webView) {
        String url = webView.getUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        addPage(KEY_HISTORY, new WebViewData(webView.getTitle(), url));
        mContext.sendBroadcast(new Intent("android.action.ACTION_HISTORY"));
    }

    public ArrayList<WebViewData> getHistory() {
        return getPages(KEY_HISTORY);
    }

    public void removeHistory(String url) {
        removePage(KEY_HISTORY, url);
    }

    public void removeAllHistory() {
        mPreferences.edit().remove(KEY_HISTORY).apply();
    }

    public void addBookmark(String title, String url) {
        addPage(KEY_BOOKMARK, new WebViewData(title, url));
    }

    public ArrayList<WebViewData> getBookmark() {
        return getPages(KEY_BOOKMARK);
    }

    public void removeBookmark(String url) {
        removePage(KEY_BOOKMARK, url);
    }

    public void removeAllBookmark() {
        mPreferences.edit().remove(KEY_BOOKMARK).apply();
    }

    public ArrayList<ProgressInfo> getProgress() {
        ArrayList<ProgressInfo> list = mGson.fromJson(mPreferences.getString(KEY_PROGRESS, null), PROGRESS);
        return list != null ? list : new ArrayList<ProgressInfo>();
    }

    public synchronized void setProgress(ArrayList<ProgressInfo> progressInfos) {
        mPreferences.edit().putString(KEY_PROGRESS, mGson.toJson(progressInfos, PROGRESS)).apply();
    }

    /**
     * The stored config, or null when none is stored.
     */
    public ConfigData getConfigData() {
        return mGson.fromJson(mPreferences.getString(KEY_CONFIG, null), ConfigData.class);
    }

    private ArrayList<WebViewData> getPages(String key) {
        ArrayList<WebViewData> list = mGson.fromJson(mPreferences.getString(key, null), PAGES);
        return list != null ? list : new ArrayList<WebViewData>();
    }

    /**
     * Newest first, one entry per URL: an older entry of the same URL is dropped.
     */
    private void addPage(String key, WebViewData page) {
        ArrayList<WebViewData> list = withoutUrl(key, page.getUrl());
        list.add(0, page);
        mPreferences.edit().putString(key, mGson.toJson(list, PAGES)).apply();
    }

    private void removePage(String key, String url) {
        mPreferences.edit().putString(key, mGson.toJson(withoutUrl(key, url), PAGES)).apply();
    }

    private ArrayList<WebViewData> withoutUrl(String key, String url) {
        ArrayList<WebViewData> list = getPages(key);
        for (Iterator<WebViewData> it = list.iterator(); it.hasNext(); ) {
            if (TextUtils.equals(it.next().getUrl(), url)) {
                it.remove();
            }
        }
        return list;
    }
}
