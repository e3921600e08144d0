/*
 * Drives PreferencesManager under Robolectric, recording pages through saveWebViewHistory with
 * WebViews whose URL and title are fixed, and compares the stored lists as "title url" strings.
 * The history test checks that a revisited URL moves to the front with its new title, that an
 * empty URL is not stored, that each stored page sends one ACTION_HISTORY broadcast, and that
 * removal works by URL and all at once. The bookmark test checks the same order and deduplication,
 * and that clearing history leaves bookmarks alone.
 */
package com.browser.downloader.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.browser.downloader.data.model.WebViewData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage rules the History and Bookmark lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndBookmarkStorageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferencesManager prefs = PreferencesManager.getInstance(app);

    @Test
    public void historyKeepsOneEntryPerUrlNewestFirstAndSkipsEmptyUrls() {
        visit("https://a.example/", "A");
        visit("https://b.example/", "B");
        // The revisit must replace the first A entry, so only "A again" appears, and it appears
        // first.
        visit("https://a.example/", "A again");
        // An empty URL must change neither the list nor the broadcast count.
        visit("", "no address");
        assertEquals(List.of("A again https://a.example/", "B https://b.example/"), entries(prefs.getHistory()));
        int announced = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with this action are counted; others the app sends are ignored.
            announced += "android.action.ACTION_HISTORY".equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals("one broadcast per stored page", 3, announced);

        prefs.removeHistory("https://a.example/");
        assertEquals(List.of("B https://b.example/"), entries(PreferencesManager.getInstance(app).getHistory()));
        prefs.removeAllHistory();
        assertTrue(prefs.getHistory().isEmpty());
    }

    @Test
    public void bookmarksKeepOneEntryPerUrlNewestFirstApartFromHistory() {
        prefs.addBookmark("A", "https://a.example/");
        prefs.addBookmark("B", "https://b.example/");
        prefs.addBookmark("C", "https://c.example/");
        // Re-adding A puts it ahead of C, as the expected order shows, and B is gone after its
        // removal below.
        prefs.addBookmark("A", "https://a.example/");
        // A history visit between bookmark calls, which must not appear among the bookmarks.
        visit("https://h.example/", "H");
        prefs.removeBookmark("https://b.example/");
        assertEquals(List.of("A https://a.example/", "C https://c.example/"), entries(prefs.getBookmark()));
        prefs.removeAllHistory();
        // Clearing history must leave both remaining bookmarks.
        assertEquals(2, prefs.getBookmark().size());
        prefs.removeAllBookmark();
        assertTrue(prefs.getBookmark().isEmpty());
    }

    /** A finished page as the WebView reports it. */
    private void visit(String url, String title) {
        // Overriding getUrl and getTitle gives the storage a finished page without loading
        // anything.
        prefs.saveWebViewHistory(new WebView(app) {
            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public String getTitle() {
                return title;
            }
        });
    }

    private static List<String> entries(ArrayList<WebViewData> pages) {
        List<String> out = new ArrayList<>();
        for (WebViewData page : pages) {
            out.add(page.getTitle() + " " + page.getUrl());
        }
        return out;
    }
}
