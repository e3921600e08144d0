/*
 * Builds MainActivity through Robolectric's full lifecycle and idles the main looper. It then
 * draws the window's decor view into an ARGB_8888 bitmap, which the NATIVE graphics mode turns
 * into real pixels, and writes that bitmap out as a PNG. Finally it walks the view tree for
 * visible, non-empty texts and checks that each expected label is among them.
 */
package com.solvolia.universal.trim.videodownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvolia.universal.trim.videodownloader.Activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (the manifest's Application, then the launcher activity), saves
 * the first screen as target/home.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void startsOnHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work, such as the first fragment, before the window is measured and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this step needs the decor view to have
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Home screen shows: " + texts);
        // Each check is an exact whole-string match, so a label with different case or spacing
        // fails.
        for (String text : new String[]{"Facebook", "Twitter", "Instagram", "Dailymotion", "Vimeo", "YouTube", "V Live",
                "History", "Bookmark", "No history yet"}) {
            assertTrue(text, texts.contains(text));
        }
    }

    /**
     * Depth-first walk in child order. A TextView is collected only if it and all of its ancestors
     * are visible (isShown) and its text is not empty; other leaf views are skipped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
