/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the audio item's title and
 * description, other track-info fields left empty.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16214$17
	implements Runnable
{
	final Podcast16214 podcast;
	final AudioItem item;
	
	Podcast16214$17(Podcast16214 podcast16214, AudioItem audioitem)
	{
		podcast = podcast16214;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		// Unlike the TrackInfoListener path, prepareTrackInfoDialog runs here before the fields
		// are filled.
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
