package com.mivorio.dev476632.app434497;

/**
 * Shows the item's own title and description, with artist, album, year and shoutcast left blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Podcast19861 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast19861 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
