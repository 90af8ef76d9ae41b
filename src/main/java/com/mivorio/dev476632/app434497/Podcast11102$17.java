/*
 * Runnable that shows the track info dialog for one audio item with only its title and
 * description, after dismissing dialog 3 and blanking the artist, album, year and shoutcast
 * fields.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11102$17 implements Runnable
{
  final Podcast11102 podcast;
  final AudioItem item;

  Podcast11102$17(Podcast11102 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.resetTrackInfo();
    // Unlike the TrackInfoListener path, the dialog is prepared before the fields are filled.
    this.podcast.prepareTrackInfoDialog();
    this.podcast.infoTitle = this.item.title;
    this.podcast.infoArtist = "";
    this.podcast.infoAlbum = "";
    this.podcast.infoYear = "";
    this.podcast.infoShoutcast = "";
    this.podcast.infoDescription = this.item.description;
    this.podcast.updateTrackInfoViews();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
