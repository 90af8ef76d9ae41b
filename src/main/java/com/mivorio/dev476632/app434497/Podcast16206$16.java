/*
 * Receives track info for an item, fills the Podcast16206 track info fields from it and from the
 * item, and replaces dialog 3 with dialog 2. Title and description always come from the item, and
 * the shoutcast field is set to empty text.
 */
package com.mivorio.dev476632.app434497;

/**
 * A callback to receive the track info and show it in the track info dialog.
 */
final class Podcast16206$16 implements
        TrackInfoListener {

    final Podcast16206 podcast;
    final AudioItem item;

    Podcast16206$16(Podcast16206 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // resetTrackInfo runs before the fields are assigned, so the values set below are not
        // affected by it.
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty text rather than left as
        // they were.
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
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

}
