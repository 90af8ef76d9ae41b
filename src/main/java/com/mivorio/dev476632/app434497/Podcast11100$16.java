/*
 * Fills the podcast's track-info fields for one item from a TrackInfo result, blanking artist,
 * album and year when none arrives, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11100$16 implements TrackInfoListener {
    final Podcast11100 podcast;
    final AudioItem item;

    Podcast11100$16(final Podcast11100 podcast11100, final AudioItem item) {
        podcast = podcast11100;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, filled with the item's own title and description.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        // Set before prepareTrackInfoDialog and showDialog(2) run.
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
