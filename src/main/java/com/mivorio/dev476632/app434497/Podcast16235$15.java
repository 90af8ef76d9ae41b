/*
 * Listener for a remote track-info fetch for one audio item: a success shows the fetched stats for
 * that item, and an error stores its tag as lastTrackInfoHtml only when attemptCount is -3 or -1.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16235$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast16235 podcast;
    final AudioItem item;

    Podcast16235$15(Podcast16235 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String tag, int attemptCount) {
        if ((attemptCount == -3) || (attemptCount == -1)) {
            podcast.lastTrackInfoHtml = tag;
        }
    }
}
