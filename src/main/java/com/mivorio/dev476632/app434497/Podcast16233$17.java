/*
 * fallback that removes dialog 3 and shows dialog 2 for one item, filled with only its title and
 * description and all other track-info fields blank.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16233$17 implements Runnable {
	
	final Podcast16233 podcast;
	final AudioItem item;
	
	Podcast16233$17(final Podcast16233 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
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
