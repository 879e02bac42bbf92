/*
 * Resolves the application's label: one call gives its resource id, and the other turns an id into
 * text.
 */
package com.galrino.acc;

import android.content.Context;

/**
 * The application's name, as the screens use it in share text.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource of the application label declared in the manifest.
     */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is plain text rather than a resource, and
        // getAppName cannot resolve 0.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
