package com.mivorio.dev476632.app434497;

/**
 * Passes remote fetch results on to the owner and records selected status text.
 */
final class AudioFetchListener implements RemoteTrackInfoTask.FetchListener {
    /**
     * The enclosing class's top-level context.
     */
    final Podcast11445 owner;

    /**
     * Item representing the audio resource for which information is being fetched.
     */
    final AudioItem item;


    AudioFetchListener(Podcast11445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onFetched(ListenerStats fetchResult) {
        owner.onTrackInfoReady(item, fetchResult);
    }


    @Override
    public final void onError(String result, int code) {
        // Keep the status text for these two status codes.
        if ( (code == -3)  || (code == -1) ) {
            // Only codes -3 and -1 replace lastBadHtml; any other code leaves it unchanged.
            owner.lastBadHtml = result;
        }
    }

}
