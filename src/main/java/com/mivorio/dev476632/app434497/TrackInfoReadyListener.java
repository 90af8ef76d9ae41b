/*
 * A TrackInfoListener callback that removes dialog 3 and fills the owner's track-info fields from
 * the AudioItem. It adds the artist, album and year from the received TrackInfo when one arrives,
 * then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class TrackInfoReadyListener implements TrackInfoListener {
   final AudioItem item;
   final Podcast11105 owner;
   
   TrackInfoReadyListener(final Podcast11105 _owner, final AudioItem _item) {
	   this.owner = _owner;
	   this.item = _item;
   }
   
   @Override
   public final void onTrackInfo(final TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      // A null info gives empty strings, the same values ShowTrackInfoRunnable sets.
      if (info != null) {
    	  this.owner.trackInfoArtist = info.artist;
    	  this.owner.trackInfoAlbum = info.album;
    	  this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      // Here the dialog is prepared after the fields are set, whereas ShowTrackInfoRunnable
      // prepares it before.
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
