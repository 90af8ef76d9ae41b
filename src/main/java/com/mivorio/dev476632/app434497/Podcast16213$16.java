/*
 * Fills the podcast's track-info fields from the item and the fetched TrackInfo, removes dialog 3
 * and then shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16213$16
  implements TrackInfoListener
{
  final Podcast16213 podcast;
  final AudioItem item;

  Podcast16213$16(Podcast16213 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    podcast.removeDialog(3);
    podcast.resetTrackInfo();
    podcast.trackInfoTitle = item.title;
    // A null TrackInfo leaves artist, album and year empty, so the dialog still opens with the
    // item's title and description.
    if (trackInfo != null)
    {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.updateTrackInfoViews();
    podcast.showingTrackInfo = true;
    podcast.prepareTrackInfoDialog();
    podcast.showDialog(2);
  }
}
