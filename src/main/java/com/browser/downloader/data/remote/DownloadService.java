package com.browser.downloader.data.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.browser.downloader.data.model.Video;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a page and answers the video that its og:video meta tag names, titled by og:title.
 */
public class DownloadService extends AsyncTask<String, Void, Video> {

    public interface DownloadCallback {
        void onDownloadCompleted(Video video);

        void onDownloadFailed(String url);
    }

    private final DownloadCallback mCallback;
    private String mUrl;

    public DownloadService(Context context, DownloadCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Video doInBackground(String... urls) {
        mUrl = urls[0];
        try {
            String page = fetch(mUrl);
            String videoUrl = metaContent(page, "og:video");
            if (videoUrl == null) {
                return null;
            }
            String title = metaContent(page, "og:title");
            return new Video(title != null ? title : System.currentTimeMillis() + ".mp4", videoUrl);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Video video) {
        if (video != null) {
            mCallback.onDownloadCompleted(video);
        } else {
            mCallback.onDownloadFailed(mUrl);
        }
    }

    static String fetch(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String metaContent(String page, String property) {
        Matcher matcher = Pattern.compile("<meta[^>]+property=[\"']" + property + "[\"'][^>]*content=[\"']([^\"']+)[\"']",
                Pattern.CASE_INSENSITIVE).matcher(page);
        return matcher.find() ? matcher.group(1) : null;
    }
}
