/*
 * Sends debug messages to the Android log under the one tag "Logging".
 */
package common.moreapp.manager;

import android.util.Log;

public class Logging {

    private static final String TAG = "Logging";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
