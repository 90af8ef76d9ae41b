/*
 * Passes the result of a remote track-info fetch for one AudioItem back to Podcast16208: a result
 * goes to onTrackInfoReady with the item, and an error with code -1 or -3 stores its message in
 * lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16208$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast16208 podcast;
    final AudioItem item;

    Podcast16208$15(final Podcast16208 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(final ListenerStats downloadResult) {
        this.podcast.onTrackInfoReady(this.item, downloadResult);
    }

    @Override
    public final void onError(final String s, final int n) {
        if (n != -3) {
            if (n == -1) {
                this.podcast.lastBadHtml = s;
            }
        }
        else {
            this.podcast.lastBadHtml = s;
        }
    }
}
