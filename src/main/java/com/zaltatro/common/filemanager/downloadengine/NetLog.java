package com.zaltatro.common.filemanager.downloadengine;

import android.util.Log;

/**
 * The download engine's log. A missing message (an exception without one) is logged as "null".
 */
public class NetLog {
    public static void d(String tag, String msg) {
        // String.valueOf keeps a null msg from reaching Log itself.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
