package com.mivorio.dev476632.app434497;

final class Podcast10729$15 implements RemoteTrackInfoTask.FetchListener {
   final Podcast10729 this$0;
   final AudioItem val$item;
   Podcast10729$15(Podcast10729 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void onFetched(ListenerStats result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only error codes -3 and -1 keep the response text. Every other error is dropped.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = response;
      }

   }
}
