/*
 * Static helpers that build and start intents. openUrl lets ActivityNotFoundException escape to
 * its caller, while openUri catches its own failures and returns false.
 */
package com.ixlerel.dev14664.app718152;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links: web and messaging links in other apps, app links (andromo://screen/page) in the app's own screens.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /** Opens url in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent for a messaging link: smsto: writes to the number, sms: views it. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Any scheme other than smsto, including sms and null, gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Starts the screen an app link names, with its page; false when the app has no such screen. */
    public static boolean openUri(Activity activity, Uri uri) {
        try {
            // The link's host is taken as a class name in this package, so a host of MainScreen
            // starts the MainScreen class here. The link's path, such as /page, goes along as the
            // NAVIGATION_PAGE extra.
            Intent intent = new Intent(activity, Class.forName(IntentHelper.class.getPackage().getName() + "." + uri.getHost()));
            intent.putExtra("com.ixlerel.dev14664.app718152.NAVIGATION_PAGE", uri.getPath());
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }
}
