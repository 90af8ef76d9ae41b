/*
 * Shows track-info dialog 2 using only the audio item's title and description, with artist, album,
 * year and the shoutcast field blank, after removing dialog 3.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16207$17
    implements Runnable
{

	Podcast16207$17(Podcast16207 podcast, AudioItem audioItem)
    {
		this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
		this.podcast.removeDialog(3);
        podcast.resetTrackInfo();
        // Unlike the TrackInfo callback, this calls prepareTrackInfoDialog before the fields are
        // filled in.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final AudioItem audioItem;
	final Podcast16207 podcast;
}
