/*
 * Runnable that shows track info from the item alone: it removes dialog 3, resets and prepares the
 * track-info dialog, sets the title and description, blanks the other fields, and shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16235$17 implements Runnable {
    final Podcast16235 podcast;
    final AudioItem item;

    Podcast16235$17(Podcast16235 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
