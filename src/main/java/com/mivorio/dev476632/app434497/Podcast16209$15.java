/*
 * Passes a remote track-info fetch result back to Podcast16209, where fetched stats are shown with
 * the held item.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16209$15 implements RemoteTrackInfoTask.FetchListener
{
    final Podcast16209 podcast;
    final AudioItem item;

    Podcast16209$15(Podcast16209 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(ListenerStats listenerstats)
    {
        podcast.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text; others are dropped.
        if (i == -3 || i == -1)
        {
            podcast.lastBadHtml = s;
        }
    }
}
