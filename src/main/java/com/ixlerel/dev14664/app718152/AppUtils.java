/*
 * Static look-ups of the app's name and theme index, taken from the application info; the class
 * holds no state.
 */
package com.ixlerel.dev14664.app718152;

import android.content.Context;

/**
 * App-wide look-ups for the screens: the app's name and theme.
 */
public final class AppUtils {

    /**
     * Not instantiable: every member is static.
     */
    private AppUtils() {
    }

    /** The string resource of the app's name, the manifest's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the resource getAppNameResId gave. */
    public static String getAppName(Context context, int nameId) {
        // getString throws Resources.NotFoundException when nameId is not a string resource, such
        // as the 0 that labelRes holds for a literal label.
        return context.getString(nameId);
    }

    /** The index of the screen's theme among the app's themes: the app has one, AppTheme.Material. */
    public static int getThemeIndex(Context context) {
        return 0;
    }
}
