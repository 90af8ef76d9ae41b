package com.mivorio.dev476632.app434497;

final class Podcast11107$16 implements TrackInfoListener {
    final Podcast11107 this$0;
    final AudioItem val$a;

    Podcast11107$16(Podcast11107 podcast, AudioItem item) {
        this$0 = podcast;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.infoTitle = val$a.title;
        // Title and description always come from the item. Artist, album and year come from
        // metadata and are blanked when it is null, so values from an earlier track don't remain.
        if (metadata != null) {
            this$0.infoArtist = metadata.artist;
            this$0.infoAlbum = metadata.album;
            this$0.infoYear = metadata.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
