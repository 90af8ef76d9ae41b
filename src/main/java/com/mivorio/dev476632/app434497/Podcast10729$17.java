package com.mivorio.dev476632.app434497;

final class Podcast10729$17 implements Runnable {
   final Podcast10729 this$0;
   final AudioItem val$item;
   Podcast10729$17(Podcast10729 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   /**
    * This fallback shows dialog 2 with only the item's title and description. Artist, album, year
    * and shoutcast are blanked so earlier values are not shown.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
