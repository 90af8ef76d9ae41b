/*
 * Shows the track-info dialog with only the item's title and description, clearing the other
 * fields to empty strings.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16212$17 implements Runnable {
	final Podcast16212 podcast;
	final AudioItem item;

	Podcast16212$17(Podcast16212 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.resetTrackInfo();
		// The dialog is prepared before the fields are filled. updateTrackInfoViews then pushes
		// the new values.
		this.podcast.prepareTrackInfoDialog();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
