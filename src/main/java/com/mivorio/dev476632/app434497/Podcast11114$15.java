package com.mivorio.dev476632.app434497;

final class Podcast11114$15 implements ListenerStatsFetcher.FetchListener
{
    Podcast11114$15(Podcast11114 podcast11114, AudioItem audioitem)
    {
        owner = podcast11114;
        item = audioitem;
    }

    @Override
    public final void onStatsFetched(ListenerStats listenerstats)
    {
        Podcast11114.access$2700(owner, item, listenerstats);
    }

    @Override
    public final void onResponse(String response, int code)
    {
        // Only responses with code -3 or -1 are kept. Any other code leaves the previous lastHtml
        // unchanged.
        if(code == -3 || code == -1)
            owner.lastHtml = response;
    }

    final Podcast11114 owner;
    final AudioItem item;
}
