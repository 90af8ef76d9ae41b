package com.mivorio.dev476632.app434497;

final class ShowTrackInfoTask implements Runnable {
	final Podcast11519 owner;
	final AudioItem track;
	
	ShowTrackInfoTask(Podcast11519 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Podcast11519.resetTrackInfo(owner);
		// prepareTrackInfo runs here before the fields are filled. Only title and URL get values,
		// and the rest are cleared.
		Podcast11519.prepareTrackInfo(owner);
		owner.trackTitle = track.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackDetails = "";
		owner.trackUrl = track.url;
		Podcast11519.refreshTrackInfo(owner);
		owner.trackInfoReady = true;
	    owner.showDialog(2);
	}
}
