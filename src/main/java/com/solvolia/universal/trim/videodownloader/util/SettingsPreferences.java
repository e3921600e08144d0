package com.solvolia.universal.trim.videodownloader.util;

import android.content.Context;
import android.os.Environment;

public class SettingsPreferences {

    /**
     * The download folder's name. DownloadManager takes only a standard public folder from
     * Android 10 on.
     */
    public static String getFolderName(Context context) {
        return Environment.DIRECTORY_MOVIES;
    }

    public static String getFolderPath(Context context) {
        return Environment.getExternalStoragePublicDirectory(getFolderName(context)).getAbsolutePath();
    }
}
