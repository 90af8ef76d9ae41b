/*
 * Fills the owner's track-info fields from a fetched result and opens dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11103$16 implements TrackInfoListener {
	final Podcast11103 owner;
	final AudioItem item;

	Podcast11103$16(Podcast11103 podcast, AudioItem item) {
		owner = podcast;
	    this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item.
        if(trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Views are updated and showingTrackInfo set before the dialog is prepared and shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
	}
}
