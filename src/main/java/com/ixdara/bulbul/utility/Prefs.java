package com.ixdara.bulbul.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own SharedPreferences file.
 */
public class Prefs {
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences("bulbul_prefs", Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
