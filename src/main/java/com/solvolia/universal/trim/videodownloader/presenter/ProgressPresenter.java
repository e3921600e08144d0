/*
 * Tracks video downloads and keeps their ProgressInfo entries in a list persisted through
 * PreferencesManager. downloadVideo hands a request to the system DownloadManager, records an
 * entry and starts a thread that polls that download's status. checkDownloadProgress polls the
 * same way but reports each change to a ProgressView. handleChunkedDownload stores its arguments
 * in fields and runs ChunkedDownloadTask, which builds each segment URL from a per-site rule,
 * appends every fetched segment to one video file and stores the count of finished segments in a
 * cache file, so a later run resumes after them.
 */
package com.solvolia.universal.trim.videodownloader.presenter;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.solvolia.universal.trim.videodownloader.util.AppApplication;
import com.solvolia.universal.trim.videodownloader.util.ProgressView;
import com.solvolia.universal.trim.videodownloader.util.SettingsPreferences;
import com.browser.core.util.FileUtil;
import com.browser.downloader.data.local.PreferencesManager;
import com.browser.downloader.data.model.ProgressInfo;
import com.browser.downloader.data.model.Video;

import common.moreapp.manager.Logging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

public class ProgressPresenter {

    private Context mContext;

    /**
     * Shared store that holds the persisted progress list; every addition below rewrites the whole
     * list through it.
     */
    PreferencesManager mPreferencesManager;
    /**
     * Set by handleChunkedDownload; ChunkedDownloadTask reports progress, completion and failure
     * to this view.
     */
    private ProgressView view;
    private static long prevDownloaded = 0;

    String link;
    Context context;
    String name, type, website;
    long size;
    private boolean chunked;
    private static File downloadFile = null;
    private static long downloadSpeed = 0;
    private static long totalSize = 0;
    /**
     * Keeps the context and takes the shared PreferencesManager instance for it.
     */
    public ProgressPresenter(Context context) {
        mContext = context;
        mPreferencesManager = PreferencesManager.getInstance(mContext);
    }

    /**
     * Cached progress list, loaded on first use by getProgressInfos; new entries are added here
     * and then the whole list is saved.
     */
    private ArrayList<ProgressInfo> mProgressInfos;

    /**
     * Reads the list from preferences on every call, unlike getProgressInfos, which returns its
     * cached list.
     */
    public ArrayList<ProgressInfo> getProgress() {
        return mPreferencesManager.getProgress();
    }

    /**
     * Saves the given list but leaves mProgressInfos as it is, so getProgressInfos keeps returning
     * the list it loaded first.
     */
    public void setProgress(ArrayList<ProgressInfo> progressInfos) {
        mPreferencesManager.setProgress(progressInfos);
    }

    /**
     * Loads from preferences only while the cache is null, so later calls share one list object.
     */
    public ArrayList<ProgressInfo> getProgressInfos() {
        if (mProgressInfos == null) {
            mProgressInfos = mPreferencesManager.getProgress();
        }

        return mProgressInfos;
    }


    /**
     * Starts a thread that queries DownloadManager for this id in a loop with no pause until the
     * status is successful or failed, calling the view on that background thread. Pending or
     * paused statuses just loop again without a callback.
     */
    public void checkDownloadProgress(final ProgressInfo progressInfo, final DownloadManager downloadManager, final ProgressView view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isDownloading = true;
                while (isDownloading) {
                    try {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(progressInfo.getDownloadId());
                        Cursor cursor = downloadManager.query(q);
                        // If the download no longer exists, the cursor has no row, getInt throws,
                        // and the catch reports failure and ends the loop.
                        cursor.moveToFirst();
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            isDownloading = false;
                            view.downloadDone(progressInfo);

                        } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            isDownloading = false;
                            Logging.d("****** STATUS_FAILED**");
                            view.downloadFailed(progressInfo);
                        } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
                            // Only a running download updates the byte counts; they are set on the
                            // shared ProgressInfo before the view is told.
                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            progressInfo.setBytesDownloaded(bytes_downloaded);
                            progressInfo.setBytesTotal(bytes_total);
                            view.downloadProgress(progressInfo);
                        }
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logging.d("******down err=>" + Log.getStackTraceString(e));
                        view.downloadFailed(progressInfo);
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Same polling loop as checkDownloadProgress, but it only updates the ProgressInfo's byte
     * counts in memory; nothing is persisted or reported, and an error just ends the thread.
     */
    public void checkDownloadProgressWithoutView(final ProgressInfo progressInfo, final DownloadManager downloadManager) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isDownloading = true;
                while (isDownloading) {
                    try {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(progressInfo.getDownloadId());
                        Cursor cursor = downloadManager.query(q);
                        cursor.moveToFirst();
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            isDownloading = false;

                        } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            isDownloading = false;
                        } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            progressInfo.setBytesDownloaded(bytes_downloaded);
                            progressInfo.setBytesTotal(bytes_total);
                        }
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logging.d("down err=>" + Log.getStackTraceString(e));
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Records an entry without enqueueing anything; its id comes from the clock, not from
     * DownloadManager, and nothing is added when the folder cannot be made.
     */
    public void downloadVideoDailyMotion(Video video) {
        File localFile = FileUtil.getFolderDir();
        Logging.d("localFile==>" + localFile.getAbsolutePath());
        if (localFile.exists() || localFile.mkdirs()) {
            long downloadId = System.currentTimeMillis();
            ProgressInfo progressInfo = new ProgressInfo();
            progressInfo.setDownloadId(downloadId);
            progressInfo.setVideo(video);
            getProgressInfos().add(progressInfo);
            mPreferencesManager.setProgress(getProgressInfos());
        }
    }

    /**
     * The request is built first, but nothing is enqueued when the file name is rejected or the
     * folder cannot be made; both cases return silently.
     */
    public void downloadVideo(Video video, DownloadManager downloadManager) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(video.getUrl()));
        File localFile = FileUtil.getFolderDir();
        Logging.d("localFile==>" + localFile.getAbsolutePath());
        // Rejects names with a path separator or a dot entry, so the file lands directly in the
        // chosen folder.
        if (!isPlainFileName(video.getFileName())) {
            Logging.d("invalid file name==>" + video.getFileName());
            return;
        }
        if (localFile.exists() || localFile.mkdirs()) {
            request.setDestinationInExternalPublicDir(SettingsPreferences.getFolderName(AppApplication.getAppContext()), video.getFileName());
            request.allowScanningByMediaScanner();
            request.setMimeType("video/mp4");
            // The notification shows while downloading and stays after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The id returned here is what the polling thread later filters on.
            long downloadId = downloadManager.enqueue(request);
            ProgressInfo progressInfo = new ProgressInfo();
            progressInfo.setDownloadId(downloadId);
            progressInfo.setVideo(video);
            getProgressInfos().add(progressInfo);
            mPreferencesManager.setProgress(getProgressInfos());
            // Polling starts after the entry is saved, so the saved copy holds no byte counts yet.
            checkDownloadProgressWithoutView(progressInfo, downloadManager);
        }
    }

    /**
     * ChunkedDownloadTask reads these fields instead of taking arguments, so they must be assigned
     * before execute().
     */
    public void handleChunkedDownload(Context context, String name, String type, String website, String link, ProgressView view) {
        this.view = view;
        this.context = context;
        this.name = name;
        this.type = type;
        this.website = website;
        this.link = link;
        Logging.d("####### handleChunkedDownload");
        // No arguments are passed; doInBackground ignores its parameters and reads the fields set
        // above.
        new ChunkedDownloadTask().execute();
    }

    /**
     * getName strips any parent path, so it matches only names without a separator: "clip.mp4"
     * passes, "a/clip.mp4" gives "clip.mp4" and fails. Null, empty, "." and ".." fail too.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName != null
                && !fileName.isEmpty()
                && !fileName.equals(".")
                && !fileName.equals("..")
                && new File(fileName).getName().equals(fileName);
    }

    /**
     * Segment numbers start at 1: with totalChunks 0 every FRAGMENT becomes frag(1), with 2 it
     * becomes frag(3). Never returns null.
     */
    private String getNextChunkWithDailymotionRule(String link, long totalChunks) {
        return link.replaceAll("FRAGMENT", "frag(" + (totalChunks + 1) + ")");
    }

    /**
     * Same numbering as the rule above: totalChunks 0 gives segment-1. Never returns null.
     */
    private String getNextChunkWithVimeoRule(String link, long totalChunks) {
        return link.replaceAll("SEGMENT", "segment-" + (totalChunks + 1));
    }

    /**
     * Fetches the playlist again on every call and walks it to segment number totalChunks + 1.
     * Returns null once the playlist has no more segments, or when the website is not one of the
     * three handled below. A failed fetch throws, so the download stops unfinished.
     */
    private String getNextChunkWithM3U8Rule(String link, String website, long totalChunks) throws IOException {
        String nextChunkUrl = null;

        String chunkLink = null;

        try {
            URLConnection m3u8Con = new URL(link).openConnection();
            InputStream in = m3u8Con.getInputStream();
            InputStreamReader inReader = new InputStreamReader(in);
            BufferedReader buffReader = new BufferedReader(inReader);

            // The first line is tested too, so a playlist whose first line is already a segment
            // stops here.
            chunkLink = buffReader.readLine();

            // Skip playlist lines up to the first segment entry
            while (chunkLink != null) {
                // Which suffix marks a segment depends on the website; for any other website no
                // line matches and chunkLink ends null.
                if ((website.equals("twitter.com") || website.equals("myspace.com")) && chunkLink.endsWith(".ts")) {
                    break;
                } else if ((website.equals("metacafe.com")) && chunkLink.endsWith(".mp4")) {
                    break;
                }

                chunkLink = buffReader.readLine();
            }

            // Each further segment is two lines down (tag line + uri line)
            if (chunkLink != null) {
                // Runs totalChunks times: with 2 it skips two tag and uri pairs and stops on the
                // third segment. At end of stream readLine keeps returning null, so chunkLink
                // becomes null once the list runs out.
                for (long i = 1; i < 1 + totalChunks; i++) {
                    buffReader.readLine();
                    chunkLink = buffReader.readLine();
                }
            }

            buffReader.close();
            inReader.close();
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        // For twitter.com the entry is appended to a fixed host. For the other two it is resolved
        // against the playlist's directory: a link ending in /dir/list.m3u8 with entry seg.ts
        // gives the same prefix plus /dir/seg.ts.
        switch (website) {
            case "twitter.com":
                if (chunkLink != null) {
                    Log.i("chunkDownloadTest", "downloading chunk " + (totalChunks + 1) + ": " + "https://video.twimg.com" + chunkLink);
                    nextChunkUrl = "https://video.twimg.com" + chunkLink;
                }
                break;
            case "myspace.com":
                if (chunkLink != null) {
                    // With no slash in the link, lastIndexOf gives -1, the prefix is empty and the
                    // entry is used alone.
                    String domain = link.substring(0, link.lastIndexOf("/") + 1);
                    Log.i("chunkDownloadTest", "downloading chunk " + (totalChunks + 1) + ": " + domain + chunkLink);
                    nextChunkUrl = domain + chunkLink;
                }
                break;
            case "metacafe.com":
                if (chunkLink != null) {
                    String domain = link.substring(0, link.lastIndexOf("/") + 1);
                    Log.i("chunkDownloadTest", "downloading chunk " + (totalChunks + 1) + ": " + domain + chunkLink);
                    nextChunkUrl = domain + chunkLink;
                }
                break;
        }

        return nextChunkUrl;
    }

    /**
     * Each segment is buffered whole in memory before it is written; the field is static, so every
     * instance shares it.
     */
    private static ByteArrayOutputStream bytesOfChunk;

    /**
     * progressInfo stays null until the first segment of this run is saved; onPostExecute uses
     * that to decide the result.
     */
    class ChunkedDownloadTask extends AsyncTask<Integer, Integer, String> {
        ProgressInfo progressInfo = null;

        @Override
        protected String doInBackground(Integer... arg0) {

            boolean directoryExists;

            try {

                File directory = new File(SettingsPreferences.getFolderPath(context));

                // directoryExists is false only when the folder is missing and both creation calls
                // return false.
                if (!directory.exists() && !directory.mkdir() && !directory.createNewFile()) {
                    directoryExists = false;
                } else {
                    directoryExists = true;
                }

                if (directoryExists) {

                    // With name "clip" and type "mp4" this gives clip.dat in the cache dir and
                    // clip.mp4 in the download folder.
                    String progressFileName = name + ".dat";
                    String videoFileName = name + "." + type;
                    if (!isPlainFileName(progressFileName) || !isPlainFileName(videoFileName)) {
                        Log.e("chunkDownloadTest", "invalid file name for download");
                        return "Task Failed.";
                    }

                    File progressFile = new File(context.getCacheDir(), progressFileName);
                    File videoFile = new File(SettingsPreferences.getFolderPath(context), videoFileName);

                    // Number of segments already in the video file, which is also the index the
                    // rules use to find the next one.
                    long totalChunks = 0;

                    // An existing progress file means an interrupted download, so appending
                    // resumes after the stored count. It is still empty when no chunk came.
                    if (progressFile.exists()) {
                        FileInputStream in = new FileInputStream(progressFile);
                        DataInputStream data = new DataInputStream(in);

                        // Reads the 8-byte count written by writeLong; a shorter non-empty file
                        // makes readLong throw, and the outer catch fails the task.
                        totalChunks = progressFile.length() > 0 ? data.readLong() : 0;
                        Logging.d("####### totalChunks==>" + totalChunks);

                        data.close();
                        in.close();

                        // If the video file went missing, an empty one is made and segments
                        // continue from the stored count.
                        if (!videoFile.exists() && !videoFile.createNewFile()) {
                            Log.i("chunkDownloadTest", "can not create file for download");
                        }
                    } else {

                        // A video without a progress file counts as already finished, so neither
                        // file is created, the loop below is skipped and the task returns
                        // completed with progressInfo null, which onPostExecute reports as failed.
                        if (videoFile.exists()) {
                            Logging.d("####### downloadFinished 33");
                        } else {
                            if (!videoFile.createNewFile()) {
                                Log.i("chunkDownloadTest", "can not create file for download");
                            }
                            if (!progressFile.createNewFile()) {
                                Log.i("chunkDownloadTest", "can not create progressFile");
                            }
                        }
                    }

                    if (videoFile.exists() && progressFile.exists()) {
                        while (true) {

                            prevDownloaded = 0;
                            String nextChunk = null;

                            // The dailymotion and vimeo rules never return null, so for those
                            // sites the loop ends through an exception, normally the
                            // FileNotFoundException of the chunk after the last.
                            switch (website) {
                                case "dailymotion.com":
                                    nextChunk = getNextChunkWithDailymotionRule(link, totalChunks);
                                    break;
                                case "vimeo.com":
                                    nextChunk = getNextChunkWithVimeoRule(link, totalChunks);
                                    break;
                                case "twitter.com":
                                    nextChunk = getNextChunkWithM3U8Rule(link, website, totalChunks);
                                    break;
                                case "metacafe.com":
                                    nextChunk = getNextChunkWithM3U8Rule(link, website, totalChunks);
                                    break;
                                case "myspace.com":
                                    nextChunk = getNextChunkWithM3U8Rule(link, website, totalChunks);
                                    break;
                            }

                            // Null means no segment is left; deleting the progress file makes the
                            // next run see the video as finished.
                            if (nextChunk == null) {
                                if (!progressFile.delete()) {
                                    Log.i("chunkDownloadTest", "can't delete progressFile");
                                }
                                Logging.d("####### downloadFinished 44");
                                break;
                            }

                            InputStream in;
                            ReadableByteChannel readableByteChannel;
                            WritableByteChannel writableByteChannel;
                            URLConnection uCon;

                            bytesOfChunk = new ByteArrayOutputStream();

                            try {
                                // For HTTP links, a missing segment makes getInputStream throw
                                // FileNotFoundException, which the catch below treats as the end.
                                uCon = new URL(nextChunk).openConnection();

                                if (uCon != null) {
                                    in = uCon.getInputStream();
                                    readableByteChannel = Channels.newChannel(in);
                                    writableByteChannel = Channels.newChannel(bytesOfChunk);

                                    while (true) {

                                        // AsyncTask cancel(true) interrupts this thread; returning
                                        // here leaves the video file and stored count untouched
                                        // for the partial segment, so a resume fetches it again.
                                        if (Thread.currentThread().isInterrupted())
                                            return "Task Failed.";

                                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1024);
                                        int read = readableByteChannel.read(byteBuffer);

                                        // Only end of stream stops the read loop; a read of zero
                                        // bytes just loops again.
                                        if (read == -1)
                                            break;

                                        byteBuffer.flip();
                                        writableByteChannel.write(byteBuffer);
                                    }

                                    // The segment is appended only once it is fully read, so a
                                    // failed read never leaves partial bytes in the video file.
                                    FileOutputStream vAddChunk = new FileOutputStream(videoFile, true);

                                    vAddChunk.write(bytesOfChunk.toByteArray());
                                    vAddChunk.close();

                                    // The count is overwritten after the append, so a stored count
                                    // never exceeds the segments actually in the video file.
                                    FileOutputStream outputStream = new FileOutputStream(progressFile, false);
                                    DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

                                    // Pre-increment: after the first segment 1 is stored, and the
                                    // next rule call asks for segment 2.
                                    dataOutputStream.writeLong(++totalChunks);

                                    dataOutputStream.close();
                                    outputStream.close();

                                    Log.i("chunkDownloadTest", "downloaded chunk " + totalChunks + ": " + nextChunk);
                                    // The first completed chunk adds the download's entry, with a
                                    // timestamp id, to the persisted progress list.
                                    if (progressInfo == null) {
                                        long downloadId = System.currentTimeMillis();
                                        Video video = new Video(name, link, "", 0L);

                                        progressInfo = new ProgressInfo();
                                        progressInfo.setDownloadId(downloadId);
                                        progressInfo.setVideo(video);
                                        getProgressInfos().add(progressInfo);
                                        mPreferencesManager.setProgress(getProgressInfos());
                                    }
                                    // Called on the background thread once per segment; no byte
                                    // counts are set on progressInfo here.
                                    view.downloadProgress(progressInfo);


                                    readableByteChannel.close();
                                    in.close();
                                    bytesOfChunk.close();
                                }
                                Logging.d("####### downloadFinished 11");
                            } catch (FileNotFoundException e) {
                                // A missing chunk ends the download. Without a single chunk it
                                // failed, and its empty video file goes too.
                                if (!progressFile.delete()) {
                                    Log.i("chunkDownloadTest", "can't delete progressFile");
                                }
                                Logging.d("####### downloadFinished 22");
                                // totalChunks includes resumed segments: resuming at 5 and then
                                // hitting a missing segment breaks out and completes.
                                if (totalChunks == 0) {
                                    videoFile.delete();
                                    return "Task Failed.";
                                }
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return "Task Failed.";
                            }
                        }
                    }
                } else {
                    Log.e("TEST", "directory doesn't exist");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logging.d("response er1==>" + Log.getStackTraceString(e));
                return "Task Failed.";
            } catch (Exception e) {
                e.printStackTrace();
                Logging.d("response er2==>" + Log.getStackTraceString(e));
                return "Task Failed.";
            }

            // Also reached when the folder is missing or the files could not both be made;
            // progressInfo is then null and the view is told of failure.
            Logging.d("####### downloadFinished Final");

            return "Task Completed.";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Logging.d("####### downloadFinished Final 111==>" + result);
            // Done only when the task completed with a chunk of this run to show for it.
            if (result.equals("Task Completed.") && progressInfo != null) {
                view.downloadDone(progressInfo);
            } else {
                // progressInfo can still be null here, for example when the task failed before its
                // first segment, and is passed on as is.
                view.downloadFailed(progressInfo);
            }
        }
    }
}
