/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string on the owning
 * screen.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast19860$18 implements Runnable {
    final Podcast19860 podcast;

    Podcast19860$18(final Podcast19860 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
