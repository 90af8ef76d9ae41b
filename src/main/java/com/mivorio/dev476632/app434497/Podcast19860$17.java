package com.mivorio.dev476632.app434497;

final class Podcast19860$17 implements Runnable {
    final AudioItem val$track;
    final Podcast19860 this$0;

    Podcast19860$17(final Podcast19860 podcast, final AudioItem val$track) {
        this.this$0 = podcast;
        this.val$track = val$track;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track-info listener but without fetched details. Artist,
        // album and year are always blank and only title and description come from the track.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
