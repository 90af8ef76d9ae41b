package com.mivorio.dev476632.app434497;

final class Podcast19860$16 implements TrackInfoListener {
    final AudioItem val$track;
    final Podcast19860 this$0;

    Podcast19860$16(final Podcast19860 podcast, final AudioItem val$track) {
        this.this$0 = podcast;
        this.val$track = val$track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The dialog is removed before the fields are refreshed and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$track.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from a previous
        // track are never shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared for a track, even when trackInfo is present.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
