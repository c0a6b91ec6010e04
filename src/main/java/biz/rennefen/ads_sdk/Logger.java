package biz.rennefen.ads_sdk;

import android.util.Log;

public final class Logger {
    private static final String tag = AdsSdk.class.getSimpleName();
    /**
     * Only debug output is gated by this flag; errors and exceptions are always logged.
     */
    private static boolean enabled = false;

    /**
     * Tags come out as "AdsSdk_<tag>".
     */
    private static String prefixTag(String str) {
        return tag + "_" + str;
    }

    public static void logDebug(String tag, String msg) {
        if (enabled) {
            Log.d(prefixTag(tag), msg);
        }
    }

    public static void logException(String tag, String msg, Throwable error) {
        Log.e(prefixTag(tag), msg, error);

    }

    public static void logError(String tag, String msg) {
        Log.e(prefixTag(tag), msg);
    }
}
