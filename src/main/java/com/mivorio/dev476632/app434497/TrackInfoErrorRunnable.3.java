package com.mivorio.dev476632.app434497;

import android.widget.Toast;

/**
 * Closes the dialog, then shows a long toast on failure.
 */
final class TrackInfoErrorRunnable implements Runnable {

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast19864 owner;

	TrackInfoErrorRunnable(Podcast19864 podcast1964)
	{
		owner = podcast1964;
	}
}
