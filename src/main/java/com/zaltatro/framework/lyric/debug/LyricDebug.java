/*
 * Logs lyric messages under one tag and checks lyric data, where a null object or a failed check
 * throws an AssertionError.
 */
package com.zaltatro.framework.lyric.debug;

import android.util.Log;

public class LyricDebug {
    private static final String TAG = "LyricDebug";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            fail();
        }
    }

    public static void fail() {
        throw new AssertionError("lyric data check failed");
    }
}
