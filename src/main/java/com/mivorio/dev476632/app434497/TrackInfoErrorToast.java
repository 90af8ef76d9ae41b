/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the podcast as its context.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Podcast11099 podcast;

	TrackInfoErrorToast(Podcast11099 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
