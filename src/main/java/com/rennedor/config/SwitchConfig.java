/*
 * Reads and writes a few settings in one private shared-preferences file named "SwitchConfig",
 * opening it on every call. Writes use commit, so each one blocks until the value is stored.
 */
package com.rennedor.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's switches, kept in shared preferences.
 */
public class SwitchConfig {
    private static final String NAME = "SwitchConfig";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * How many times a device has been connected.
     */
    public static int readSSid(Context context) {
        // Reads 0 until the first write, because 0 is the default for a missing key.
        return preferences(context).getInt("SSid", 0);
    }

    public static void writeSSid(Context context, int count) {
        preferences(context).edit().putInt("SSid", count).commit();
    }

    /**
     * The model of the device last connected, as "JesHome-P5".
     */
    public static void writeWifiName(Context context, String name) {
        preferences(context).edit().putString("WifiName", name).commit();
    }

    /**
     * True until the help screen for a device that is not connected has been shown.
     */
    public static boolean readHomeFirst1(Context context) {
        // A missing key reads as true, so a fresh install counts as the first time.
        return preferences(context).getBoolean("HomeFirst1", true);
    }

    public static void writeHomeFirst1(Context context, boolean isFirst) {
        preferences(context).edit().putBoolean("HomeFirst1", isFirst).commit();
    }
}
