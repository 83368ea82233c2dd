/*
 * Reads and writes two persisted settings, the last device MAC and a mute flag, in one private
 * SharedPreferences file named by the application ID. The setters use apply(), so the in-memory
 * value changes at once and the disk write is queued.
 */
package com.evvirio.neckmassager.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvirio.neckmassager.config.AppConfig;

public class AppUtil {
    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(AppConfig.APPLICATION_ID, Context.MODE_PRIVATE);
    }

    public static String getLastDeviceMac(Context context) {
        return getSharedPrefs(context).getString(AppConfig.LAST_DEVICE_MAC, null);
    }

    public static void setLastDeviceMac(Context context, String deviceMac) {
        getSharedPrefs(context).edit().putString(AppConfig.LAST_DEVICE_MAC, deviceMac).apply();
    }

    public static boolean getMute(Context context) {
        // Mute counts as on (true) until it has been set.
        return getSharedPrefs(context).getBoolean(AppConfig.MUTE, true);
    }

    public static void setMute(Context context, boolean mute) {
        getSharedPrefs(context).edit().putBoolean(AppConfig.MUTE, mute).apply();
    }
}
