/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Podcast16215 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Podcast16215 activity;
}
