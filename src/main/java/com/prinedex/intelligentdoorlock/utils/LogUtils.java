/*
 * Passes debug messages straight to android.util.Log.d under the given tag.
 */
package com.prinedex.intelligentdoorlock.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
