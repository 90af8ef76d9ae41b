/*
 * Fills the podcast screen's track-info fields for one audio item and shows dialog 2 in place of
 * dialog 3. The title and description always come from the audio item. When no TrackInfo is
 * supplied, artist, album and year are set to empty strings so values from an earlier item do not
 * remain on screen.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11439$16 implements TrackInfoListener {
    final /* synthetic */ Podcast11439 podcast;
    final /* synthetic */ AudioItem audioItem;

    Podcast11439$16(Podcast11439 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.updateTrackInfoViews();
        // The flag and dialog preparation come after the fields and views are updated, so dialog 2
        // opens with the new item's values.
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
