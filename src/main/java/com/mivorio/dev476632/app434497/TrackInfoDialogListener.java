/*
 * Receives looked-up track info for an AudioItem and replaces dialog 3 with dialog 2. Dialog 2
 * shows the item's title and description plus the artist, album and year from the result.
 */
package com.mivorio.dev476632.app434497;

final class TrackInfoDialogListener implements TrackInfoListener {
	TrackInfoDialogListener(Podcast16215 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	final Podcast16215 activity;
	final AudioItem item;
}
