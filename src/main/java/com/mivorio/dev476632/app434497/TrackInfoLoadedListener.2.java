package com.mivorio.dev476632.app434497;

/**
 * Fills the track info fields from a lookup result, then removes dialog 3 and shows dialog 2.
 */
final class TrackInfoLoadedListener
	implements
		TrackInfoListener
{
	final Podcast11108 podcast;
	final AudioItem item;

	TrackInfoLoadedListener(final Podcast11108 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
		this.podcast.trackInfoTitle = item.title;
		// A null result still shows the item's title and description, with artist, album and year
		// blank.
		if (trackInfo != null)
		{
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		this.podcast.prepareTrackInfoView();
		this.podcast.showingTrackInfo = true;
		this.podcast.refreshTrackInfoMenu();
		this.podcast.showDialog(2);
	}
}
