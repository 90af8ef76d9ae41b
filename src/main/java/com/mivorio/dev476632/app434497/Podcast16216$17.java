/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast left blank. Unlike the TrackInfo callback, it prepares the dialog before
 * setting the fields.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16216$17 implements Runnable {
    final Podcast16216 owner;
    final AudioItem item;

    Podcast16216$17(Podcast16216 podcast16216, AudioItem audioItem) {
        owner = podcast16216;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
