/*
 * Track-info callback for one AudioItem. It fills the owner's track fields, taking the title and
 * description from the item and the artist, album and year from the TrackInfo, or blanks when none
 * arrives. It then refreshes the views, marks track info as showing, and swaps dialog 3 for dialog
 * 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16216$16 implements TrackInfoListener {
    final Podcast16216 owner;
    final AudioItem item;

    Podcast16216$16(Podcast16216 podcast16216, AudioItem audioItem) {
        owner = podcast16216;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.trackInfoShowing = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
