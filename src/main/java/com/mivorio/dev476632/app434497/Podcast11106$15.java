/*
 * Forwards a track-info fetch result to the owner for display.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11106$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast11106 owner;
    final AudioItem item;

    Podcast11106$15(Podcast11106 podcast, AudioItem audioitem) {
        super();
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onFetched(ListenerStats downloadresult) {
        owner.showTrackInfoAsync(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the message text in owner.lastBadHtml; other errors are
        // ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
