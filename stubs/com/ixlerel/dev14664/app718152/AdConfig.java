// Stand-in for the ad settings, which are not rebuilt: where a banner goes.
package com.ixlerel.dev14664.app718152;

public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPosition {
        BOTTOM
    }
}
