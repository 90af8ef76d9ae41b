/*
 * Runnable that removes dialog 3, resets the outer screen's track info, fills in the item's title
 * and description with the other fields blank, then opens dialog 2.
 */
package com.mivorio.dev476632.app434497;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Podcast11101$17 implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();

		// Here the dialog is prepared before the fields are set, whereas the TrackInfo listener
		// prepares it after updating the views.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Podcast11101 outer;
	final AudioItem item;

	Podcast11101$17(final Podcast11101 paramPodcast11101, AudioItem item) {
		outer = paramPodcast11101;
		this.item = item;
	}
}
