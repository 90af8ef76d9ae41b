package com.mivorio.dev476632.app434497;

final class Podcast16208$16 implements TrackInfoListener {
    final Podcast16208 this$0;
    final AudioItem val$item;

    Podcast16208$16(final Podcast16208 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Cleared first so the assignments below are not wiped, and all fields are set before
        // showDialog builds the dialog.
        this.this$0.resetTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year blanked rather than
        // left over from an earlier track.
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
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
