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
        Podcast19860.access$4700(this.this$0);
        Podcast19860.access$4900(this.this$0);
        this.this$0.trackTitle = this.val$track.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$track.description;
        Podcast19860.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
