package com.browser.core.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class DialogUtil {

    public static void showAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
