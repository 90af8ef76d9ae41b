/*
 * Handles the track info result for one audio item: it dismisses dialog 3, clears and refills the
 * owner's info fields from the item and, when present, the TrackInfo, then refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11102$16 implements TrackInfoListener
{
  final Podcast11102 podcast;
  final AudioItem item;

  Podcast11102$16(Podcast11102 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.resetTrackInfo();
    this.podcast.infoTitle = this.item.title;

    if (trackInfo != null)
    {
      this.podcast.infoArtist = trackInfo.artist;
      this.podcast.infoAlbum = trackInfo.album;
      this.podcast.infoYear = trackInfo.year;
    }
    else
    {
      // Without a result, artist, album and year are shown empty, while the title and description
      // still come from the item.
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
      this.podcast.infoYear = "";
    }

    this.podcast.infoShoutcast = "";
    this.podcast.infoDescription = this.item.description;
    this.podcast.updateTrackInfoViews();
    this.podcast.showingTrackInfo = true;
    this.podcast.prepareTrackInfoDialog();
    this.podcast.showDialog(2);
  }
}
