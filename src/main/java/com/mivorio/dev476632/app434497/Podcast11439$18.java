/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast11439$18 implements Runnable {
    final /* synthetic */ Podcast11439 podcast;

    Podcast11439$18(Podcast11439 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
