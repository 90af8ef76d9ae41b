/*
 * Opens track-info dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty. Unlike Podcast16213$16, it prepares the dialog before it sets the
 * fields.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16213$17 implements Runnable
{
  final Podcast16213 podcast;
  final AudioItem item;

  Podcast16213$17(Podcast16213 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.resetTrackInfo();
    this.podcast.prepareTrackInfoDialog();
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.updateTrackInfoViews();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
