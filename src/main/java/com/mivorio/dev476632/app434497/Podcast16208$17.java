/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3, blanking
 * artist, album, year and shoutcast; unlike the TrackInfoListener, it prepares the dialog before
 * setting the fields.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16208$17 implements Runnable {
    final Podcast16208 podcast;
    final AudioItem item;

    Podcast16208$17(final Podcast16208 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
