package com.browser.downloader.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.solvolia.universal.trim.videodownloader.R;

/**
 * Tells how to download: open a page, play its video, then tap the download button.
 */
public class GuidelineDialog {

    public static Dialog getDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.guideline_title)
                .setMessage(R.string.guideline_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
