/*
 * Handles a track info result by filling the outer screen's track fields, clearing the shoutcast
 * text, refreshing its views and replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11101$16 implements TrackInfoListener
{
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year beside the
		// item's title and description.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final Podcast11101 outer;
	final AudioItem item;

	Podcast11101$16(final Podcast11101 paramPodcast11101, AudioItem item) {
		outer = paramPodcast11101;
		this.item = item;
	}
}
