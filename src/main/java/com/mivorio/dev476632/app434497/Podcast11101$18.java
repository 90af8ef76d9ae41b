/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the outer screen.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast11101$18 implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast11101 outer;
	Podcast11101$18(final Podcast11101 paramPodcast11101) {
		outer = paramPodcast11101;
	}
}
