/*
 * A Runnable that shows dialog 2 for an AudioItem using only its title and description. It removes
 * dialog 3, then resets and prepares the owner's track-info state, blanks the artist, album, year
 * and shoutcast fields, refreshes the views and marks track info as showing.
 */
package com.mivorio.dev476632.app434497;

final class ShowTrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Podcast11105 owner;
   
   ShowTrackInfoRunnable(final Podcast11105 _owner, final AudioItem _item) {
	   this.owner = _owner;
	   this.item = _item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
