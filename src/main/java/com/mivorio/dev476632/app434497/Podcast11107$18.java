/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast11107$18 implements Runnable {
    final Podcast11107 podcast;

    Podcast11107$18(Podcast11107 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
