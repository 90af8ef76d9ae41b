/*
 * Opens the track-info dialog for one item with only its title and description, clearing every
 * other field after dialog 3 is removed.
 */
package com.mivorio.dev476632.app434497;

final class Podcast10726$17
  implements Runnable
{
  final Podcast10726 podcast;
  final AudioItem item;

  Podcast10726$17(Podcast10726 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.resetTrackInfo();
    // Unlike the lookup listener, this prepares the dialog before the fields are filled and the
    // views updated.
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
