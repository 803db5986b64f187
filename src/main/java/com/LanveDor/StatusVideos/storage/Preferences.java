/*
 * Wraps one private SharedPreferences file holding string values. Writes use apply, which updates
 * the in-memory values at once and stores them to disk in the background, so a read right after a
 * set already sees the new value.
 */
package com.LanveDor.StatusVideos.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values. getString gives "" for a key that holds nothing, so callers can call
 * equals on it on a fresh install.
 */
public class Preferences {

    private static final String PREFERENCES_NAME = "status_videos";
    private SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Keys never written read as empty text rather than null.
        return sharedPreferences.getString(key, "");
    }

    public void setString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
