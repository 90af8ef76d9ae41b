/*
 * Track-info callback that closes dialog 3, fills the podcast's track fields and then shows dialog
 * 2. The title and description come from the track, while artist, album and year come from the
 * returned info.
 */
package com.mivorio.dev476632.app434497;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Podcast11099 podcast;
	final AudioItem track;

	TrackInfoLoadedListener(Podcast11099 podcast, AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackTitle = track.title;
		// A null result still opens the dialog, with empty artist, album and year instead of
		// values left from an earlier track.
		if(trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		}
		else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast ="";
		podcast.trackDescription = track.description;
		// The views are refreshed before the dialog is prepared and shown, so it opens with these
		// values.
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
