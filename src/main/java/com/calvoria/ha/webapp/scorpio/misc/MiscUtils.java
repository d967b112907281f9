/*
 * Keeps the app Context and a main-looper Handler as static state and converts loosely typed
 * values to strings, ints and booleans with fixed fallbacks. getContext returns null until
 * initialize has been called.
 */
package com.calvoria.ha.webapp.scorpio.misc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 通用工具方法
public class MiscUtils {
    private static volatile Context mContext;
    private static volatile Handler mMainHandler;

    public static void initialize(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Handler getMainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    /**
     * null stays null; anything else is its text.
     */
    public static String getString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static int getPrimitiveInt(Object obj) {
        // The two-argument form with -1 as the fallback.
        return getPrimitiveInt(obj, -1);
    }

    /**
     * A number, or numeric text, as int; anything else gives defaultV.
     */
    public static int getPrimitiveInt(Object obj, int defaultV) {
        // A Number is truncated, so 3.9 gives 3. Text is trimmed and parsed, so " 42 " gives 42.
        // Inputs like "4.5", "x" or null throw inside the try and give defaultV.
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        try {
            return Integer.parseInt(obj.toString().trim());
        } catch (Exception exp) {
            return defaultV;
        }
    }

    public static boolean getPrimitiveBool(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        }
        // Only a nonzero Number, the text "true" in any case, or "1" count as true. For example,
        // "yes", "0" and null all give false.
        return obj != null && ("true".equalsIgnoreCase(obj.toString().trim()) || "1".equals(obj.toString().trim()));
    }

    public static int limit(int value, int min, int max) {
        // For example, limit(15, 0, 10) gives 10 and limit(-3, 0, 10) gives 0. If min is above
        // max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    public static String getFormattedTime_YMDHMSSSS(long timeMS) {
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe. The
        // time is shown in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMS));
    }
}
