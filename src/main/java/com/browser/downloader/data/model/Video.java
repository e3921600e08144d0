package com.browser.downloader.data.model;

import java.util.ArrayList;

public class Video {

    private String fileName;
    private String url;
    private String thumbnail;
    /**
     * In seconds.
     */
    private long duration;
    private ArrayList<Format> formats;
    private boolean downloadCompleted;

    public Video(String fileName, String url, String thumbnail, long duration) {
        this.fileName = fileName;
        this.url = url;
        this.thumbnail = thumbnail;
        this.duration = duration;
    }

    public Video(String fileName, String url) {
        this(fileName, url, "", 0);
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getDuration() {
        return duration;
    }

    public void setFormats(ArrayList<Format> formats) {
        this.formats = formats;
    }

    public boolean isDownloadCompleted() {
        return downloadCompleted;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        this.downloadCompleted = downloadCompleted;
    }
}
