/*
 * track-info callback for one item; it removes dialog 3 and clears old info, takes the title and
 * description from the item and the artist, album and year from the result (blank when the result
 * is null), then shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16233$16 implements TrackInfoListener {
	
	final Podcast16233 podcast;
	final AudioItem item;
	
	Podcast16233$16(final Podcast16233 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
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
