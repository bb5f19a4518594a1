// Stand-in for the ad service, which is not rebuilt: the screens load a banner into their ad layout and reload it
// after a restart; here neither shows anything.
package com.ixlerel.dev14664.app718152;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Loads a banner into layout at position: shows nothing. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPosition position) {
    }

    /** Reloads the banners: shows nothing. */
    public static void reload() {
    }
}
