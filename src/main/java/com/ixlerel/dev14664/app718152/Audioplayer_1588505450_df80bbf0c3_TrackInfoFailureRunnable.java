/*
 * Posted to the player's handler when a lookup fails. It removes dialog 3 from the managed
 * dialogs, so that dialog is not restored later, and then shows the long failure toast.
 */
package com.ixlerel.dev14664.app718152;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long Toast.
 */
final class Audioplayer_1588505450_df80bbf0c3_TrackInfoFailureRunnable implements Runnable {
    final /* synthetic */ Audioplayer_1588505450_df80bbf0c3 outer;
    
    Audioplayer_1588505450_df80bbf0c3_TrackInfoFailureRunnable(final Audioplayer_1588505450_df80bbf0c3 outer) {
        this.outer = outer;
    }
    
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
