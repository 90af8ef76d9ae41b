/*
 * Removes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast11100$18 implements Runnable {
    final Podcast11100 podcast;

    Podcast11100$18(final Podcast11100 podcast11100)
    {
        podcast = podcast11100;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
