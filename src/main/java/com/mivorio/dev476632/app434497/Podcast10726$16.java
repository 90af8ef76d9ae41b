/*
 * Handles a track-info lookup for one item: it closes dialog 3, refills the track-info fields from
 * the item and, when present, from the lookup result, then shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast10726$16
  implements TrackInfoListener
{
  final Podcast10726 podcast;
  final AudioItem item;

  Podcast10726$16(Podcast10726 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.resetTrackInfo();
    this.podcast.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year beside the item's
    // title and description.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.updateTrackInfoViews();
    this.podcast.showingTrackInfo = true;
    this.podcast.prepareTrackInfoDialog();
    this.podcast.showDialog(2);
  }
}
