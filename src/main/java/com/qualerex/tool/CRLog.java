/*
 * Sends the library's info and warning messages to android.util.Log under one tag, and formats
 * them only when arguments are given.
 */
package com.qualerex.tool;

import android.util.Log;

public class CRLog {
    private static final String TAG = "CRLog";

    public static void i(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    // A plain message is logged as it is, so a '%' in it (a URL's, say) can't break it.
    private static String format(String msg, Object[] args) {
        // With arguments, i("w=%d", 640) logs "w=640", but a format string that does not fit its
        // arguments throws IllegalFormatException.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
