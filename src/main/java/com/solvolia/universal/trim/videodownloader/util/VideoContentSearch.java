/*
 * Once started, run works on its own thread, and every callback is called on that thread. run
 * calls onStartInspectingURL, then inspect reads the URL's Content-Type and Content-Length, and
 * finally onFinishedInspectingURL gets false if an IOException or RuntimeException stopped the
 * check. inspect picks a case from the page's site and the content type: Dailymotion fragment and
 * Vimeo segment URLs get their number replaced by a placeholder, mpegurl playlists from three
 * sites are passed on whole, and any other video/ type is reported as a plain file.
 */
package com.solvolia.universal.trim.videodownloader.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inspects one URL that a page loads, from its response headers, and reports the video it is, if
 * any. Streamed videos are reported as chunked, in the link form that ProgressPresenter downloads.
 */
public abstract class VideoContentSearch extends Thread {

    /**
     * Matches text like "frag(12)"; the first match becomes FRAGMENT, so ".../frag(12)/v.ts" is
     * reported as ".../FRAGMENT/v.ts".
     */
    private static final Pattern DAILYMOTION_FRAGMENT = Pattern.compile("frag\\(\\d+\\)");
    /**
     * Matches text like "segment-7", which becomes SEGMENT in the reported link.
     */
    private static final Pattern VIMEO_SEGMENT = Pattern.compile("segment-\\d+");

    private final String url;
    private final String page;
    private final String title;

    public VideoContentSearch(Context context, String url, String page, String title) {
        this.url = url;
        this.page = page;
        this.title = title;
    }

    public abstract void onStartInspectingURL();

    public abstract void onFinishedInspectingURL(boolean finished);

    public abstract void onVideoFound(String size, String type, String link, String name, String page, boolean chunked, String website);

    @Override
    public void run() {
        onStartInspectingURL();
        // finished stays true whenever inspect returns normally, including its early return for a
        // URL that is not http or https.
        boolean finished = true;
        try {
            inspect();
        } catch (IOException | RuntimeException e) {
            finished = false;
        }
        onFinishedInspectingURL(finished);
    }

    private void inspect() throws IOException {
        // Only http and https URLs are opened. Anything else, such as a data: URL, ends the check
        // with no report.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String contentType;
        String size;
        try {
            // getContentType() swallows connection errors; connect() lets them end the inspection
            connection.connect();
            contentType = connection.getContentType();
            size = connection.getHeaderField("Content-Length");
        } finally {
            // Only headers are read, so the connection is released right away and the body is
            // never read.
            connection.disconnect();
        }
        // Lower-casing lets "Video/MP4" match the checks below. A missing header becomes "", which
        // matches none of them.
        contentType = contentType == null ? "" : contentType.toLowerCase();
        String website = getWebsite();
        String name = getVideoName();
        Matcher fragment = DAILYMOTION_FRAGMENT.matcher(url);
        Matcher segment = VIMEO_SEGMENT.matcher(url);
        // The site checks come first, so a Dailymotion fragment served as video/mp4 is reported
        // chunked with the placeholder link, not as a plain file.
        if (website.equals("dailymotion.com") && fragment.find()) {
            onVideoFound(size, "mp4", fragment.replaceFirst("FRAGMENT"), name, page, true, website);
        } else if (website.equals("vimeo.com") && segment.find()) {
            onVideoFound(size, "mp4", segment.replaceFirst("SEGMENT"), name, page, true, website);
        } else if (contentType.contains("mpegurl")
                && (website.equals("twitter.com") || website.equals("myspace.com") || website.equals("metacafe.com"))) {
            // Metacafe playlists are typed mp4, and the other two sites' playlists are typed ts.
            onVideoFound(size, website.equals("metacafe.com") ? "mp4" : "ts", url, name, page, true, website);
        } else if (contentType.startsWith("video/")) {
            // For example, "video/mp4; codecs=avc1" gives "mp4". The size comes straight from
            // Content-Length and may be null.
            String type = contentType.substring("video/".length()).split(";")[0].trim();
            onVideoFound(size, type, url, name, page, false, website);
        }
    }

    /**
     * The page's host without a leading "www.".
     */
    private String getWebsite() {
        String host = page == null ? null : Uri.parse(page).getHost();
        if (host == null) {
            return "";
        }
        host = host.toLowerCase();
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * The title, or the URL's file name without its extension when the title is empty.
     */
    private String getVideoName() {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        String fileName = Uri.parse(url).getLastPathSegment();
        if (fileName == null) {
            // With no title and no path segment, the current time in milliseconds becomes the
            // name.
            return String.valueOf(System.currentTimeMillis());
        }
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot whole. "clip.final.mp4" becomes
        // "clip.final".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
