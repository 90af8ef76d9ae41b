/*
 * Forwards a remote track-info fetch to the podcast screen: fetched stats go to showTrackInfo, and
 * on error code -3 or -1 the error string is kept in lastBadHtml.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16207$15 implements RemoteTrackInfoTask.FetchListener
{

	Podcast16207$15(Podcast16207 podcast, AudioItem audioItem)
    {
		this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onFetched(ListenerStats listenerstats)
    {
        podcast.showTrackInfo(audioItem, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    final Podcast16207 podcast;
    final AudioItem audioItem;
}
