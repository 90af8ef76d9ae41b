package com.mivorio.dev476632.app434497;

final class Podcast11104$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast11104 podcast;
    final AudioItem item;

    Podcast11104$15(Podcast11104 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(ListenerStats trackInfo) {
        // Hands the listener stats to the activity with the item this listener was
        // created for.
        podcast.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int lastIcyError) {
        // Only codes -3 and -1 keep the returned HTML; every other error code is ignored.
        if (lastIcyError == -3 || lastIcyError == -1)
            podcast.lastBadHtml = badHtml;
    }
}
