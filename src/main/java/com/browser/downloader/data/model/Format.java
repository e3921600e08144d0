package com.browser.downloader.data.model;

public class Format {

    private String url;

    public Format(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
