package com.pelberix.CarDVR168.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences file, "cardvr168".
 */
public class PreferencesHelper {

    static final String NAME = "cardvr168";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** A null value removes the key, so it reads back as absent. */
    public static void putStringValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putLongValue(Context context, String key, long value) {
        getSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }
}
