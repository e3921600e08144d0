/*
 * Starts a local HttpServer on a free port with three responses: an HTML page with og:title and
 * og:video tags at /og, a JSON map of quality to URL at /dm, and a page without a video at any
 * other path. Each callback appends one line to answers, and awaitAnswers polls until the expected
 * count is reached, idling the main looper so that callbacks posted there run. Each test then
 * compares the whole list in order, including a failure for a port where no server was started.
 */
package com.browser.downloader.data.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.browser.downloader.data.model.Format;
import com.browser.downloader.data.model.Video;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DownloadService and DailymotionService against pages served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {

    /**
     * CopyOnWriteArrayList lets callbacks add entries while the test reads the size, with no extra
     * locking.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port, and the second 0 keeps the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/og") ? ("<html><head><meta property=\"og:title\" content=\"Cats\">"
                    + "<meta property=\"og:video\" content=\"http://127.0.0.1/cats.mp4\"></head></html>").getBytes()
                    : path.equals("/dm") ? "{\"240\":\"http:\\/\\/127.0.0.1\\/low.mp4?a=1\",\"720\":\"http://127.0.0.1/high.mp4\"}".getBytes()
                    : "<html>no video</html>".getBytes();
            // The exact body length is sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The real port is read after start because 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // stop(0) shuts down without waiting for open exchanges.
        server.stop(0);
    }

    private DownloadService.DownloadCallback downloadCallback() {
        return new DownloadService.DownloadCallback() {
            @Override
            public void onDownloadCompleted(Video video) {
                answers.add(video.getFileName() + " " + video.getUrl());
            }

            @Override
            public void onDownloadFailed(String url) {
                answers.add("failed " + url);
            }
        };
    }

    private DailymotionService.DailymotionCallback dailymotionCallback() {
        return new DailymotionService.DailymotionCallback() {
            @Override
            public void onDownloadCompleted(ArrayList<Format> formats) {
                for (Format format : formats) {
                    answers.add(format.getUrl());
                }
            }

            @Override
            public void onDownloadFailed(String url) {
                answers.add("failed " + url);
            }
        };
    }

    private void awaitAnswers(int count) throws InterruptedException {
        // Polls up to 250 times every 20 ms, about 5 seconds, and returns early once the count is
        // reached. A timeout does not fail here; the final assertEquals shows the shortfall.
        for (int i = 0; i < 250 && answers.size() < count; i++) {
            Thread.sleep(20);
            // Runs tasks queued on the main looper, where the services' results may be delivered
            // under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadServiceAnswersTheOgVideoOrFails() throws Exception {
        new DownloadService(RuntimeEnvironment.getApplication(), downloadCallback()).execute(base + "/og");
        // Each request is awaited before the next starts, so the order of answers is fixed.
        awaitAnswers(1);
        new DownloadService(RuntimeEnvironment.getApplication(), downloadCallback()).execute(base + "/plain");
        awaitAnswers(2);
        // Nothing listens on port 1, so this request is expected to fail.
        new DownloadService(RuntimeEnvironment.getApplication(), downloadCallback()).execute("http://127.0.0.1:1/og");
        awaitAnswers(3);
        assertEquals(List.of("Cats http://127.0.0.1/cats.mp4", "failed " + base + "/plain", "failed http://127.0.0.1:1/og"), answers);
    }

    @Test
    public void dailymotionServiceAnswersEveryMp4UrlOrFails() throws Exception {
        new DailymotionService(RuntimeEnvironment.getApplication(), dailymotionCallback()).execute(base + "/dm");
        // /dm must give two answers, one per quality, in the JSON's order.
        awaitAnswers(2);
        new DailymotionService(RuntimeEnvironment.getApplication(), dailymotionCallback()).execute(base + "/plain");
        awaitAnswers(3);
        assertEquals(List.of("http://127.0.0.1/low.mp4?a=1", "http://127.0.0.1/high.mp4", "failed " + base + "/plain"), answers);
    }
}
