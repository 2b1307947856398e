/*
 * Keeps string key-value pairs in a private SharedPreferences file named "GTStorage", opened
 * through the Activity passed to GameTools.init.
 */
package com.velvabex.gametools.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvabex.gametools.GameTools;

/**
 * Key-value storage in the host's SharedPreferences.
 */
public class GTStorage {
    private static SharedPreferences preferences() {
        // GameTools.init must have run first, or activity is null and every call here throws; the
        // file is reopened on each call.
        return GameTools.activity.getSharedPreferences("GTStorage", Context.MODE_PRIVATE);
    }

    public static String getStorage(String key, String defaultValue) {
        // Gives defaultValue when the key was never set or was removed.
        return preferences().getString(key, defaultValue);
    }

    public static void setStorage(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
