package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast19859$18 implements Runnable {
   final Podcast19859 this$0;

   Podcast19859$18(Podcast19859 podcast) {
      this.this$0 = podcast;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
