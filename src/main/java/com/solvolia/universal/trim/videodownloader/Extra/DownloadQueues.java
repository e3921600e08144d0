package com.solvolia.universal.trim.videodownloader.Extra;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The videos waiting to download, head first, kept in a file of the app's files dir.
 */
public class DownloadQueues {

    private static final String FILE_NAME = "downloads.queue";

    private ArrayList<DownloadVideo> videos = new ArrayList<>();

    /**
     * The saved queue, or an empty one when none is saved or it can't be read.
     */
    @SuppressWarnings("unchecked")
    public static DownloadQueues load(Context context) {
        DownloadQueues queues = new DownloadQueues();
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                queues.videos = (ArrayList<DownloadVideo>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return queues;
    }

    public void save(Context context) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)))) {
            out.writeObject(videos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void insertToTop(String size, String type, String link, String name, String page, boolean chunked, String website) {
        videos.add(0, DownloadVideo.create(size, type, link, name, page, chunked, website));
    }

    public DownloadVideo getTopVideo() {
        return videos.isEmpty() ? null : videos.get(0);
    }
}
