package com.ixlerel.dev14664.app718152;

/**
 * Forwards download results for one audio item to the outer activity.
 */
final class Audioplayer_1588505866_78d526e7bd$16 implements AudioDownloader.DownloadListener {
    final Audioplayer_1588505866_78d526e7bd this$0;
    final AudioItem audioItem;

    Audioplayer_1588505866_78d526e7bd$16(final Audioplayer_1588505866_78d526e7bd this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override public final void onDownloadFinished(DownloadResult result) {
        Audioplayer_1588505866_78d526e7bd.access$2900(this.this$0, this.audioItem, result);
    }

    @Override public final void onDownloadError(String interruptingUrl, int errorCode) {
        // Only error codes -3 and -1 store the URL on the outer class; any other code is dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.interruptingUrl = interruptingUrl;
        }
    }
}
