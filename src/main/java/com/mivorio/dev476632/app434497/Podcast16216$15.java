/*
 * Fetch listener tied to one Podcast16216 and AudioItem. A successful fetch shows that item's
 * track info with the stats; an error with code -3 or -1 stores the returned HTML, and other codes
 * are ignored.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16216$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast16216 owner;
    final AudioItem item;

    Podcast16216$15(Podcast16216 podcast16216, AudioItem audioItem) {
        owner = podcast16216;
        item = audioItem;
    }

    @Override
    public final void onFetched(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) owner.lastBadHtml = html;
    }
}
