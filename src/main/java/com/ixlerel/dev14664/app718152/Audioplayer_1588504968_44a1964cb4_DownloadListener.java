/*
 * Routes the outcome of one item's download lookup back to its player. A result goes to the
 * player's showTrackInfo together with the item. An error ends the player's pending lookup and
 * runs the failure runnable directly, inside this callback.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Passes download outcomes for one audio item back to the player.
 */
final class Audioplayer_1588504968_44a1964cb4_DownloadListener implements DownloadManager.DownloadListener {
    final Audioplayer_1588504968_44a1964cb4 player;

    final AudioItem item;

    /**
     * The item is fixed at construction, so each callback reports on the item the lookup was
     * started for.
     */
    Audioplayer_1588504968_44a1964cb4_DownloadListener(Audioplayer_1588504968_44a1964cb4 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        this.player.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadError(String url, int error) {
        // Only error codes -1 and -3 record the URL in lastBadHtml. All other codes are ignored.
        if (error == -1 || error == -3) {
            this.player.lastBadHtml = url;
        }
        // The lookup is over: the progress dialog gives way to the failure toast.
        this.player.pendingTask = null;
        this.player.pendingItem = null;
        // The runnable is run on this thread rather than posted, so the dialog removal and toast
        // happen before this callback returns.
        new Audioplayer_1588504968_44a1964cb4_TrackInfoFailureRunnable(this.player).run();
    }
}
