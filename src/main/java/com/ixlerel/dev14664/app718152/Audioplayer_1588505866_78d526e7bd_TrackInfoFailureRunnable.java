/*
 * Reports a failed track-info lookup on the outer player activity, which is the only state it
 * holds. The download listener builds one and posts it to the activity's handler instead of
 * running it in the callback.
 */
package com.ixlerel.dev14664.app718152;

import android.widget.Toast;

final class Audioplayer_1588505866_78d526e7bd_TrackInfoFailureRunnable implements Runnable {
    final Audioplayer_1588505866_78d526e7bd this$0;

    Audioplayer_1588505866_78d526e7bd_TrackInfoFailureRunnable(final Audioplayer_1588505866_78d526e7bd this$0) {
        this.this$0 = this$0;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
