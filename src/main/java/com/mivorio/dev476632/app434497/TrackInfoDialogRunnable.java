/*
 * Runnable that replaces dialog 3 with dialog 2, filled only from the track's own title and
 * description.
 */
package com.mivorio.dev476632.app434497;

final class TrackInfoDialogRunnable implements Runnable {
	final Podcast11099 podcast;
	final AudioItem track;

	TrackInfoDialogRunnable(Podcast11099 podcast, AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackTitle = track.title;
		// Artist, album, year and shoutcast are blanked so that values from a previously shown
		// track do not remain.
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = track.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
