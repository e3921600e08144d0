/*
 * Stores the running Application in a static field during onCreate, so code without a Context can
 * reach it through getInstance or getAppContext. Both work only after onCreate has run; before
 * that, getInstance returns null and getAppContext throws NullPointerException.
 */
package com.solvolia.universal.trim.videodownloader.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.solvolia.universal.trim.videodownloader.Extra.DownloadManager;

public class AppApplication extends Application {

    private static AppApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static AppApplication getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    /**
     * An intent for the download service.
     */
    public Intent getDownloadService() {
        // An explicit intent naming the imported DownloadManager class.
        return new Intent(this, DownloadManager.class);
    }
}
