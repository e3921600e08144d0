package com.solvolia.universal.trim.videodownloader.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class AppUtils {

    /**
     * Ads show unless removing them was bought. The app holds no purchase flow, so nothing here
     * sets this flag.
     */
    public static boolean isBannerAdsNeedToShow(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remove_ads_purchased", false);
    }

    public static void copyClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
