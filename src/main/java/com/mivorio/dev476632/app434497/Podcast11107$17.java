/*
 * Shows the track-info dialog with only the item's title and description, clearing every other
 * field. Unlike the metadata listener, it prepares the dialog before filling the fields, then
 * updates the views and shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11107$17 implements Runnable {
    final Podcast11107 podcast;
    final AudioItem item;

    Podcast11107$17(Podcast11107 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoComment = "";
        podcast.infoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
