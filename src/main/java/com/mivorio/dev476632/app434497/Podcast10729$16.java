/*
 * Fills the podcast screen's track-info fields from a TrackInfo lookup for one audio item, then
 * replaces dialog 3 with dialog 2 to show them.
 */
package com.mivorio.dev476632.app434497;

final class Podcast10729$16 implements TrackInfoListener {
   final Podcast10729 podcast;
   final AudioItem item;
   Podcast10729$16(Podcast10729 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.podcast.removeDialog(3);
      // Clearing first means no field from an earlier track survives.
      this.podcast.resetTrackInfo();
      this.podcast.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.podcast.trackInfoArtist = trackInfo.artist;
         this.podcast.trackInfoAlbum = trackInfo.album;
         this.podcast.trackInfoYear = trackInfo.year;
      } else {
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
