/*
 * Checks DownloadQueues persistence under Robolectric. After save and a new load, a freshly
 * inserted video is the head of the queue with every field intact. A saved queue overwritten with
 * other bytes loads as empty instead of throwing.
 */
package com.solvolia.universal.trim.videodownloader.Extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueuesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newestVideoHeadsTheQueueAcrossSaveAndLoad() {
        // With nothing saved yet, the queue has no head.
        assertNull(DownloadQueues.load(context).getTopVideo());
        DownloadQueues queue = DownloadQueues.load(context);
        queue.insertToTop("10", "mp4", "http://127.0.0.1/a.mp4", "a", "http://page/a", false, "example.com");
        queue.save(context);
        assertEquals("a", DownloadQueues.load(context).getTopVideo().name);

        // The queue is loaded again so the second insert builds on what was saved.
        queue = DownloadQueues.load(context);
        queue.insertToTop("20", "ts", "http://127.0.0.1/b.m3u8", "b", "http://page/b", true, "twitter.com");
        queue.save(context);
        DownloadVideo head = DownloadQueues.load(context).getTopVideo();
        assertEquals("b", head.name);
        assertEquals("20", head.size);
        assertEquals("ts", head.type);
        assertEquals("http://127.0.0.1/b.m3u8", head.link);
        assertEquals("http://page/b", head.page);
        assertEquals("twitter.com", head.website);
        assertTrue(head.chunked);
    }

    @Test
    public void unreadableSavedQueueLoadsEmpty() throws Exception {
        DownloadQueues queue = DownloadQueues.load(context);
        queue.insertToTop("10", "mp4", "http://127.0.0.1/a.mp4", "a", "http://page/a", false, "example.com");
        queue.save(context);
        // Every file in the app's files directory is overwritten, so the test does not depend on
        // the queue file's name.
        for (File file : context.getFilesDir().listFiles()) {
            Files.write(file.toPath(), "not a queue".getBytes());
        }
        assertNull(DownloadQueues.load(context).getTopVideo());
    }
}
