/*
 * String checks on link schemes and parts, used to decide where a link goes and how it is shown.
 */
package com.ixlerel.dev14664.app718152;

import android.net.Uri;

/**
 * Checks and forms of the links the Website screen meets.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** An app link (andromo:), which opens one of the app's own screens. */
    public static boolean isSpecialUri(Uri uri) {
        // The comparison is case-sensitive and null-safe: a link without a scheme gives false.
        return "andromo".equals(uri.getScheme());
    }

    /** The link as shown to the user: without its scheme and the "//" before a host. */
    public static String getDisplayUrl(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        return part.startsWith("//") ? part.substring(2) : part;
    }

    /** The number a tel: link dials. */
    public static String getTelNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** A page the screen keeps to itself rather than handing it to another app. */
    public static boolean isBlocked(Uri uri) {
        String scheme = uri.getScheme();
        // Web, file and about pages; any other scheme, or none, gives false.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    /** A full URL from a shown one: http:// is put back where it has no scheme. */
    public static String normalizeUrl(String url) {
        return url.contains("://") ? url : "http://" + url;
    }
}
