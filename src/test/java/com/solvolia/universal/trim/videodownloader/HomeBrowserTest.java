/*
 * Drives MainActivity under Robolectric as a user would: it taps the home shortcuts, types into
 * the address field and presses Go, and taps the browser's back, next, bookmark and home controls.
 * After each step it checks which fragment fills R.id.container, the URL the WebView last loaded
 * and the address field's text. Each test gets a fresh activity from start(). The helpers share
 * that activity, and idle() runs the main looper's queued work after any step that changes
 * fragments or loads a page, so the checks see the result.
 */
package com.solvolia.universal.trim.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.solvolia.universal.trim.videodownloader.Activities.MainActivity;
import com.solvolia.universal.trim.videodownloader.Fragments.BrowserFragment;
import com.solvolia.universal.trim.videodownloader.Fragments.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home shortcuts, the address bar and the browser's controls, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeBrowserTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the first fragment transaction run, so the home screen is in the container before
        // any test reads it.
        idle();
    }

    @Test
    public void eachShortcutOpensItsSiteAndBackReturnsHome() {
        // This array and sites are parallel: shortcut views[i] must load sites[i], so both need
        // the same length and order.
        int[] views = {R.id.facebook_view, R.id.twitter_view, R.id.instagram_view, R.id.dailymotion_view,
                R.id.vimeo_view, R.id.youtube_view, R.id.vlive_view};
        String[] sites = {"https://m.facebook.com", "https://twitter.com", "https://www.instagram.com",
                "https://www.dailymotion.com", "https://vimeo.com", "https://m.youtube.com", "https://www.vlive.tv"};
        for (int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            idle();
            // The site URL is the failure message, so a failing round names its shortcut.
            assertTrue(sites[i], shown() instanceof BrowserFragment);
            assertEquals(sites[i], shadowOf(webView()).getLastLoadedUrl());
            // Back from the browser must pop to home; the idle that follows applies the pop before
            // shown() is read.
            activity.onBackPressed();
            idle();
            assertTrue(shown() instanceof HomeFragment);
        }
        // After all seven rounds, a back press with home showing is expected to finish the
        // activity instead of popping a fragment.
        activity.onBackPressed();
        assertTrue("back on home leaves the app", activity.isFinishing());
    }

    @Test
    public void goLoadsTypedAddressOrSearchesTypedWords() {
        go("example.com");
        Fragment browser = shown();
        assertTrue(browser instanceof BrowserFragment);
        assertEquals("http://example.com", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("http://example.com", activity.getTextToEdittText());

        // The browser already shows: it reloads from the field, no new fragment.
        go("funny cats");
        assertSame(browser, shown());
        // Typed words are sent as a Google search: "funny cats" has its space encoded as %20 and "
        // -youtube" appended to the query.
        assertEquals("https://www.google.com/search?q=funny%20cats -youtube", shadowOf(webView()).getLastLoadedUrl());
        // A full https address is loaded exactly as typed.
        go("https://vimeo.com/channels");
        assertEquals("https://vimeo.com/channels", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void backForwardBookmarkAndHomeControlsWork() {
        go("a.example");
        WebView web = webView();
        // The two pushed history entries make b.example current with a.example before it, so back
        // and next can be checked without a network.
        shadowOf(web).pushEntryToHistory("https://a.example/");
        shadowOf(web).pushEntryToHistory("https://b.example/");
        activity.findViewById(R.id.back_view).performClick();
        assertEquals("https://a.example/", web.getUrl());
        activity.findViewById(R.id.back_view).performClick();
        // A second back on the first entry leaves the URL unchanged.
        assertEquals("no page before the first", "https://a.example/", web.getUrl());
        activity.findViewById(R.id.next_view).performClick();
        assertEquals("https://b.example/", web.getUrl());

        activity.findViewById(R.id.bookmark_view).performClick();
        assertTrue("bookmarked page marks the control", activity.findViewById(R.id.bookmark_view).isSelected());
        assertEquals(activity.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.back_view).performClick();
        // Calls the app's WebViewClient page-start callback directly for the page reached by going
        // back; it must clear the bookmark mark and put that URL in the field.
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        assertFalse(activity.findViewById(R.id.bookmark_view).isSelected());
        assertEquals("https://a.example/", activity.getTextToEdittText());

        activity.findViewById(R.id.home_view).performClick();
        idle();
        assertTrue(shown() instanceof HomeFragment);
    }

    /**
     * Sets the field's text and fires IME_ACTION_GO, which reaches the field's editor-action
     * listener, then idles so a fragment change or load has settled.
     */
    private void go(String typed) {
        EditText field = activity.findViewById(R.id.search_view);
        field.setText(typed);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    private Fragment shown() {
        // Returns null when no fragment is in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
