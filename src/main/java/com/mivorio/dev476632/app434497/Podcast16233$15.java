/*
 * listener tied to one podcast screen and item: fetched stats are shown for that item, and on
 * status code -3 or -1 the html is stored in lastBadHtml.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16233$15 implements RemoteTrackInfoTask.FetchListener {
	
	final Podcast16233 podcast;
	final AudioItem item;
	
	Podcast16233$15(final Podcast16233 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void onFetched(final ListenerStats stats)
	{
		podcast.showTrackInfo(item, stats);
	}

	@Override
	public void onError(final String html, final int statusCode)
	{
		if (statusCode == -3 ||
			statusCode == -1)
		{
			podcast.lastBadHtml = html;
		}
	}
}
