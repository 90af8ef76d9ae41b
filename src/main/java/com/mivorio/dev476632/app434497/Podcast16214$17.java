package com.mivorio.dev476632.app434497;

final class Podcast16214$17
	implements Runnable
{
	final Podcast16214 this$0;
	final AudioItem val$item;
	
	Podcast16214$17(Podcast16214 podcast16214, AudioItem audioitem)
	{
		this$0 = podcast16214;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows only the item's title and description; every other field is left blank.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
