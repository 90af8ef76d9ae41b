/*
 * Callback for fetched track info: it closes dialog 3, clears the activity's track fields and
 * refills them from the item and the info, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11104$16 implements TrackInfoListener {
    final Podcast11104 podcast;
    final AudioItem item;

    Podcast11104$16(Podcast11104 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();

        podcast.trackTitle = item.title;
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;

        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
