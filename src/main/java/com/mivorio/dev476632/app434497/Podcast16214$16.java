/*
 * Fills the owning screen's track-info fields from a TrackInfo lookup for one audio item, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16214$16
	implements TrackInfoListener
{
	final Podcast16214 podcast;
	final AudioItem item;
	
	Podcast16214$16(Podcast16214 podcast16214, AudioItem audioitem)
	{
		podcast = podcast16214;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year set to empty
		// strings.
		if (trackinfo != null)
		{
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else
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
