package com.misalia.instagrab.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores a value in the app's shared preferences by its type, an int or a string, and reads it
 * back as the type of the default value.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "instagrab_prefs";

    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static Object getParam(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        }
        return preferences.getString(key, (String) defaultValue);
    }
}
