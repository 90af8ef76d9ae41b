/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast11103$18 implements Runnable {
	final Podcast11103 owner;

	Podcast11103$18(Podcast11103 podcast) {
		owner = podcast;
	}

	@Override
	public final void run() {
       owner.removeDialog(3);
       Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
       t.show();
	}
}
