/*
 * Passes a successful stats fetch for one chosen audio item to the outer screen to display; on
 * error it only stores the returned text.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16210$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast16210 outer;
    final AudioItem item;

    Podcast16210$15(Podcast16210 podcast16210, AudioItem chosenAudioItem)
    {
        outer = podcast16210;
        item = chosenAudioItem;
    }

    @Override
    public final void onFetched(ListenerStats liststats)
    {
        outer.showTrackInfo(item, liststats);
    }

    @Override
    public final void onError(String html_code, int val)
    {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code changes nothing.
        if(val == -3 || val == -1)
            outer.lastBadHtml = html_code;
    }
}
