/*
 * Shows dialog 2 for an item with only its title and description, the other track-info fields
 * blanked, after removing dialog 3.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11100$17 implements Runnable {
    final Podcast11100 podcast;
    final AudioItem item;

    Podcast11100$17(final Podcast11100 podcast11100, final AudioItem item) {
        podcast = podcast11100;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        // Unlike the TrackInfo listener, this prepares the dialog before the fields are filled in.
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
