/*
 * Shows the track-info dialog for one audio item with only its title and description, and leaves
 * the artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev476632.app434497;

final class Podcast10729$17 implements Runnable {
   final Podcast10729 podcast;
   final AudioItem item;
   Podcast10729$17(Podcast10729 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      this.podcast.resetTrackInfo();
      // Unlike the TrackInfo listener, this prepares the dialog before the fields are filled.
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
