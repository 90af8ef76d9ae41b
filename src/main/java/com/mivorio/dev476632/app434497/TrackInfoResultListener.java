package com.mivorio.dev476632.app434497;

final class TrackInfoResultListener implements TrackMetadataListener {
	final Podcast11519 owner;
	final AudioItem track;
	
	TrackInfoResultListener(Podcast11519 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
		Podcast11519.resetTrackInfo(owner);
		owner.trackTitle = track.title;
		// Missing metadata leaves artist, album and genre as empty strings, never null.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackGenre = metadata.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackDetails = "";
		owner.trackUrl = track.url;
		Podcast11519.refreshTrackInfo(owner);
		// trackInfoReady is set before prepareTrackInfo and showDialog run.
		owner.trackInfoReady = true;
		Podcast11519.prepareTrackInfo(owner);
		owner.showDialog(2);
	}
}
