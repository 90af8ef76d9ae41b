/*
 * removes dialog 3 and shows the unable_to_get_track_info message as a long toast, with the
 * podcast screen as context.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast16233$18 implements Runnable {
	
	final Podcast16233 podcast;
	
	Podcast16233$18(final Podcast16233 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
