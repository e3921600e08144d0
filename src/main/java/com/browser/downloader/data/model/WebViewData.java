package com.browser.downloader.data.model;

/**
 * A page of the history or the bookmarks.
 */
public class WebViewData {

    private String title;
    private String url;

    public WebViewData(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
