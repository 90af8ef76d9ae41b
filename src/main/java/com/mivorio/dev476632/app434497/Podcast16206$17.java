/*
 * Shows dialog 2 for an item using only its title and description, with every other track info
 * field set to empty text. Unlike the TrackInfoListener callback, it calls prepareTrackInfoDialog
 * before the fields are assigned.
 */
package com.mivorio.dev476632.app434497;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Podcast16206$17 implements Runnable {

    final Podcast16206 podcast;
    final AudioItem item;

    Podcast16206$17(Podcast16206 podcast, AudioItem item) {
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
        // The views are updated after every field is set and before the dialog is shown.
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
