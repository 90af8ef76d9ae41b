/*
 * Receives the result of a remote track-info fetch for one AudioItem and hands the listener stats
 * to the owning Podcast16232 for display.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16232$15 implements RemoteTrackInfoTask.FetchListener {
    Podcast16232$15(Podcast16232 podcast, AudioItem audioitem) {
        this.owner = podcast;
        this.item = audioitem;
    }

    @Override
    public final void onFetched(ListenerStats listenerstats) {
        owner.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String errStr, int errCode) {
        // Only error codes -3 and -1 keep the error text in owner.lastBadHtml; every other code is
        // ignored.
        if (errCode == -3 || errCode == -1) {
            owner.lastBadHtml = errStr;
        }
    }

    private final Podcast16232 owner;
    private final AudioItem item;
}
