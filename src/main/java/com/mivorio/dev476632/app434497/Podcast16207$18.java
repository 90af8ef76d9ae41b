/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast16207$18
    implements Runnable
{

	Podcast16207$18(Podcast16207 podcast)
    {
		this.podcast = podcast;
    }

    @Override
    public final void run()
    {
		this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
	final Podcast16207 podcast;
}
