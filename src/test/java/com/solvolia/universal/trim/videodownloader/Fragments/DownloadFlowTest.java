/*
 * End-to-end Robolectric tests of downloading. A video found through the browser fragment is
 * queued, and the download button hands it to the app's DownloadManager intent service. For a
 * plain video the service passes the file to Android's download manager, which Robolectric
 * shadows; for a chunked one it joins chunks fetched from a local HTTP server into a single file.
 * The server answers from served, returns 500 for paths in broken and 404 for any other path, so
 * each test shapes its download by filling those two collections. Finished chunked downloads show
 * up as Video events received over EventBus. The downloads screen is checked through its tab
 * badges and list rows.
 */
package com.solvolia.universal.trim.videodownloader.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.browser.core.util.FileUtil;
import com.browser.downloader.data.local.PreferencesManager;
import com.browser.downloader.data.model.ProgressInfo;
import com.browser.downloader.data.model.Video;
import com.solvolia.universal.trim.videodownloader.Activities.MainActivity;
import com.solvolia.universal.trim.videodownloader.Activities.VideoPlayerActivity;
import com.solvolia.universal.trim.videodownloader.Extra.DownloadManager;
import com.solvolia.universal.trim.videodownloader.Extra.DownloadQueues;
import com.solvolia.universal.trim.videodownloader.Extra.DownloadVideo;
import com.solvolia.universal.trim.videodownloader.R;
import com.solvolia.universal.trim.videodownloader.presenter.ProgressPresenter;
import com.solvolia.universal.trim.videodownloader.util.ProgressView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * A video found in the browser, downloaded by the service (plainly or in chunks from a local
 * server), then shown in the downloads screen's tabs and played.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {

    /**
     * The bodies the server returns, keyed by request path; a concurrent map because the server's
     * thread reads it while the tests change it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Paths answered with 500 even when a body is served, to make a chunk or a playlist fail; this
     * set is checked before served.
     */
    private final Set<String> broken = ConcurrentHashMap.newKeySet();
    /**
     * Video events handed to onVideo, which runs on whichever thread posts them; waitFor polls
     * this list from the test thread.
     */
    private final List<Video> posted = new CopyOnWriteArrayList<>();
    private Application app;
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The shadow of the one Android download request, kept so tearDown can end it; it stays null
     * in tests that never reach Android's download manager.
     */
    private ShadowDownloadManager.ShadowRequest request;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Files left by earlier tests would change list contents and badge counts, so the video
        // folder is emptied first; a folder that does not exist gives no files.
        for (File file : listOrEmpty(FileUtil.getFolderDir())) {
            file.delete();
        }
        // Port 0 lets the system pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served.get(path);
            // A broken path answers 500 even if it has a body, and a path with no body answers
            // 404, which is how the end of a Dailymotion fragment run is produced. A length of -1
            // sends headers with no body.
            if (body == null || broken.contains(path)) {
                exchange.sendResponseHeaders(broken.contains(path) ? 500 : 404, -1);
            } else {
                // The content type follows the extension: .m3u8 is sent as an HLS playlist and
                // everything else as video/mp4.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp4");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Registered before the activity is built, so no Video posted during a test is missed.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (request != null) {
            request.setStatus(android.app.DownloadManager.STATUS_FAILED); // ends the polling threads
        }
        controller.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    @Subscribe
    public void onVideo(Video video) {
        posted.add(video);
    }

    @Test
    public void plainVideoIsQueuedRequestedShownInProgressAndCompleted() throws Exception {
        // The body is 300 zero bytes; the queued size is expected to be the string "300", which
        // matches the length the server sends.
        served.put("/clip.mp4", new byte[300]);
        Intent service = findAndDownload("https://www.example.com/watch", "/clip.mp4");

        DownloadVideo head = DownloadQueues.load(app).getTopVideo();
        assertEquals(url("/clip.mp4"), head.link);
        assertEquals("mp4", head.type);
        assertEquals("300", head.size);
        assertEquals("https://www.example.com/watch", head.page);
        assertEquals("example.com", head.website);
        assertFalse(head.chunked);
        // The intent targets the app's own DownloadManager service class, not Android's, and each
        // string extra must equal the queued video's field of the same name.
        assertEquals(new ComponentName(app, DownloadManager.class), service.getComponent());
        String[] values = {head.link, head.name, head.type, head.size, head.page, head.website};
        String[] keys = {"link", "name", "type", "size", "page", "website"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], service.getStringExtra(keys[i]));
        }
        // The default is true, so a missing extra also fails this check.
        assertFalse(service.getBooleanExtra("chunked", true));

        // handleIntent runs the service's work directly on the test thread.
        Robolectric.buildIntentService(DownloadManager.class, service).create().handleIntent();
        ShadowDownloadManager downloads = shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The service records the download in the progress list; the first entry's id finds the
        // request Robolectric captured.
        long id = PreferencesManager.getInstance(app).getProgress().get(0).getDownloadId();
        request = shadowOf(downloads.getRequest(id));
        File file = new File(FileUtil.getFolderDir(), head.name + ".mp4");
        assertEquals(head.link, request.getUri().toString());
        // The destination is the video folder plus the queued name with .mp4 appended.
        assertEquals(file.getAbsolutePath(), request.getDestination().getPath());

        // The download view opens the downloads screen, where the in-progress tab shows the file
        // and the completed tab is empty, so the badges read 1/0.
        activity.findViewById(R.id.download_view).performClick();
        idle();
        assertEquals(List.of(file.getName()), rows(R.id.rv_progress, R.id.tv_name));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_no_video_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_completed).getVisibility());
        assertEquals("1/0", badges());

        // Android's DownloadManager writes the file and reports success.
        Files.write(file.toPath(), new byte[300]);
        request.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        // The app notices the status change from a background thread, so the test waits until the
        // row has moved to the completed tab and the badges read 0/1.
        waitFor(() -> badges().equals("0/1") && rows(R.id.rv_completed, android.R.id.text1).size() == 1
                && activity.findViewById(R.id.layout_no_video_progress).getVisibility() == View.VISIBLE);
        assertEquals(List.of(), rows(R.id.rv_progress, R.id.tv_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_video_progress).getVisibility());
        assertEquals(List.of(file.getName()), rows(R.id.rv_completed, android.R.id.text1));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_completed).getVisibility());
    }

    @Test
    public void dailymotionFragmentsAreJoinedUntilA404() throws Exception {
        // Fragments 1 and 2 are served and fragment 3 gets a 404, which ends the run, so the file
        // holds the two bodies joined.
        served.put("/dm/frag(1).mp4", "first-".getBytes());
        served.put("/dm/frag(2).mp4", "second".getBytes());
        assertChunkedDownload("https://www.dailymotion.com/video/x1", "/dm/frag(1).mp4", "first-second");
    }

    @Test
    public void metacafePlaylistSegmentsAreJoinedInOrder() throws Exception {
        // Segment names are relative, so they must resolve against the playlist's folder /mc/; the
        // joined file follows playlist order.
        served.put("/mc/list.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg1.mp4\n#EXTINF:2,\nseg2.mp4\n"
                + "#EXTINF:2,\nseg3.mp4\n#EXT-X-ENDLIST\n").getBytes());
        served.put("/mc/seg1.mp4", "aaa".getBytes());
        served.put("/mc/seg2.mp4", "bbb".getBytes());
        served.put("/mc/seg3.mp4", "ccc".getBytes());
        assertChunkedDownload("https://www.metacafe.com/watch/1", "/mc/list.m3u8", "aaabbbccc");
    }

    @Test
    public void chunkedVideoWithNoChunkPostsNothing() throws Exception {
        // frag(1) is served only while the browser finds the video.
        served.put("/dm/frag(1).mp4", "first-".getBytes());
        Intent service = findAndDownload("https://www.dailymotion.com/video/x2", "/dm/frag(1).mp4");
        served.clear(); // the video is gone by the time the service runs
        // Earlier broadcasts are cleared, so the first one left is the service's.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildIntentService(DownloadManager.class, service).create().handleIntent();
        // the failure still updates the badges
        waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals("action.ACTION_UPDATE_TAB_COUNT", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // No Video event is posted and no file is left; the failure shows only through the
        // tab-count broadcast.
        assertEquals(List.of(), posted);
        assertFalse(new File(FileUtil.getFolderDir(), service.getStringExtra("name") + ".mp4").exists());
    }

    @Test
    public void chunkThatFailsIsReportedAndTheRetryResumesAfterTheChunksKept() throws Exception {
        served.put("/dm/frag(1).mp4", "first-".getBytes());
        served.put("/dm/frag(2).mp4", "second".getBytes());
        // The link is given in its template form, with FRAGMENT where the number goes, as the
        // browser stores Dailymotion finds. Run 1 fails on fragment 1. Run 2 gets fragment 1 but
        // fails on fragment 2, leaving "first-" in clip.mp4. Run 3, with nothing broken, ends in
        // done with "first-second", each chunk present once.
        broken.add("/dm/frag(1).mp4");
        assertEquals("failed", downloadChunks("dailymotion.com", "/dm/FRAGMENT.mp4"));
        broken.clear();
        broken.add("/dm/frag(2).mp4");
        assertEquals("failed", downloadChunks("dailymotion.com", "/dm/FRAGMENT.mp4"));
        assertEquals("first-", clip());
        broken.clear();
        assertEquals("done", downloadChunks("dailymotion.com", "/dm/FRAGMENT.mp4"));
        assertEquals("first-second", clip());
    }

    @Test
    public void unreachablePlaylistFailsAndTheRetryDownloadsItAll() throws Exception {
        // A playlist that cannot be fetched fails the whole download; once it answers, a retry
        // downloads both segments.
        served.put("/mc/list.m3u8", "#EXTM3U\n#EXTINF:2,\nseg1.mp4\n#EXTINF:2,\nseg2.mp4\n".getBytes());
        served.put("/mc/seg1.mp4", "aaa".getBytes());
        served.put("/mc/seg2.mp4", "bbb".getBytes());
        broken.add("/mc/list.m3u8");
        assertEquals("failed", downloadChunks("metacafe.com", "/mc/list.m3u8"));
        broken.clear();
        assertEquals("done", downloadChunks("metacafe.com", "/mc/list.m3u8"));
        assertEquals("aaabbb", clip());
    }

    @Test
    public void completedTabListsNewestFirstWithSizesAndPlaysTheTappedVideo() throws Exception {
        // Files are given set lengths and modification times ten seconds apart, with third the
        // newest. The sizes check the format: 2 MiB shows as "2.0 MB", 1536 bytes as "1.5 KB" and
        // 512 bytes as "512 B".
        long now = System.currentTimeMillis();
        videoFile("first.mp4", 512, now - 20000);
        videoFile("second.mp4", 1536, now - 10000);
        File third = videoFile("third.mp4", 2 * 1024 * 1024, now);
        // No download ran, so the completed tab is filled from the folder's files alone, and the
        // badges read 0/3.
        activity.loadDownloadFragment();
        idle();
        assertEquals(List.of("third.mp4", "second.mp4", "first.mp4"), rows(R.id.rv_completed, android.R.id.text1));
        assertEquals(List.of("2.0 MB", "1.5 KB", "512 B"), rows(R.id.rv_completed, android.R.id.text2));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_completed).getVisibility());
        assertEquals("0/3", badges());

        ((RecyclerView) activity.findViewById(R.id.rv_completed)).getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        assertEquals("third.mp4", player.getTitle().toString());
        VideoView videoView = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(third.getAbsolutePath(), shadowOf(videoView).getVideoPath());
    }

    /**
     * Runs the whole chunked path: find the video, tap Download, run the service, then wait for
     * its completion event. The chunked extra defaults to false here, so only a real true passes.
     * The service must post exactly one completed Video named after the intent's name, and the
     * file must hold the chunks joined.
     */
    private void assertChunkedDownload(String page, String path, String expected) throws Exception {
        Intent service = findAndDownload(page, path);
        assertTrue(service.getBooleanExtra("chunked", false));
        Robolectric.buildIntentService(DownloadManager.class, service).create().handleIntent();
        waitFor(() -> !posted.isEmpty());
        String name = service.getStringExtra("name");
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).isDownloadCompleted());
        assertEquals(name, posted.get(0).getFileName());
        File file = new File(FileUtil.getFolderDir(), name + ".mp4");
        assertEquals(expected, new String(Files.readAllBytes(file.toPath())));
        assertEquals(1, PreferencesManager.getInstance(app).getProgress().size()); // one entry a download
    }

    /**
     * Downloads the video "clip" of website in chunks from path, as the service does; tells
     * whether the presenter reported it done or failed.
     */
    private String downloadChunks(String website, String path) {
        // Outcomes go into a copy-on-write list that waitFor polls from the test thread; only the
        // first callback counts.
        List<String> outcome = new CopyOnWriteArrayList<>();
        // A fresh presenter is used for each call; progress callbacks are ignored, and only the
        // final done or failed is recorded.
        new ProgressPresenter(app).handleChunkedDownload(app, "clip", "mp4", website, url(path), new ProgressView() {
            @Override
            public void updateProgress() {
            }

            @Override
            public void downloadProgress(ProgressInfo progressInfo) {
            }

            @Override
            public void downloadFailed(ProgressInfo progressInfo) {
                outcome.add("failed");
            }

            @Override
            public void downloadDone(ProgressInfo progressInfo) {
                outcome.add("done");
            }
        });
        waitFor(() -> !outcome.isEmpty());
        return outcome.get(0);
    }

    /**
     * Opens page in the browser, lets it load path from the server, then taps Download in the
     * bottom sheet; returns the service intent that started.
     */
    private Intent findAndDownload(String page, String path) {
        // The typed page address decides the website and whether the find is chunked.
        activity.setTextToEdittText(page);
        activity.loadBrowserFragment(-1);
        idle();
        BrowserFragment browser = (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView webView = activity.findViewById(R.id.webview);
        // The find runs on a search thread, so waitFor polls link until it is set.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, url(path));
        waitFor(() -> {
            synchronized (browser) { // the lock that the find's fields are set under
                return browser.link != null;
            }
        });
        // The button opens the bottom sheet, which is the latest dialog, and its Download entry
        // starts the service; Robolectric records the service intent instead of running it.
        activity.findViewById(R.id.fab).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_download).performClick();
        idle();
        return shadowOf(app).getNextStartedService();
    }

    private String url(String path) {
        // Same loopback address and port that the server was bound to.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * setLength gives a file of exactly size bytes without writing them; the parent folder is made
     * first because it may not exist yet.
     */
    private File videoFile(String name, long size, long modified) throws Exception {
        File file = new File(FileUtil.getFolderDir(), name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Reads the text of each row view the list has attached, so only laid-out rows count; a list
     * with no rows gives an empty list.
     */
    private List<String> rows(int listId, int textId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The two tabs' badge counts, "inProgress/completed". */
    private String badges() {
        // The tab layout's first child is the strip of tab views, and each tab carries its own
        // count_notifications text.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        return ((TextView) tabs.getChildAt(0).findViewById(R.id.count_notifications)).getText() + "/"
                + ((TextView) tabs.getChildAt(1).findViewById(R.id.count_notifications)).getText();
    }

    /** What the file of the video "clip" holds. */
    private static String clip() throws Exception {
        return new String(Files.readAllBytes(new File(FileUtil.getFolderDir(), "clip.mp4").toPath()));
    }

    private static File[] listOrEmpty(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist or is not a directory.
        return files == null ? new File[0] : files;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 20 ms apart, which is about ten seconds plus idle time. Each round
     * first runs the main looper so work posted by background threads lands before the condition
     * is checked. A timeout fails the test, and an interrupt becomes an AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
