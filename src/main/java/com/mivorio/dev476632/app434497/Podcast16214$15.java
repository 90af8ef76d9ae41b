/*
 * Hands a fetched ListenerStats result for one audio item to the owning screen's showTrackInfo; on
 * error, keeps the text only for codes -3 and -1.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16214$15
	implements RemoteTrackInfoTask.FetchListener
{
	final Podcast16214 podcast;
	final AudioItem item;
	
	Podcast16214$15(Podcast16214 podcast16214, AudioItem audioitem)
	{
		podcast = podcast16214;
		item = audioitem;
	}

	@Override
	public final void onFetched(ListenerStats listenerstats)
	{
		podcast.showTrackInfo(item, listenerstats);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			podcast.lastBadHtml = s;
	}
}
