/*
 * Fills the owning screen's track info fields for one item when TrackInfo arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; artist, album and
 * year come from trackInfo, or become empty strings when it is null, and the shoutcast field is
 * always cleared.
 */
package com.mivorio.dev476632.app434497;

final class Podcast19860$16 implements TrackInfoListener {
    final AudioItem item;
    final Podcast19860 podcast;

    Podcast19860$16(final Podcast19860 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Fields are all set before updateTrackInfoViews and prepareTrackInfoDialog run, so the
        // views and dialog show the new values.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
