package com.mivorio.dev476632.app434497;

/**
 * Fills the owner's track info fields, then shows dialog 2 after removing dialog 3.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Podcast19861 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Podcast19861 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;

		// With no track info, the fields are set to empty strings so earlier values are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, the fields are set before prepareTrackInfoDialog runs.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
