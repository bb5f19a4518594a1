/*
 * Runnable that, when run, removes dialog 3 from the held audioplayer and shows a long toast
 * saying the track info could not be obtained.
 */
package com.ixlerel.dev14664.app718152;

import android.widget.Toast;

final class AudioplayerTrackInfoFailureRunnable implements Runnable {
    final Audioplayer_1588505656_81e6b7365c audioplayer;

    AudioplayerTrackInfoFailureRunnable(
            Audioplayer_1588505656_81e6b7365c audioplayer) {
        this.audioplayer = audioplayer;
    }

    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
