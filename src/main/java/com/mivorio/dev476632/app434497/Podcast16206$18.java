package com.mivorio.dev476632.app434497;

import android.widget.Toast;

/**
 * A callback to handle a failure to retrieve the track info.
 */
final class Podcast16206$18 implements Runnable {

    final Podcast16206 podcast;

    Podcast16206$18(Podcast16206 podcast) {
        this.podcast = podcast;
    }

    /**
     * Removes dialog 3 and shows a long toast. No track info fields are changed.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
