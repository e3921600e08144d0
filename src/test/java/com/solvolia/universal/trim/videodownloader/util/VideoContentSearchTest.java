/*
 * Tests VideoContentSearch, a Thread that inspects one URL and reports through three callbacks. It
 * runs against a local HTTP server whose Content-Type depends on the path suffix. setUp starts a
 * fresh server on a free port and tearDown stops it. search() runs an anonymous subclass that
 * records each callback, joins it with a time cap, and joins the calls into one string to compare.
 * The cases cover direct video types, non-video and data: inputs, site-specific stream URLs
 * reported as chunked downloads, and an unreachable port.
 */
package com.solvolia.universal.trim.videodownloader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoContentSearchTest {

    private HttpServer server;
    /**
     * Scheme, host and port of the current server; each test URL is built on it.
     */
    private String base;

    /**
     * A server on 127.0.0.1 that records request paths and answers 2048 bytes: *.mp4 as video/mp4, *.webm as
     * video/webm, *.m3u8 and *.m3u as the two HLS playlist types, anything else as text/html.
     */
    public static HttpServer startServer(List<String> requests) throws IOException {
        // Port 0 lets the system pick a free port, which setUp reads back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The handler runs on the server's threads, so callers pass a list that is safe for
            // concurrent adds.
            requests.add(path);
            // Paths outside the four suffixes, including .html and .m4s, get text/html. The mp4
            // type expected for the vimeo .m4s case therefore does not come from this header.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp4") ? "video/mp4"
                    : path.endsWith(".webm") ? "video/webm; codecs=vp9"
                    : path.endsWith(".m3u8") ? "application/x-mpegurl"
                    : path.endsWith(".m3u") ? "application/vnd.apple.mpegurl" : "text/html");
            try {
                // The declared length of 2048 is the size every found video is expected to report.
                exchange.sendResponseHeaders(200, 2048);
                exchange.getResponseBody().write(new byte[2048]);
            } catch (IOException ignored) {
                // the search closes the connection after the headers
            }
            // Ends the exchange even when the body write failed.
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws IOException {
        server = startServer(new CopyOnWriteArrayList<>());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs a search to its end; returns its callbacks in order, a found video as size|type|link|name|page|chunked|website. */
    private static String search(String url, String page, String title) throws InterruptedException {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The callbacks run on the search thread, which is why calls is a CopyOnWriteArrayList.
        Thread search = new VideoContentSearch(RuntimeEnvironment.getApplication(), url, page, title) {
            @Override
            public void onStartInspectingURL() {
                calls.add("start");
            }

            @Override
            public void onFinishedInspectingURL(boolean finished) {
                calls.add("finished=" + finished);
            }

            @Override
            public void onVideoFound(String size, String type, String link, String name, String page, boolean chunked, String website) {
                calls.add(String.join("|", size, type, link, name, page, String.valueOf(chunked), website));
            }
        };
        search.start();
        // Waits at most 5000 ms; a search still alive after that fails the assertion instead of
        // hanging the test.
        search.join(5000);
        assertFalse("search still running", search.isAlive());
        return String.join(";", calls);
    }

    private static String found(String video) {
        // The expected sequence when exactly one video is found.
        return "start;" + video + ";finished=true";
    }

    @Test
    public void videoContentTypeIsFoundWithItsSubtypeSizeAndName() throws Exception {
        String page = "https://www.example.com/watch";
        assertEquals(found("2048|mp4|" + base + "/v/clip.mp4|clip|" + page + "|false|example.com"),
                search(base + "/v/clip.mp4", page, ""));
        // The type is the subtype without its parameters: "video/webm; codecs=vp9" gives webm.
        assertEquals(found("2048|webm|" + base + "/movie.webm|My film|https://example.org/a|false|example.org"),
                search(base + "/movie.webm", "https://example.org/a", "My film"));
    }

    @Test
    public void otherContentAndOtherSchemesFindNothing() throws Exception {
        assertEquals("start;finished=true", search(base + "/index.html", "https://www.example.com/", "Page"));
        // a playlist counts only on twitter.com, myspace.com and metacafe.com pages
        assertEquals("start;finished=true", search(base + "/hls/index.m3u8", "https://www.example.com/", "Page"));
        // fragment URLs count only on dailymotion.com pages
        assertEquals("start;finished=true", search(base + "/sec/frag(1)/a.html", "https://www.example.com/", "Page"));
        // A data: URL is not fetched, yet the search still reports start and finished=true.
        assertEquals("start;finished=true", search("data:video/mp4;base64,AAAA", "https://www.example.com/", "Page"));
    }

    @Test
    public void streamsAreFoundChunkedInTheirDownloadForms() throws Exception {
        String daily = "https://www.dailymotion.com/video/x7";
        // On a dailymotion.com page, frag(3) in the link is replaced by FRAGMENT, and the video is
        // reported chunked.
        assertEquals(found("2048|mp4|" + base + "/sec(x)/FRAGMENT/video.mp4|Clip|" + daily + "|true|dailymotion.com"),
                search(base + "/sec(x)/frag(3)/video.mp4", daily, "Clip"));
        // On vimeo.com, segment-7.m4s becomes SEGMENT.m4s.
        assertEquals(found("2048|mp4|" + base + "/range/SEGMENT.m4s|Clip|https://vimeo.com/1|true|vimeo.com"),
                search(base + "/range/segment-7.m4s", "https://vimeo.com/1", "Clip"));
        // A twitter.com .m3u playlist is reported as ts with its link unchanged; the metacafe.com
        // .m3u8 case is reported as mp4.
        assertEquals(found("2048|ts|" + base + "/pl/index.m3u|Clip|https://twitter.com/u/status/1|true|twitter.com"),
                search(base + "/pl/index.m3u", "https://twitter.com/u/status/1", "Clip"));
        String metacafe = "https://www.metacafe.com/watch/1/";
        assertEquals(found("2048|mp4|" + base + "/pl/index.m3u8|Clip|" + metacafe + "|true|metacafe.com"),
                search(base + "/pl/index.m3u8", metacafe, "Clip"));
    }

    @Test
    public void unreachableUrlFindsNothingAndIsNotFinished() throws Exception {
        int port;
        // Opening and then closing a socket on port 0 gives a port with nothing listening, so the
        // connection fails and the search ends with finished=false.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertEquals("start;finished=false", search("http://127.0.0.1:" + port + "/clip.mp4", "https://www.example.com/", ""));
    }
}
