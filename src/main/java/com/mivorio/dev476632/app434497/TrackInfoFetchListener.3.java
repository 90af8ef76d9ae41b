package com.mivorio.dev476632.app434497;

/**
 * Forwards a fetch result for one item to its owner.
 */
final class TrackInfoFetchListener implements com.mivorio.dev476632.app434497.RemoteTrackInfoTask.FetchListener {

	@Override
	public void onResult(ListenerStats listenerStats)
	{
		owner.updateListenerStats(item, listenerStats);
	}

	@Override
	public void onError(String html, int errorCode)
	{
		// Only these two codes keep the HTML; other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}

	final Podcast19864 owner;
	final AudioItem item;

	TrackInfoFetchListener(Podcast19864 podcast1964, AudioItem audioitem)
	{
		owner = podcast1964;
		item = audioitem;
	}
}
