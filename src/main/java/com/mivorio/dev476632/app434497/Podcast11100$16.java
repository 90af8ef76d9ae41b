package com.mivorio.dev476632.app434497;

final class Podcast11100$16 implements TrackInfoListener {
    final Podcast11100 podcast;
    final AudioItem item;

    Podcast11100$16(final Podcast11100 podcast11100, final AudioItem item) {
        podcast = podcast11100;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.resetTrackState();
        podcast.trackTitle = item.title;
        // A null result blanks the tag fields so values from an earlier track do not remain.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackComment = "";
        podcast.trackDescription = item.description;
        podcast.updateTrackDisplay();
        // Set before prepareTrackDialog and showDialog(2) run.
        podcast.trackInfoReady = true;
        podcast.prepareTrackDialog();
        podcast.showDialog(2);
    }
}
