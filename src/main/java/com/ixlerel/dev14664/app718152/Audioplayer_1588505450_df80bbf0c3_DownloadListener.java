/*
 * Reports one item's stream lookup back to its outer player. A result goes straight to
 * showTrackInfo with the item. An error may record the URL in lastBadHtml, drops the player's
 * currentTask and trackInfoItem, and posts the failure runnable to the player's handler. The
 * dialog and toast work therefore runs later on that handler's thread, not inside this callback.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Download callbacks for one item. A resolved result is handed back to the outer player with that
 * item; a failure shows the outer player's failure toast.
 */
final class Audioplayer_1588505450_df80bbf0c3_DownloadListener implements DownloadManager.DownloadListener {
    final /* synthetic */ Audioplayer_1588505450_df80bbf0c3 outer;
    final /* synthetic */ AudioItem item;
    
    Audioplayer_1588505450_df80bbf0c3_DownloadListener(final Audioplayer_1588505450_df80bbf0c3 this$0, final AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }
    
    @Override
    public final void onDownloadResult(final DownloadResult downloadResult) {
        // The item stored at construction is passed along, so the result is shown for the row that
        // started the lookup.
        this.outer.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onDownloadError(final String lastBadHtml, final int n) {
        // Only failure codes -3 and -1 keep the stream URL. Any other code leaves the earlier
        // lastBadHtml in place.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
        // The fetch is over, so it is not saved as one still in progress (as showTrackInfo does).
        this.outer.currentTask = null;
        this.outer.trackInfoItem = null;
        this.outer.handler.post(new Audioplayer_1588505450_df80bbf0c3_TrackInfoFailureRunnable(this.outer));
    }
}
