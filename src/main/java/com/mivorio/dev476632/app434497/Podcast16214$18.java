package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast16214$18
	implements Runnable
{
	final Podcast16214 this$0;

	Podcast16214$18(Podcast16214 podcast16214)
	{
		this$0 = podcast16214;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
