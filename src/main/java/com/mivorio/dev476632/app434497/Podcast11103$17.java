/*
 * Opens track-info dialog 2 using only the item's title and description, with every other track
 * field set empty.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11103$17 implements Runnable {
	final Podcast11103 owner;
	final AudioItem item;

	Podcast11103$17(Podcast11103 podcast, AudioItem item) {
		owner = podcast;
    this.item = item;
	}
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike the listener in Podcast11103$16, the dialog is prepared here before the fields
        // are filled in.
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
}
