package com.mivorio.dev476632.app434497;

/**
 * Shows the item's title and description with empty metadata. Unlike Podcast19859$16, it prepares
 * the dialog before setting the fields.
 */
final class Podcast19859$17 implements Runnable {
   final AudioItem val$audioItem;
   final Podcast19859 this$0;

   Podcast19859$17(Podcast19859 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$audioItem = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackTitle = this.val$audioItem.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$audioItem.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
