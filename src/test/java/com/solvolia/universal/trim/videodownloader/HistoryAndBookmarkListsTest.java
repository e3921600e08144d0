/*
 * Each test runs once for each of two Kinds, history and bookmarks, against the same setup: the
 * browser finishes page A and then page B, so B is the newest entry. Kind bundles the view ids,
 * menu ids and screen class that differ between the two lists, so one set of helpers drives both.
 * Tests work either through the home screen's tab or through the screen opened from the toolbar
 * menu. They then check what the browser loaded, the share and copy results, and what the
 * clear-all dialog leaves shown.
 */
package com.solvolia.universal.trim.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.universal.trim.videodownloader.Activities.BookmarkActivity;
import com.solvolia.universal.trim.videodownloader.Activities.HistoryActivity;
import com.solvolia.universal.trim.videodownloader.Activities.MainActivity;
import com.solvolia.universal.trim.videodownloader.Fragments.BrowserFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A visited page in the History lists, a bookmarked page in the Bookmark lists: on home's tab and
 * in the screen the toolbar menu opens. Row taps, the row menu and the clear-all bar.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HistoryAndBookmarkListsTest {

    /**
     * The two page addresses visited in setup, A first.
     */
    private static final String A = "https://a.example/", B = "https://b.example/";

    /** The ids and screens of one kind of list. */
    static final class Kind {
        final String name;
        final boolean bookmarks;
        final int tab, list, more, top, empty, open, share, copy, remove, menuItem;
        final Class<? extends Activity> screen;

        Kind(String name, boolean bookmarks, int tab, int list, int more, int top, int empty, int open, int share,
             int copy, int remove, int menuItem, Class<? extends Activity> screen) {
            this.name = name;
            this.bookmarks = bookmarks;
            this.tab = tab;
            this.list = list;
            this.more = more;
            this.top = top;
            this.empty = empty;
            this.open = open;
            this.share = share;
            this.copy = copy;
            this.remove = remove;
            this.menuItem = menuItem;
            this.screen = screen;
        }

        @Override
        public String toString() {
            // Gives each parameterized run its display name through the {0} pattern on kinds().
            return name;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        return Arrays.asList(
                new Object[]{new Kind("history", false, 0, R.id.rv_history, R.id.history_more_option,
                        R.id.history_top_view, R.id.tv_no_history, R.id.item_open_history, R.id.item_share_history,
                        R.id.item_copy_history, R.id.item_remove_history, R.id.item_history, HistoryActivity.class)},
                new Object[]{new Kind("bookmarks", true, 1, R.id.rv_bookmark, R.id.bookmark_more_option,
                        R.id.bookmark_top_view, R.id.tv_no_bookmark, R.id.item_open_bookmark, R.id.item_share_bookmark,
                        R.id.item_copy_bookmark, R.id.item_remove_bookmark, R.id.item_bookmarks, BookmarkActivity.class)});
    }

    private final Kind kind;
    private MainActivity main;

    public HistoryAndBookmarkListsTest(Kind kind) {
        this.kind = kind;
    }

    /** Opens the browser and finishes (and, for bookmarks, bookmarks) page A, then page B. */
    @Before
    public void visitTwoPages() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Typing an address and pressing Go opens the browser fragment and its WebView.
        EditText field = main.findViewById(R.id.search_view);
        field.setText("start.example");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        WebView web = main.findViewById(R.id.webview);
        for (String url : new String[]{A, B}) {
            // Each page enters the shadow WebView's history before the client is told it finished.
            // For bookmarks, the bookmark button is pressed while that page is the current one.
            shadowOf(web).pushEntryToHistory(url);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            if (kind.bookmarks) {
                main.findViewById(R.id.bookmark_view).performClick();
            }
            idle();
        }
    }

    @Test
    public void homeTabListsNewestFirstAndTapOpensInBrowser() {
        showTab();
        // Newest first: B, finished last, is row 0.
        assertEquals(B, text(main, 0, R.id.tv_url));
        assertEquals(A, text(main, 1, R.id.tv_url));
        assertEquals(2, list(main).getAdapter().getItemCount());
        // Row 1 is A; the tap replaces home with the browser fragment loading A.
        row(main, 1).performClick();
        idle();
        assertBrowserLoaded(A);
    }

    @Test
    public void homeTabMenuOpensSharesCopiesRemovesAndClearAllEmpties() {
        showTab();
        menu(main, 1, kind.open);
        // Opening from the menu leaves home, so the tab is shown again before the next menu
        // action.
        assertBrowserLoaded(A);
        showTab();
        menu(main, 0, kind.share);
        assertShared(main, B);
        menu(main, 0, kind.copy);
        assertCopied(B);
        // On home's tab, removing needs no confirmation, unlike on the toolbar screen.
        menu(main, 0, kind.remove);
        assertEquals(A, text(main, 0, R.id.tv_url));
        assertEquals(1, list(main).getAdapter().getItemCount());
        clearAll(main);
    }

    @Test
    public void toolbarScreenListsNewestFirstAndTapLoadsInBrowser() {
        Activity screen = openScreen();
        assertEquals(B, text(screen, 0, R.id.tv_url));
        assertEquals(A, text(screen, 1, R.id.tv_url));
        // The screen finishes with A as its result, and the test hands that result to main as
        // Android would, along with the intent main used to start the screen.
        row(screen, 1).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(screen).getResultIntent());
        idle();
        assertBrowserLoaded(A);
    }

    @Test
    public void toolbarScreenMenuSharesCopiesRemovesOpensAndClearAllEmpties() {
        Activity screen = openScreen();
        menu(screen, 0, kind.share);
        assertShared(screen, B);
        menu(screen, 0, kind.copy);
        assertCopied(B);
        menu(screen, 0, kind.remove);
        // Here removal asks first, and confirm presses Yes.
        confirm();
        assertEquals(A, text(screen, 0, R.id.tv_url));
        assertEquals(1, list(screen).getAdapter().getItemCount());
        clearAll(screen);

        // A new instance of the screen still shows the empty text, so the clearing was stored and
        // not just shown.
        screen = openScreen();
        assertTrue("still empty when reopened", screen.findViewById(kind.empty).isShown());
    }

    private Activity openScreen() {
        shadowOf(main).clickMenuItem(kind.menuItem);
        // peek leaves the intent queued, so a test can still take it with
        // getNextStartedActivityForResult when it hands back the result.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(kind.screen.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(kind.screen, intent).setup().get();
        idle();
        return screen;
    }

    private void showTab() {
        // home_view returns to the home screen, whose tabs hold the lists.
        main.findViewById(R.id.home_view).performClick();
        idle();
        // The tab layout's first child is the strip with one view per tab; kind.tab picks history
        // or bookmarks.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs_home)).getChildAt(0);
        strip.getChildAt(kind.tab).performClick();
        idle();
    }

    /** The bar asks; Cancel keeps the list, Yes empties it and shows the empty text. */
    private void clearAll(Activity activity) {
        activity.findViewById(kind.top).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(list(activity).isShown());
        activity.findViewById(kind.top).performClick();
        idle();
        confirm();
        assertTrue(activity.findViewById(kind.empty).isShown());
        // After clearing, the clear-all bar is hidden along with the list.
        assertTrue(!list(activity).isShown() && !activity.findViewById(kind.top).isShown());
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the row's more icon and the popup menu's item. */
    private void menu(Activity activity, int position, int itemId) {
        row(activity, position).findViewById(kind.more).performClick();
        idle();
        // The row menu shows in a PopupWindow whose content holds a ListView of MenuItems, which
        // findList digs out.
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ListAdapter adapter = items.getAdapter();
        // Items are matched by id, not position, so the menu's order does not matter;
        // performItemClick with a null view is enough for the list to fire the item.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /**
     * Walks down first children until it reaches a ListView, so the popup must nest its list along
     * that path.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        return findList(((ViewGroup) view).getChildAt(0));
    }

    private void assertBrowserLoaded(String url) {
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BrowserFragment);
        // Robolectric's WebView records the last URL passed to loadUrl, and that is what is
        // compared.
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static void assertShared(Activity activity, String url) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND, with the address as its text, in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void assertCopied(String url) {
        Context app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the address in the first clip item and shows the copied_link toast.
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied_link), ShadowToast.getTextOfLatestToast());
    }

    private RecyclerView list(Activity activity) {
        return activity.findViewById(kind.list);
    }

    private View row(Activity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // on-screen positions work; the tests use just 0 and 1.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
