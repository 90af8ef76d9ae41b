package com.mivorio.dev476632.app434497;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {

	@Override
	public void run()
	{
		owner.removeDialog(3);
		owner.clearDescriptions();
		// Called here before the fields are set, unlike TrackInfoReadyListener.
		owner.trackInfoReady();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareDescriptions();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Podcast19864 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast19864 podcast1964, AudioItem audioitem)
	{
		owner = podcast1964;
		item = audioitem;
	}
}
