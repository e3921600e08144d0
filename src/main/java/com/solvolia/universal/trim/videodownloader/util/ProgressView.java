/*
 * Callbacks a screen implements to follow downloads: a general refresh, plus progress, failure and
 * completion, each of the last three with a ProgressInfo.
 */
package com.solvolia.universal.trim.videodownloader.util;

import com.browser.downloader.data.model.ProgressInfo;

/**
 * Told how downloads go.
 */
public interface ProgressView {

    void updateProgress();

    void downloadProgress(ProgressInfo progressInfo);

    void downloadFailed(ProgressInfo progressInfo);

    void downloadDone(ProgressInfo progressInfo);
}
