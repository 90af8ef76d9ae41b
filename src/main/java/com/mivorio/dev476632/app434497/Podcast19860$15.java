/*
 * Forwards the result of a remote track info fetch for one item to the owning Podcast19860:
 * fetched stats go to showTrackInfo, and on error code -1 or -3 the error text is stored in
 * lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev476632.app434497;

final class Podcast19860$15 implements RemoteTrackInfoTask.FetchListener {
    final AudioItem item;
    final Podcast19860 podcast;

    Podcast19860$15(final Podcast19860 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(final ListenerStats listenerStats) {
        this.podcast.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(final String s, final int n) {
        switch (n) {
            case -1:
            case -3: {
                this.podcast.lastBadHtml = s;
            }
            default: {
            }
        }
    }
}
