/*
 * Receives the result of a remote track-info fetch for one audio item. A successful fetch hands
 * the listener stats to the podcast screen for display, and some errors store their status text
 * there.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11439$15 implements RemoteTrackInfoTask.FetchListener {
    final /* synthetic */ Podcast11439 podcast;
    final /* synthetic */ AudioItem audioItem;

    Podcast11439$15(Podcast11439 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onFetched(ListenerStats listenerStats) {
        this.podcast.showTrackInfo(this.audioItem, listenerStats);
    }

    @Override
    public final void onError(String status, int errorCode) {
        // Only error codes -3 and -1 store the status text; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.podcast.lastStatusHtml = status;
        }
    }
}
