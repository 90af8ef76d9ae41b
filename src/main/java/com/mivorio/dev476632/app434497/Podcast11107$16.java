/*
 * Fills the owner's track-info fields from the item and the returned metadata, using empty strings
 * when none came back, then swaps dialog 3 for dialog 2. The fields are set and the views updated
 * before the dialog is prepared and shown, so it opens with the new values.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11107$16 implements TrackInfoListener {
    final Podcast11107 podcast;
    final AudioItem item;

    Podcast11107$16(Podcast11107 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.infoTitle = item.title;
        if (metadata != null) {
            podcast.infoArtist = metadata.artist;
            podcast.infoAlbum = metadata.album;
            podcast.infoYear = metadata.year;
        } else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoComment = "";
        podcast.infoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
