/*
 * Fills the podcast screen's track-info fields from the item and the fetched TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16212$16 implements TrackInfoListener {
	final Podcast16212 podcast;
	final AudioItem item;

	Podcast16212$16(Podcast16212 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.resetTrackInfo();
		this.podcast.trackInfoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year as empty strings instead of keeping
		// values from an earlier track.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// The views are updated before prepareTrackInfoDialog here, whereas Podcast16212$17
		// prepares the dialog before setting the fields.
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(2);
	}
}
