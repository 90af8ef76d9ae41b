/*
 * Runnable that removes dialog 3 and shows a long toast saying that track info could not be got.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast16235$18 implements Runnable {
    final Podcast16235 podcast;

    Podcast16235$18(Podcast16235 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
