/*
 * Receives a DownloadManager status lookup's outcome for one item on behalf of the second player
 * activity. A result goes straight to the outer showTrackInfo. A failure clears the outer
 * pendingTask and pendingItem before the failure message is shown.
 */
package com.ixlerel.dev14664.app718152;

/**
 * Fetches info for one item. A result is handed to showTrackInfo.
 */
final class Audioplayer_1588506067_21b574e14a_DownloadListener implements DownloadManager.DownloadListener {
    final Audioplayer_1588506067_21b574e14a outer;
    final AudioItem item;

    Audioplayer_1588506067_21b574e14a_DownloadListener(Audioplayer_1588506067_21b574e14a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        outer.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String content, int code) {
        // Only codes -3 and -1 keep the content in lastBadHtml. Any error shows the failure toast.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = content;
        }
        outer.pendingTask = null;
        outer.pendingItem = null;
        // run() is called directly, not posted, so the toast appears within this callback, which
        // onPostExecute delivers on the main thread.
        new Audioplayer_1588506067_21b574e14a_TrackInfoFailureRunnable(outer).run();
    }
}
