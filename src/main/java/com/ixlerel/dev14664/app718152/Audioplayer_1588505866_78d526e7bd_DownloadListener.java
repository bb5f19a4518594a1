/*
 * Hands a DownloadManager status lookup for one audio item back to the outer player activity. A
 * parsed result goes with the item to showTrackInfo. A failure keeps the stream URL for the codes
 * it knows, calls resetTrackInfo and queues the failure runnable. Both callbacks come from
 * onPostExecute, so they run on the main thread.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Forwards a stream's status lookup for one audio item to the outer activity: its result, or the
 * failure toast.
 */
final class Audioplayer_1588505866_78d526e7bd_DownloadListener implements DownloadManager.DownloadListener {
    final Audioplayer_1588505866_78d526e7bd this$0;
    final AudioItem audioItem;

    Audioplayer_1588505866_78d526e7bd_DownloadListener(final Audioplayer_1588505866_78d526e7bd this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override public final void onDownloadResult(DownloadResult result) {
        this.this$0.showTrackInfo(this.audioItem, result);
    }

    @Override public final void onDownloadError(String interruptingUrl, int errorCode) {
        // Only error codes -3 and -1 store the URL on the outer class; any other code is dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.interruptingUrl = interruptingUrl;
        }
        this.this$0.resetTrackInfo();
        // Posted rather than run, so dialog 3 is closed and the toast is shown in a later message
        // on the handler.
        this.this$0.handler.post(new Audioplayer_1588505866_78d526e7bd_TrackInfoFailureRunnable(this.this$0));
    }
}
