package com.mivorio.dev476632.app434497;

final class TrackFetchListener implements RemoteTrackInfoTask.FetchListener {
    final AudioItem item;
    final Podcast16234 podcast;

    TrackFetchListener(Podcast16234 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStats(ListenerStats stats) {
        Podcast16234.showTrackInfo(podcast, item, stats);
    }

    @Override
    public final void onError(String html, int errorId) {
        // Only error ids -3 and -1 keep the returned HTML in lastBadHtml. All other errors are
        // dropped here.
        if ((errorId == -3) || (errorId == -1)) {
            podcast.lastBadHtml = html;
        }
    }
}
