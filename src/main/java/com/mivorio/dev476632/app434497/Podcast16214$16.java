package com.mivorio.dev476632.app434497;

final class Podcast16214$16
	implements TrackInfoListener
{
	final Podcast16214 this$0;
	final AudioItem val$item;
	
	Podcast16214$16(Podcast16214 podcast16214, AudioItem audioitem)
	{
		this$0 = podcast16214;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// State is cleared first, so fields not set below keep no values from an earlier track.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// Without track info, artist, album and year are shown blank.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
