/*
 * Shows the track info dialog for one item without fetched details: after removing dialog 3 it
 * resets the fields, keeps only the item's title and description, clears the rest, refreshes the
 * views and shows dialog 2. Unlike the TrackInfo listener, prepareTrackInfoDialog runs before the
 * fields are filled.
 */
package com.mivorio.dev476632.app434497;

final class Podcast19860$17 implements Runnable {
    final AudioItem item;
    final Podcast19860 podcast;

    Podcast19860$17(final Podcast19860 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
