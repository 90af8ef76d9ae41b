/*
 * Track-info callback for one audio item: it removes dialog 3, resets the track-info fields, and
 * fills them from the item and the received TrackInfo. It then updates the views, prepares dialog
 * 2 and shows it.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16235$16 implements TrackInfoListener {
    final Podcast16235 podcast;
    final AudioItem item;

    Podcast16235$16(Podcast16235 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        // With a null TrackInfo, artist, album and year are set to empty strings, so none of the
        // values from the previous track are shown.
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
        podcast.showingTrackInfo = true;
        // The dialog is prepared after the fields and views are set, so it shows this item's
        // values.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
