/*
 * Static answers to the cache's three questions. The first two are fixed at true. Only
 * isStorageAvailable looks at the device, and it returns false for storage that is mounted
 * read-only, removed or shared.
 */
package com.ixlerel.dev14664.app718152;

import android.os.Environment;

/**
 * The audio cache's settings: caching is on, queued downloads are resumed, and the cached files
 * live on external storage.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** Whether the storage that holds the cache folder is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
