package com.mivorio.dev476632.app434497;

/**
 * Listener for the result of fetching the listener stats.
 *
 * On a status of -3 or -1, keeps the returned text in lastBadHtml.
 */
final class Podcast11101$15 implements RemoteTrackInfoTask.FetchListener
{
	@Override
	public final void onFetched(final ListenerStats listenerStats)
	{
		// Results go to the item captured at construction, not to whatever item is current when
		// the fetch completes.
		outer.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(final String html, final int status)
	{
		if (status == -3 || status == -1) {
			outer.lastBadHtml = html;
		}
	}

	final Podcast11101 outer;
	final AudioItem item;

	Podcast11101$15(final Podcast11101 paramPodcast11101, final AudioItem audioItem) {
		outer = paramPodcast11101;
		item = audioItem;
	}
}
