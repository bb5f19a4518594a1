package com.ixlerel.dev14664.app718152;

/**
 * Fetches info for one item. A result is handed to showTrackInfo.
 */
final class Audioplayer_1588506067_21b574e14a$16 implements DownloadManager.DownloadListener {
    final Audioplayer_1588506067_21b574e14a outer;
    final AudioItem item;

    Audioplayer_1588506067_21b574e14a$16(Audioplayer_1588506067_21b574e14a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        outer.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String content, int code) {
        // Only codes -3 and -1 keep the content in lastBadHtml. Other errors are dropped and show
        // nothing.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = content;
        }

    }
}
