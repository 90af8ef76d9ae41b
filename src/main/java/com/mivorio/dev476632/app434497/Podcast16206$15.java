package com.mivorio.dev476632.app434497;

/**
 * A callback to receive the result of the track info download for an item.
 */
final class Podcast16206$15 implements
        RemoteTrackInfoTask.FetchListener {

    final Podcast16206 podcast;
    final AudioItem item;

    Podcast16206$15(Podcast16206 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(final ListenerStats result) {
        podcast.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 keep the message, storing it in lastHtml. Other codes are ignored
     * and nothing is shown.
     */
    @Override
    public final void onError(final String message, final int code) {
        if (code == -3 || code == -1) {
            podcast.lastHtml = message;
        }
    }

}
