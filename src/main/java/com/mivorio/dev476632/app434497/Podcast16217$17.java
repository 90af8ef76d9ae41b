/*
 * Shows dialog 2 for an item when only its title and description are known, after removing dialog
 * 3 and clearing the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16217$17 implements Runnable
{
    final Podcast16217 podcast;
    final AudioItem item;
    
    Podcast16217$17(Podcast16217 podcast, AudioItem item)
    {
          super();
          this.podcast = podcast;
          this.item = item;
    }

    @Override
    public final void run()
    {
  	  podcast.removeDialog(3);
	  podcast.resetTrackInfo();
	  // Here prepareTrackInfoDialog runs before the fields are filled, while the TrackInfoListener
	  // path fills them first.
	  podcast.prepareTrackInfoDialog();
	  podcast.trackTitle = item.title;
	  podcast.trackArtist = "";
	  podcast.trackAlbum = "";
	  podcast.trackYear = "";
	  podcast.trackShoutcast = "";
      podcast.trackDescription = item.description;
      podcast.updateTrackInfoViews();
      podcast.showingTrackInfo = true;
	  podcast.showDialog(2);
   }
}
