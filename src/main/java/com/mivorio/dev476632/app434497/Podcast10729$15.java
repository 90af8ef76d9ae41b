/*
 * Forwards the outcome of a remote track-info fetch for one audio item to the podcast screen,
 * which either shows the result or keeps some error responses.
 */
package com.mivorio.dev476632.app434497;

final class Podcast10729$15 implements RemoteTrackInfoTask.FetchListener {
   final Podcast10729 podcast;
   final AudioItem item;
   Podcast10729$15(Podcast10729 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onFetched(ListenerStats result) {
      this.podcast.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Any other error code leaves lastBadHtml unchanged.
      if(errorCode == -3 || errorCode == -1) {
         this.podcast.lastBadHtml = response;
      }

   }
}
