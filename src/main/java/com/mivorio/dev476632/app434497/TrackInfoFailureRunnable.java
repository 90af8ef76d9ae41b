/*
 * When run, removes the activity's dialog with id 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Podcast11108 podcast;

	TrackInfoFailureRunnable(final Podcast11108 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
