package com.mivorio.dev476632.app434497;

final class Podcast16208$16 implements TrackInfoCallback {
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
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year blanked rather than
        // left over from an earlier track.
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
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showTrackInfoImage();
        this.this$0.showingTrackInfo = true;
        this.this$0.startTrackPositionTimer();
        this.this$0.showDialog(2);
    }
}
