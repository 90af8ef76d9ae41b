package com.mivorio.dev476632.app434497;

final class Podcast11439$17 implements Runnable {
    final /* synthetic */ Podcast11439 podcast;
    final /* synthetic */ AudioItem audioItem;

    Podcast11439$17(Podcast11439 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the listener with null track info, except prepareTrackInfoDialog runs before the
        // fields are filled rather than after.
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.audioItem.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
