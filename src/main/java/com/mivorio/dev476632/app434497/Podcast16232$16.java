/*
 * Fills the owner's track fields from a TrackInfo result for one AudioItem, then replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16232$16 implements TrackInfoListener {
    Podcast16232$16(Podcast16232 podcast, AudioItem audioitem) {
        this.owner = podcast;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Fields are set before updateTrackInfoViews, and showingTrackInfo before showDialog, so
        // the dialog opens with this item's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    private final Podcast16232 owner;
    private final AudioItem item;
}
