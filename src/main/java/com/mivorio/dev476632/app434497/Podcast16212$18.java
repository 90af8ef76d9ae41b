/*
 * Closes dialog 3 and reports that track info could not be fetched.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast16212$18 implements Runnable {
	final Podcast16212 podcast;

	Podcast16212$18(Podcast16212 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
