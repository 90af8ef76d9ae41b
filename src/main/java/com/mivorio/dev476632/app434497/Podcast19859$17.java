/*
 * Opens dialog 2 for one item without looked-up details: only the title and description come from
 * the item, and every other track field is empty. Unlike the TrackInfo listener, this calls
 * prepareTrackInfoDialog before the fields are filled.
 */
package com.mivorio.dev476632.app434497;

final class Podcast19859$17 implements Runnable {
   final AudioItem item;
   final Podcast19859 podcast;

   Podcast19859$17(Podcast19859 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      this.podcast.resetTrackInfo();
      this.podcast.prepareTrackInfoDialog();
      this.podcast.trackTitle = this.item.title;
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
      this.podcast.trackShoutcast = "";
      this.podcast.trackDescription = this.item.description;
      this.podcast.updateTrackInfoViews();
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
