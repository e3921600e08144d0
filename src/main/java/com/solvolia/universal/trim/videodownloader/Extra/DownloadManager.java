package com.solvolia.universal.trim.videodownloader.Extra;

import android.app.IntentService;
import android.content.Intent;

import com.browser.downloader.data.model.ProgressInfo;
import com.browser.downloader.data.model.Video;
import com.solvolia.universal.trim.videodownloader.Fragments.DownloadFragment;
import com.solvolia.universal.trim.videodownloader.Fragments.InProgressFragment;
import com.solvolia.universal.trim.videodownloader.presenter.ProgressPresenter;
import com.solvolia.universal.trim.videodownloader.util.ProgressView;

import org.greenrobot.eventbus.EventBus;

/**
 * The download service: starts the download of the video that its intent's extras describe, in
 * chunks for a streamed video, else through Android's DownloadManager.
 */
public class DownloadManager extends IntentService {

    private static Thread sWorker;

    private final ProgressView view = new ProgressView() {
        @Override
        public void updateProgress() {
            DownloadFragment.sendTabCount(DownloadManager.this);
        }

        @Override
        public void downloadProgress(ProgressInfo progressInfo) {
            DownloadFragment.sendTabCount(DownloadManager.this);
        }

        @Override
        public void downloadFailed(ProgressInfo progressInfo) {
            DownloadFragment.sendTabCount(DownloadManager.this);
        }

        @Override
        public void downloadDone(ProgressInfo progressInfo) {
            progressInfo.getVideo().setDownloadCompleted(true);
            EventBus.getDefault().post(progressInfo.getVideo());
            DownloadFragment.sendTabCount(DownloadManager.this);
        }
    };

    public DownloadManager() {
        super("DownloadManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sWorker = Thread.currentThread();
        try {
            String link = intent.getStringExtra("link");
            String name = intent.getStringExtra("name");
            String type = intent.getStringExtra("type");
            String website = intent.getStringExtra("website");
            if (intent.getBooleanExtra("chunked", false)) {
                new ProgressPresenter(this).handleChunkedDownload(this, name, type, website, link, view);
            } else {
                InProgressFragment.download(new Video(name + "." + type, link, "", 0));
                DownloadFragment.sendTabCount(this);
            }
        } finally {
            sWorker = null;
        }
    }

    /**
     * Interrupts the service's worker thread while one runs.
     */
    public static void stopThread() {
        Thread worker = sWorker;
        if (worker != null) {
            worker.interrupt();
        }
    }
}
