package com.mivorio.dev476632.app434497;

final class Podcast11439$17 implements Runnable {
    final /* synthetic */ Podcast11439 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Podcast11439$17(Podcast11439 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the listener with null track info, except prepareTrackInfoDialog runs before the
        // fields are filled rather than after.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
