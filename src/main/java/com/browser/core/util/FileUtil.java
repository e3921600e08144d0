package com.browser.core.util;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class FileUtil {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * "512 B" under a kilobyte, then one decimal in the largest fitting unit: "1.5 KB", "2.0 MB".
     */
    public static String getFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }

    /**
     * The public Movies folder, where downloads are saved.
     */
    public static File getFolderDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }
}
