/*
 * Closes dialog 3 and shows dialog 2 for an AudioItem using only the item's title and description,
 * with every other track field blank.
 */
package com.mivorio.dev476632.app434497;

final class TrackInfoReadyRunnable implements Runnable {
	TrackInfoReadyRunnable(Podcast16215 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Unlike in TrackInfoDialogListener, prepareTrackInfoDialog runs here before the fields
		// are filled in.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Podcast16215 activity;
	final AudioItem item;
}
