package com.mivorio.dev476632.app434497;

final class Podcast16208$17 implements Runnable {
    final Podcast16208 this$0;
    final AudioItem val$item;

    Podcast16208$17(final Podcast16208 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Same display as the TrackInfo callback, except that artist, album and year are always
        // blank and only the item's title and description are shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.startTrackPositionTimer();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showTrackInfoImage();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
