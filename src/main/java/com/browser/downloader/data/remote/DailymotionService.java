package com.browser.downloader.data.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.browser.downloader.data.model.Format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a page and answers a Format for every .mp4 URL in it.
 */
public class DailymotionService extends AsyncTask<String, Void, ArrayList<Format>> {

    public interface DailymotionCallback {
        void onDownloadCompleted(ArrayList<Format> formats);

        void onDownloadFailed(String url);
    }

    private static final Pattern MP4_URL = Pattern.compile("https?:[^\"'\\s<>]+?\\.mp4[^\"'\\s<>]*");

    private final DailymotionCallback mCallback;
    private String mUrl;

    public DailymotionService(Context context, DailymotionCallback callback) {
        mCallback = callback;
    }

    @Override
    protected ArrayList<Format> doInBackground(String... urls) {
        mUrl = urls[0];
        ArrayList<Format> formats = new ArrayList<>();
        try {
            Matcher matcher = MP4_URL.matcher(DownloadService.fetch(mUrl));
            while (matcher.find()) {
                formats.add(new Format(matcher.group().replace("\\/", "/")));
            }
        } catch (IOException e) {
            formats.clear();
        }
        return formats;
    }

    @Override
    protected void onPostExecute(ArrayList<Format> formats) {
        if (formats.isEmpty()) {
            mCallback.onDownloadFailed(mUrl);
        } else {
            mCallback.onDownloadCompleted(formats);
        }
    }
}
