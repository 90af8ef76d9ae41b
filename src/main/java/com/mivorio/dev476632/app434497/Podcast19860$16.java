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
        Podcast19860.access$4700(this.this$0);
        this.this$0.trackTitle = this.val$track.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from a previous
        // track are never shown.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Always cleared for a track, even when trackInfo is present.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$track.description;
        Podcast19860.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast19860.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
