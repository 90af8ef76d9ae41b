/*
 * Relays a remote track-info fetch for one audio item to its Podcast11114 owner: stats go to
 * showTrackInfo, and error text is kept only for certain codes.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11114$15 implements RemoteTrackInfoTask.FetchListener
{
    Podcast11114$15(Podcast11114 podcast11114, AudioItem audioitem)
    {
        owner = podcast11114;
        item = audioitem;
    }

    @Override
    public final void onFetched(ListenerStats listenerstats)
    {
        owner.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Any other code is ignored and leaves lastHtml unchanged.
        if(code == -3 || code == -1)
            owner.lastHtml = response;
    }

    final Podcast11114 owner;
    final AudioItem item;
}
