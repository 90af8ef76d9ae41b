/*
 * Callback for a remote track info fetch about one item: on success it passes the stats and item
 * to the podcast's showTrackInfo, and on certain error codes it keeps the raw response on the
 * podcast.
 */
package com.mivorio.dev476632.app434497;

final class Podcast19859$15 implements RemoteTrackInfoTask.FetchListener {
   final AudioItem item;
   final Podcast19859 podcast;

   Podcast19859$15(Podcast19859 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onFetched(ListenerStats stats) {
      this.podcast.showTrackInfo(this.item, stats);
   }

   @Override
   public final void onError(String response, int code) {
      // Keep the response for error codes -3 and -1
      if(code == -3 || code == -1) {
         this.podcast.lastBadHtml = response;
      }
   }
}
