/*
 * Reports a failed track-info lookup on the second player activity, the only state it holds. The
 * download listener in this package runs it directly instead of through a handler.
 */
package com.ixlerel.dev14664.app718152;

import android.widget.Toast;

final class Audioplayer_1588506067_21b574e14a_TrackInfoFailureRunnable implements Runnable {
    final Audioplayer_1588506067_21b574e14a outer;

    Audioplayer_1588506067_21b574e14a_TrackInfoFailureRunnable(Audioplayer_1588506067_21b574e14a outer) {
        this.outer = outer;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of dialog 2. The track-info fields are left
     * as they were.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
