package com.browser.downloader.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.solvolia.universal.trim.videodownloader.R;

/**
 * Tells that YouTube videos cannot be downloaded.
 */
public class YoutubeDialog {

    public static Dialog getDialog(Context context, boolean cancelable) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.youtube_not_supported)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
