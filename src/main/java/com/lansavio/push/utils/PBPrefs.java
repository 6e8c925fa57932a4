package com.lansavio.push.utils;

import android.content.Context;

/**
 * The push preferences.
 */
public final class PBPrefs {
    public static final String PREFS = "com.lansavio.push";
    public static final String CUSTOM_HANDLER = "customHandler";

    private PBPrefs() {
    }

    /**
     * The class name of the receiver that pushes go to instead of DefaultPushHandler, or null.
     */
    public static String getHandler(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CUSTOM_HANDLER, null);
    }
}
