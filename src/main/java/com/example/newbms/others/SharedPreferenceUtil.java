/*
 * Wraps one private preferences file in static string get and put calls, holding it in a static
 * field that init sets.
 */
package com.example.newbms.others;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's preferences. init must run first; before that, get returns the
 * default value and put stores nothing.
 */
public class SharedPreferenceUtil {

    private static final String FILE_NAME = "newbms";
    private static SharedPreferences sp;

    public static void init(Context context) {
        // Uses the application context, so the same file is opened whichever context is passed;
        // calling init again just replaces sp.
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        if (sp == null) {
            return;
        }
        // apply returns before the data is on disk.
        sp.edit().putString(key, value).apply();
    }

    /**
     * Returns the stored text, or defaultValue when the key is absent.
     */
    public static String get(String key, String defaultValue) {
        if (sp == null) {
            return defaultValue;
        }
        return sp.getString(key, defaultValue);
    }
}
