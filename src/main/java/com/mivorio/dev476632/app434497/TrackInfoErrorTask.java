/*
 * Runnable that removes dialog 3 from the given Podcast16234 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast16234 podcast;

    TrackInfoErrorTask(Podcast16234 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
