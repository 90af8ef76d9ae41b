/*
 * Shows the item's own title and description with blank artist, album and year fields, after
 * closing dialog 3, then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11104$17 implements Runnable {
    final Podcast11104 podcast;
    final AudioItem item;

    Podcast11104$17(Podcast11104 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
