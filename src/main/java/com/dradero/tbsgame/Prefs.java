/*
 * Stores three app-wide values in the default shared preferences: the launch mode, whether the
 * game activity is in the foreground, and a long timestamp until which notifications are muted.
 * Each getter reads with a fixed default (normal mode, false, 0), and each setter writes through
 * apply(). Every call logs at debug level when TAG allows it.
 */
package com.dradero.tbsgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Prefs {
    static final String TAG = "TBSGamePrefs";

    /**
     * Values stored under KEY_LAUNCH_MODE; LaunchGameToMatchmakingActivity writes MATCHMAKING
     * before starting the game activity.
     */
    public static final int LAUNCH_MODE_NORMAL = 0;
    public static final int LAUNCH_MODE_MANAGEMENT = 1;
    public static final int LAUNCH_MODE_MATCHMAKING = 2;

    static final String KEY_IS_IN_FOREGROUND = "IsInForeground";
    static final String KEY_LAUNCH_MODE = "LaunchMode";
    static final String KEY_NOTIFICATION_MUTED_UNTIL = "NotificationMutedUntil";

    public static int getLaunchMode(Context context) {
        int ret = prefs(context).getInt(KEY_LAUNCH_MODE, LAUNCH_MODE_NORMAL);
        if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "getLaunchMode=" + ret);
        return ret;
    }

    public static void setLaunchMode(Context context, int value) {
        if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "setLaunchMode[" + value + "]");
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getter already sees the new value.
        prefs(context).edit().putInt(KEY_LAUNCH_MODE, value).apply();
    }

    public static boolean getIsInForeground(Context context) {
        boolean ret = prefs(context).getBoolean(KEY_IS_IN_FOREGROUND, false);
        if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "getIsInForeground=" + ret);
        return ret;
    }

    public static void setIsInForeground(Context context, boolean value) {
        if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "setIsInForeground[" + value + "]");
        prefs(context).edit().putBoolean(KEY_IS_IN_FOREGROUND, value).apply();
    }

    public static long getNotificationMutedUntil(Context context) {
        // Returns 0 when no mute has been stored or after clearNotificationMutedUntil removed the
        // key.
        long ret = prefs(context).getLong(KEY_NOTIFICATION_MUTED_UNTIL, 0);
        if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "getNotificationMutedUntil=" + ret);
        return ret;
    }

    public static void setNotificationMutedUntil(Context context, long timestamp) {
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setNotificationMutedUntil[" + timestamp + "]");
        }
        prefs(context).edit().putLong(KEY_NOTIFICATION_MUTED_UNTIL, timestamp).apply();
    }

    public static void clearNotificationMutedUntil(Context context) {
        if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "clearNotificationMutedUntil");
        // Removing the key rather than storing a value makes the getter fall back to its default
        // of 0.
        prefs(context).edit().remove(KEY_NOTIFICATION_MUTED_UNTIL).apply();
    }

    static SharedPreferences prefs(Context context) {
        // Uses the application context so every caller, activity or service, reads the same
        // default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

}
