/*
 * Fills the podcast's track fields from a TrackInfo result for one item, then removes dialog 3 and
 * opens dialog 2. The title and description always come from the item. Artist, album and year fall
 * back to empty strings when info is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev476632.app434497;

final class Podcast19859$16 implements TrackInfoListener {
   final AudioItem item;
   final Podcast19859 podcast;

   Podcast19859$16(Podcast19859 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.podcast.removeDialog(3);
      this.podcast.resetTrackInfo();
      this.podcast.trackTitle = this.item.title;
      if(info != null) {
         this.podcast.trackArtist = info.artist;
         this.podcast.trackAlbum = info.album;
         this.podcast.trackYear = info.year;
      } else {
         this.podcast.trackArtist = "";
         this.podcast.trackAlbum = "";
         this.podcast.trackYear = "";
      }

      this.podcast.trackShoutcast = "";
      this.podcast.trackDescription = this.item.description;
      this.podcast.updateTrackInfoViews();
      this.podcast.showingTrackInfo = true;
      this.podcast.prepareTrackInfoDialog();
      this.podcast.showDialog(2);
   }
}
