/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with every
 * other track-info field blank.
 */
package com.mivorio.dev476632.app434497;

final class Podcast10728$17 implements Runnable {
	final Podcast10728 podcast;
	final AudioItem item;

	Podcast10728$17(Podcast10728 podcast, AudioItem item){
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		// prepareTrackInfoDialog runs before the fields are set here, and updateTrackInfoViews
		// shows the new values afterwards.
		podcast.prepareTrackInfoDialog();
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;

		podcast.updateTrackInfoViews();

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
