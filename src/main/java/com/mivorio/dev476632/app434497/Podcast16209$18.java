/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast16209$18 implements Runnable
{
    final Podcast16209 podcast;

    Podcast16209$18(Podcast16209 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
