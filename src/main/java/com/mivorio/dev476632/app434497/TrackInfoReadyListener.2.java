package com.mivorio.dev476632.app434497;

/**
 * Fills the owner's track info fields from a fetch result, then shows the dialog.
 */
final class TrackInfoReadyListener implements TrackInfoListener {

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.clearDescriptions();
		TrackInfo tempInfo = trackinfo;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (tempInfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is set.
		owner.prepareDescriptions();
		owner.showingTrackInfo = true;
		owner.trackInfoReady();
		owner.showDialog(2);
	}

	final Podcast19864 owner;
	final AudioItem item;

	TrackInfoReadyListener(Podcast19864 podcast1964, AudioItem audioitem)
	{
		owner = podcast1964;
		item = audioitem;
	}
}
