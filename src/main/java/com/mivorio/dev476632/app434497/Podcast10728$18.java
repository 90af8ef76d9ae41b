/*
 * Removes dialog 3 from the podcast and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast10728$18 implements Runnable {
	final Podcast10728 podcast;

	Podcast10728$18(Podcast10728 podcast){
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
