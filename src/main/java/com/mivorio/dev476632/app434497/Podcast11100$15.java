/*
 * Shows fetched listener stats for one audio item on the podcast, or keeps the error message when
 * the code is -1 or -3.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11100$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast11100 podcast;
    final AudioItem item;

    Podcast11100$15(final Podcast11100 podcast11100, final AudioItem item) {
        podcast = podcast11100;
        this.item = item;
    }

    @Override
    public final void onFetched(ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Other error codes are ignored, and lastBadHtml keeps only the latest matching message.
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadHtml = errorMessage;
        }
    }
}
