/*
 * Two static queries on a Context's resources. isTablet masks the size bits out of screenLayout
 * and compares them, so small and normal screens give false, while large and xlarge screens give
 * true.
 */
package com.ixlerel.dev14664.app718152;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What kind of device the app runs on.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
