package com.mivorio.dev476632.app434497;

/**
 * Shows the track dialog with only the item's title and description. The tag fields are blanked,
 * as when no track info is available.
 */
final class Podcast11100$17 implements Runnable {
    final Podcast11100 podcast;
    final AudioItem item;

    Podcast11100$17(final Podcast11100 podcast11100, final AudioItem item) {
        podcast = podcast11100;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackState();
        podcast.prepareTrackDialog();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackComment = "";
        podcast.trackDescription = item.description;
        podcast.updateTrackDisplay();
        // Marked ready only after every field has been filled.
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }
}
