/*
 * Passes a RemoteTrackInfoTask result back to the activity: success shows the stats for the stored
 * item, and error codes -1 and -3 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev476632.app434497;

final class TrackInfoFetchListener
	implements
		RemoteTrackInfoTask.FetchListener
{
	final Podcast11108 podcast;
	final AudioItem item;

	TrackInfoFetchListener(final Podcast11108 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onFetched(ListenerStats stats)
	{
		podcast.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 ||
			errorCode == -1)
		{
			this.podcast.lastBadHtml = html;
		}
	}
}
