/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1, Toast.LENGTH_LONG) saying
 * track info is unavailable.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast16214$18
	implements Runnable
{
	final Podcast16214 podcast;

	Podcast16214$18(Podcast16214 podcast16214)
	{
		podcast = podcast16214;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
