/*
 * Robolectric tests of how the browser fragment finds videos. Each test opens MainActivity on a
 * page and feeds resource URLs to the WebView's client as if the page had loaded them. It then
 * waits for the background search threads those loads start. A local HTTP server, started for each
 * test by a helper of VideoContentSearchTest, answers the searches and records each path it is
 * asked for in requests. The checks read the download button's tint, the rows of the hidden
 * found-videos dialog and the fields the fragment keeps for its last find.
 */
package com.solvolia.universal.trim.videodownloader.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.browser.core.util.ScriptUtil;
import com.solvolia.universal.trim.videodownloader.Activities.MainActivity;
import com.solvolia.universal.trim.videodownloader.R;
import com.solvolia.universal.trim.videodownloader.util.VideoContentSearch;
import com.solvolia.universal.trim.videodownloader.util.VideoContentSearchTest;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {

    /**
     * Filled by the server while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private BrowserFragment fragment;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = VideoContentSearchTest.startServer(requests);
        // Every test URL is built on this loopback address and the port the server is bound to.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types page in the address field and opens the browser on it. */
    private void open(String page) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the address is typed in.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setTextToEdittText(page);
        // The fragment transaction is committed through the main looper, so idle() must run before
        // the fragment and its WebView can be looked up.
        activity.loadBrowserFragment(-1);
        idle();
        fragment = (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        webView = activity.findViewById(R.id.webview);
    }

    /** The page loads url, as the WebView reports it; returns when the searches it started have ended. */
    private void load(String url) throws InterruptedException {
        // Calls the client the fragment installed on the WebView directly, because Robolectric's
        // WebView loads nothing by itself.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, url);
        awaitSearches();
    }

    /**
     * Joins each VideoContentSearch thread alive at this moment, waiting up to five seconds each,
     * and fails if one is still running. Threads that have already ended are not in
     * getAllStackTraces, so nothing waits on them. The final idle runs whatever the searches
     * posted to the main looper.
     */
    private static void awaitSearches() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof VideoContentSearch) {
                thread.join(5000);
                assertFalse("search still running", thread.isAlive());
            }
        }
        idle();
    }

    /**
     * The button's colour is read as the default colour of its background tint list; the tests
     * expect gray before any find and colorAccent after one.
     */
    private int fabColor() {
        return activity.findViewById(R.id.fab).getBackgroundTintList().getDefaultColor();
    }

    private int color(int id) {
        return ContextCompat.getColor(activity, id);
    }

    /** The found-videos window, which the fragment builds hidden. */
    private Dialog videosWindow() throws Exception {
        // The field is private, so it is read by reflection; renaming mCustomDialog in
        // BrowserFragment makes this lookup throw NoSuchFieldException.
        Field field = BrowserFragment.class.getDeclaredField("mCustomDialog");
        field.setAccessible(true);
        return (Dialog) field.get(fragment);
    }

    private RecyclerView videoRows() throws Exception {
        // The list belongs to the dialog's content, so its adapter can be counted while the dialog
        // is hidden; its row views are read only after show() and idle().
        return videosWindow().findViewById(R.id.videoList);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void videoOfThePageLightsTheButtonAndListsOneRow() throws Exception {
        open("https://www.example.com/watch");
        assertEquals(color(R.color.color_gray_1), fabColor());
        // A resource that is not a video leaves the button gray and the list empty.
        load(base + "/index.html");
        assertEquals(color(R.color.color_gray_1), fabColor());
        assertEquals(0, videoRows().getAdapter().getItemCount());

        String video = base + "/media/clip.mp4";
        // The same video URL loaded twice still gives a single row.
        load(video);
        load(video);
        assertEquals(color(R.color.colorAccent), fabColor());
        Dialog window = videosWindow();
        window.show();
        idle();
        RecyclerView rows = videoRows();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(1, rows.getChildCount());
        // Robolectric's WebView reports its URL as the page title
        assertEquals(webView.getTitle(), text(rows.getChildAt(0), R.id.tv_name));
        // The size and type columns show what the search learned from the server's reply for the
        // clip.
        assertEquals("2.0 KB", text(rows.getChildAt(0), R.id.tv_size));
        assertEquals("mp4", text(rows.getChildAt(0), R.id.tv_type));
        assertEquals(video, fragment.link);
        assertFalse(fragment.chunked);
        assertEquals("example.com", fragment.website);
    }

    @Test
    public void deletingRowsRemovesThemAndTheLastOneClosesTheWindow() throws Exception {
        open("https://www.example.com/watch");
        load(base + "/a.mp4");
        load(base + "/b.mp4");
        Dialog window = videosWindow();
        window.show();
        idle();
        RecyclerView rows = videoRows();
        assertEquals(2, rows.getChildCount());
        // Each tap deletes the first row. After the first tap only the list shrinks; after the
        // second the dialog dismisses itself and the empty-list view is shown.
        rows.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(window.isShowing());
        rows.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        idle();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertFalse(window.isShowing());
        assertEquals(View.VISIBLE, window.findViewById(R.id.empty_down_list).getVisibility());
    }

    @Test
    public void facebookScriptLinksAreInspectedOnFacebookPagesOnly() throws Exception {
        String video = base + "/fb/clip.mp4";
        // getVideoData is given the video URL in URL-encoded form, and the fragment is expected to
        // store it decoded as link.
        String encoded = URLEncoder.encode(video, "UTF-8");
        open("https://www.example.com/");
        // On a page that is not Facebook's, getVideoData finds nothing, and the last check on
        // requests shows it sent no request either.
        fragment.getVideoData(encoded);
        awaitSearches();
        assertNull(fragment.link);

        String page = "https://m.facebook.com/watch";
        // In Robolectric, loadUrl only records the address, which gives the fragment a Facebook
        // page to compare against.
        webView.loadUrl(page);
        // on Facebook the page gets the script instead of a search of the resource
        load(base + "/fb/resource.mp4");
        assertEquals(ScriptUtil.FACEBOOK_SCRIPT, shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView reports the script as its URL: put the page back
        webView.loadUrl(page);
        fragment.getVideoData(encoded);
        awaitSearches();
        assertEquals(video, fragment.link);
        assertEquals(page, fragment.page);
        assertEquals(color(R.color.colorAccent), fabColor());
        assertEquals(1, videoRows().getAdapter().getItemCount());
        // Only the decoded clip URL reached the server: neither the example.com call nor the
        // Facebook resource load made a request.
        assertEquals(Collections.singletonList("/fb/clip.mp4"), requests);
    }

    @Test
    public void downloadButtonShowsGuidelineThenBottomSheetThenInterstitialFirst() throws Exception {
        open("https://www.example.com/watch");
        View fab = activity.findViewById(R.id.fab);
        // With no video found yet, the button opens the guideline alert instead of the bottom
        // sheet.
        fab.performClick();
        idle();
        Dialog guideline = ShadowDialog.getLatestDialog();
        assertTrue(guideline instanceof AlertDialog && guideline.isShowing());
        assertEquals(activity.getString(R.string.guideline_message), text(guideline.getWindow().getDecorView(), android.R.id.message));
        guideline.dismiss();

        // Once a video is found, the same tap opens a sheet with a Download entry, and its Cancel
        // entry dismisses it.
        load(base + "/media/clip.mp4");
        fab.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(sheet.findViewById(R.id.tv_download));
        sheet.findViewById(R.id.tv_cancel).performClick();
        assertFalse(sheet.isShowing());

        fab.performClick();
        // the interstitial shows first; the sheet opens when it is closed
        assertSame(sheet, ShadowDialog.getLatestDialog());
        // After idle() the newest dialog is a fresh sheet, not the one cancelled earlier.
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(sheet, second);
        assertTrue(second.isShowing());
        assertNotNull(second.findViewById(R.id.tv_download));
    }

    @Test
    public void streamsOnMetacafeAndDailymotionPagesAreFoundChunked() throws Exception {
        open("https://www.metacafe.com/watch/1/clip/");
        String playlist = base + "/hls/master.m3u8";
        // On a metacafe.com page an .m3u8 playlist is kept as the link itself, marked as a chunked
        // find of type mp4.
        load(playlist);
        assertEquals(playlist, fragment.link);
        assertEquals("mp4", fragment.type);
        assertTrue(fragment.chunked);
        assertEquals("metacafe.com", fragment.website);

        webView.loadUrl("https://www.dailymotion.com/video/x7");
        // On dailymotion.com the frag(1) segment is replaced in the link by the FRAGMENT
        // placeholder while sec(x) stays as it is, and the find is chunked.
        load(base + "/sec(x)/frag(1)/video.mp4");
        assertEquals(base + "/sec(x)/FRAGMENT/video.mp4", fragment.link);
        assertEquals("mp4", fragment.type);
        assertTrue(fragment.chunked);
        assertEquals("dailymotion.com", fragment.website);
        // The finds from both pages are listed together.
        assertEquals(2, videoRows().getAdapter().getItemCount());
    }
}
