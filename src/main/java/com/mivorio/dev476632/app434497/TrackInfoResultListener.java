package com.mivorio.dev476632.app434497;

final class TrackInfoResultListener implements TrackInfoListener {
	final Podcast11519 owner;
	final AudioItem track;
	
	TrackInfoResultListener(Podcast11519 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = track.title;
		// Missing metadata leaves artist, album and year as empty strings, never null.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateTrackInfoViews();
		// showingTrackInfo is set before prepareTrackInfoDialog and showDialog run.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
