/*
 * Fills Podcast16209's track-info fields from the held item and a fetched TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16209$16 implements TrackInfoListener
{
    final Podcast16209 podcast;
    final AudioItem item;

    Podcast16209$16(Podcast16209 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.infoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year as empty strings;
        // title and description always come from the item.
        if (trackinfo != null)
        {
            podcast.infoArtist = trackinfo.artist;
            podcast.infoAlbum = trackinfo.album;
            podcast.infoYear = trackinfo.year;
        }
        else
        {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
