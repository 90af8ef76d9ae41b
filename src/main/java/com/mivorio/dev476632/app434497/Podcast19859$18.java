/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast, since a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast19859$18 implements Runnable {
   final Podcast19859 podcast;

   Podcast19859$18(Podcast19859 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
   }
}
