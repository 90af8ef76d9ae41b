package com.mivorio.dev476632.app434497;

final class TrackInfoResultListener implements TrackInfoListener {
    final AudioItem item;
    final Podcast16234 podcast;

    TrackInfoResultListener(Podcast16234 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens, so only one of them is shown at a time.
        podcast.removeDialog(3);
        Podcast16234.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // With null track info, artist, album and year are set to empty strings, not null.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast16234.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        // The dialog is prepared after the fields are filled in. The fallback task prepares it
        // first.
        Podcast16234.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
