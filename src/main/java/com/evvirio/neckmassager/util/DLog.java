package com.evvirio.neckmassager.util;

import android.util.Log;

/**
 * The app's log calls. Both levels go to Log.e so they show in the error filter.
 */
public class DLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void ce(String tag, String msg) {
        Log.e(tag, msg);
    }
}
