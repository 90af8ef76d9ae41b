/*
 * Fills the owner's track-info fields from a lookup result and the audio item, then refreshes the
 * views and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11106$16 implements TrackInfoListener {
    final Podcast11106 owner;
    final AudioItem item;

    Podcast11106$16(Podcast11106 podcast, AudioItem audioitem) {
        super();
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // When no info is found, the item's title and description are still shown, and artist,
        // album and year are blanked.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // The description always comes from the item, never from the lookup.
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
