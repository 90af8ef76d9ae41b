/*
 * Fills the Podcast10728 track-info fields from a TrackInfo result for one AudioItem, refreshes
 * the views, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast10728$16 implements TrackInfoListener {
	final Podcast10728 podcast;
	final AudioItem item;

	Podcast10728$16(Podcast10728 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		
		podcast.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the artist, album and year left blank. The
		// title and description always come from the item.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;

		podcast.updateTrackInfoViews();
		
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
