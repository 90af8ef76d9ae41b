/*
 * Fills the podcast's track-info fields for one audio item from a TrackInfo response, then removes
 * dialog 3 and shows dialog 2. The title and description come from the item; artist, album and
 * year come from the response, or become empty strings when the response is null.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16217$16 implements TrackInfoListener
{
      final Podcast16217 podcast;
      final AudioItem item;

      Podcast16217$16(Podcast16217 podcast, AudioItem audioItem)
      {
            super();
            this.podcast = podcast;
            item = audioItem;
      }

      @Override
      public final void onTrackInfo(TrackInfo response)
      {
    	  podcast.removeDialog(3);
    	  podcast.resetTrackInfo();
    	  podcast.trackTitle = item.title;
    	  if (null != response)
    	  {                		
    		  podcast.trackArtist = response.artist;
    		  podcast.trackAlbum = response.album;
    		  podcast.trackYear = response.year;
    	  }
    	  else
    	  {
              podcast.trackArtist = "";
              podcast.trackAlbum = "";
              podcast.trackYear = "";
    	  }

		  // The shoutcast field is cleared whether or not a response arrived.
		  podcast.trackShoutcast = "";
          podcast.trackDescription = item.description;
          podcast.updateTrackInfoViews();
          podcast.showingTrackInfo = true;
          podcast.prepareTrackInfoDialog();
    	  podcast.showDialog(2);
      }
      
}
