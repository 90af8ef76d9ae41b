package com.mivorio.dev476632.app434497;

/**
 * Bound to one AudioItem; a lookup result is forwarded together with that item.
 */
final class Podcast11107$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast11107 this$0;
    final AudioItem val$a;

    Podcast11107$15(Podcast11107 podcast, AudioItem item) {
        this$0 = podcast;
        val$a = item;
    }

    @Override
    public final void onFetched(ListenerStats result) {
        this$0.showTrackInfo(val$a, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these error codes keep their message
        if (code == -3 || code == -1) {
            // Other codes leave the stored message unchanged.
            this$0.lookupErrorMessage = message;
        }
    }
}
