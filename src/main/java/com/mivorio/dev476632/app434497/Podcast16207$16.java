/*
 * Fills the podcast screen's track-info fields from a TrackInfo callback, using the audio item for
 * the title and description, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16207$16 implements TrackInfoListener
{

	Podcast16207$16(Podcast16207 podcast, AudioItem audioItem)
    {
		this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
		this.podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

	final Podcast16207 podcast;
    final AudioItem audioItem;
}
