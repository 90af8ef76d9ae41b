/*
 * Runnable that removes the owner's dialog with id 3 and shows a long toast saying track info
 * could not be retrieved.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Podcast11519 owner;

	TrackInfoFailureTask(Podcast11519 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
