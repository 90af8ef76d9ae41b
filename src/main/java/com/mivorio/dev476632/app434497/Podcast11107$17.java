package com.mivorio.dev476632.app434497;

final class Podcast11107$17 implements Runnable {
    final Podcast11107 this$0;
    final AudioItem val$a;

    Podcast11107$17(Podcast11107 podcast, AudioItem item) {
        this$0 = podcast;
        val$a = item;
    }

    /**
     * Shows the item's info without metadata: artist, album, year and comment are cleared, and
     * title and description are taken from the item.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
