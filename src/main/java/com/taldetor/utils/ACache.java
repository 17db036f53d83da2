/*
 * Stores strings in the private SharedPreferences file "ACache", opened on the application
 * context; put and remove write asynchronously through apply, and getAsString returns null for a
 * key never stored or removed.
 */
package com.taldetor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string cache kept across launches (the agreement answer, the login data).
 */
public class ACache {
    private final SharedPreferences preferences;

    private ACache(Context context) {
        preferences = context.getSharedPreferences("ACache", Context.MODE_PRIVATE);
    }

    public static ACache get(Context context) {
        return new ACache(context.getApplicationContext());
    }

    public String getAsString(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
