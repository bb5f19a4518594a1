/*
 * Turns links and phone numbers into Uris for outgoing intents, and pulls the data uri out of
 * intent: links.
 */
package com.ixlerel.dev14664.app718152;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the URIs the Website screen hands to other apps. The request codes name the kind of link and change nothing.
 */
public final class UriIntentFactory {

    private UriIntentFactory() {
    }

    /** The link in normal form, its scheme in lower case. */
    public static Uri buildUri(Uri uri, int requestCode) {
        return uri.normalizeScheme();
    }

    /** The tel: link that dials the number. */
    public static Uri buildUri(String number, int requestCode) {
        // The number goes in as the scheme-specific part, and Uri encodes it as needed.
        return Uri.fromParts("tel", number, null);
    }

    /** The data an intent: link carries; other links as they are. */
    public static Uri unwrapUri(Uri uri) throws URISyntaxException {
        // Throws URISyntaxException on a malformed intent: link; the result is null when that link
        // carries no data.
        return "intent".equals(uri.getScheme()) ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData() : uri;
    }
}
