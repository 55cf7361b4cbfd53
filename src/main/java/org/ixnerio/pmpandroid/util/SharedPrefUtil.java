package org.ixnerio.pmpandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Flags and numbers PMP keeps between runs, all in the app's default preferences file. Numbers
 * that were never stored read back as 0.
 */
public class SharedPrefUtil {

    private SharedPrefUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBool(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBool(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    /**
     * Doubles are kept as the bits of the value, so they read back exactly.
     */
    public static double getDouble(Context context, String key) {
        return Double.longBitsToDouble(prefs(context).getLong(key, Double.doubleToLongBits(0)));
    }

    public static void setDouble(Context context, String key, double value) {
        prefs(context).edit().putLong(key, Double.doubleToLongBits(value)).commit();
    }
}
