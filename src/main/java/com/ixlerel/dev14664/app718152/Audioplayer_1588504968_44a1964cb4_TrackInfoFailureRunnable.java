/*
 * Ends a failed track-info lookup. It closes the player's dialog 3 and shows the long
 * unable_to_get_track_info toast, using the player as the toast's context.
 */
package com.ixlerel.dev14664.app718152;

import android.widget.Toast;

final class Audioplayer_1588504968_44a1964cb4_TrackInfoFailureRunnable implements Runnable {
    final Audioplayer_1588504968_44a1964cb4 player;

    Audioplayer_1588504968_44a1964cb4_TrackInfoFailureRunnable(Audioplayer_1588504968_44a1964cb4 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
