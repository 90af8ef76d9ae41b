package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast19861 owner;

	TrackInfoErrorRunnable(Podcast19861 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay open after a failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
