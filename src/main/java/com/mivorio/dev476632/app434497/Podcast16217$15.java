/*
 * Handles the result of a remote track-info fetch for one item: on success it shows the podcast's
 * track info dialog with the listener stats, and on error codes -3 or -1 it keeps the returned
 * HTML in lastBadHtml.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16217$15 implements RemoteTrackInfoTask.FetchListener
{
      final Podcast16217 podcast;
      final AudioItem item;

      Podcast16217$15(Podcast16217 podcast, AudioItem audioItem)
      {
            super();
            this.podcast = podcast;
            item = audioItem;
      }

      @Override
      public final void onFetched(ListenerStats stats)
      {
            podcast.showTrackInfoDialog(item, stats);
      }
      
      @Override
      public final void onError(String html, int httpResultCode)
      {
    	  // All other error codes are ignored, so nothing is shown to the user.
    	  if (httpResultCode == -3 || httpResultCode == -1)
    	  {
    		  podcast.lastBadHtml = html;
    	  }
      }
}
