/*
 * Opens dialog 2 for an AudioItem using only its title and description, with the other track
 * fields blank, after removing dialog 3.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16232$17 implements Runnable {
    Podcast16232$17(Podcast16232 podcast, AudioItem audioitem) {
        this.owner = podcast;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled; updateTrackInfoViews then
        // pushes the new values.
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Podcast16232 owner;
    private final AudioItem item;
}
