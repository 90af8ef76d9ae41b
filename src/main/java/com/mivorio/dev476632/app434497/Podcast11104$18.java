/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast11104$18 implements Runnable {
    final Podcast11104 podcast;

    Podcast11104$18( Podcast11104 podcast ) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
