package com.mivorio.dev476632.app434497;

/**
 * Shows track info from the item alone: title and description, with every other field blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Podcast11108 podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(final Podcast11108 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
		this.podcast.refreshTrackInfoMenu();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.prepareTrackInfoView();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
