package com.browser.downloader.data.model;

public class PagesSupported {

    private String name;
    private String pattern;

    public String getName() {
        return name;
    }

    public String getPattern() {
        return pattern;
    }
}
