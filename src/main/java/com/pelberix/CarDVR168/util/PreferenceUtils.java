package com.pelberix.CarDVR168.util;

import android.content.Context;

/**
 * Reads values from the file PreferencesHelper writes.
 */
public class PreferenceUtils {

    public static long getLong(Context context, String key, long defValue) {
        return PreferencesHelper.getSharedPreferences(context).getLong(key, defValue);
    }
}
