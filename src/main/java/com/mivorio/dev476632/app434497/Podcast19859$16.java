package com.mivorio.dev476632.app434497;

/**
 * Fills the track info fields for the item, closes dialog 3 and shows dialog 2.
 */
final class Podcast19859$16 implements TrackInfoListener {
   final AudioItem val$audioItem;
   final Podcast19859 this$0;

   Podcast19859$16(Podcast19859 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackTitle = this.val$audioItem.title;
      // A null info blanks artist, album and year so that values from the previous track are not
      // shown.
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      // The shoutcast field is always cleared here.
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$audioItem.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
