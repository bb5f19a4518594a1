package com.ixlerel.dev14664.app718152;

/**
 * Passes download completion back to the player, together with the item it was created for.
 */
final class AudioplayerDownloadListener implements
        DownloadManager.DownloadListener {
    final AudioItem item;
    final Audioplayer_1588505656_81e6b7365c audioplayer;

    AudioplayerDownloadListener(Audioplayer_1588505656_81e6b7365c audioplayer,
                                AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult dlRes) {
        Audioplayer_1588505656_81e6b7365c.access$2900(this.audioplayer, this.item, dlRes);
    }

    @Override
    public final void onDownloadStatus(String filename, int progress) {
        // The filename is recorded only for progress values -3 and -1. All other values are
        // ignored.
        if (progress == -3 || progress == -1) {
            this.audioplayer.lastDownloadFilename = filename;
        }
    }
}
