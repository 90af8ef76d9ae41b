/*
 * When track info arrives, removes dialog 3 and fills the podcast's track fields from the item's
 * title and description and from the info's artist, album and year, using empty strings when the
 * info is null. It then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16208$16 implements TrackInfoListener {
    final Podcast16208 podcast;
    final AudioItem item;

    Podcast16208$16(final Podcast16208 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackTitle = this.item.title;
        // A null result still opens dialog 2, with only the title and description filled.
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        }
        else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
