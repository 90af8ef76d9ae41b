/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not
 * be obtained, using the owner as the toast's Context.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
   final Podcast11105 owner;
   
   TrackInfoFailedRunnable(final Podcast11105 _owner) {
	   this.owner = _owner;
   }

   @Override
   public final void run() {
	  this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 
    		  Toast.LENGTH_LONG).show();
   }
}
