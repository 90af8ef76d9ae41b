/*
 * Relays a remote track-info fetch for one item back to its owner: a result goes to showTrackInfo
 * for display, and an error may leave its message in lookupErrorMessage.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11107$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast11107 podcast;
    final AudioItem item;

    Podcast11107$15(Podcast11107 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(ListenerStats result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these error codes keep their message
        if (code == -3 || code == -1) {
            podcast.lookupErrorMessage = message;
        }
    }
}
