package com.evvirio.neckmassager.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences live in one private file; every getter and setter here opens it by name, so the name
 * must stay fixed or saved values are lost.
 */
public class AppUtil {
    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("APPLICATION_ID_NECK_MASSAGER", Context.MODE_PRIVATE);
    }

    public static String getLastDeviceMac(Context context) {
        // Returns null until a device address has been saved.
        return getSharedPrefs(context).getString("LAST_DEVICE_MAC", null);
    }

    public static void setLastDeviceMac(Context context, String deviceMac) {
        getSharedPrefs(context).edit().putString("LAST_DEVICE_MAC", deviceMac).apply();
    }

    public static boolean getMute(Context context) {
        // Mute is on until setMute stores otherwise.
        return getSharedPrefs(context).getBoolean("MUTE", true);
    }

    public static void setMute(Context context, boolean mute) {
        getSharedPrefs(context).edit().putBoolean("MUTE", mute).apply();
    }
}
