/*
 * Both methods open the same private preferences file by name on each call.
 */
package com.daldelix.blecarnewtorc.util;

import android.content.Context;

/**
 * Int settings kept in the app's "nstblecar" preferences.
 */
public class ShareParam {

    private static final String NAME = "nstblecar";

    public static void putIntParam(Context context, String key, int value) {
        // commit writes synchronously, so a read right after it sees the value.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static int getIntParam(Context context, String key) {
        // A key that was never stored reads as 0.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }
}
