/*
 * Runnable that replaces dialog 3 on the given Podcast16234 with dialog 2, filled only from the
 * item's title and description while artist, album, year and shoutcast are cleared. The fields are
 * set before updateTrackInfoViews pushes them to the views and before the dialog is shown.
 */
package com.mivorio.dev476632.app434497;

final class TrackInfoFallbackTask implements Runnable {
    final AudioItem item;
    final Podcast16234 podcast;

    TrackInfoFallbackTask(Podcast16234 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
