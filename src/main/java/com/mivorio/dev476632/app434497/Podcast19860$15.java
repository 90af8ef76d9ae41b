package com.mivorio.dev476632.app434497;

final class Podcast19860$15 implements RemoteTrackInfoTask.FetchListener {
    final AudioItem val$track;
    final Podcast19860 this$0;

    Podcast19860$15(final Podcast19860 podcast, final AudioItem val$track) {
        this.this$0 = podcast;
        this.val$track = val$track;
    }

    @Override
    public final void onFetched(final ListenerStats listenerStats) {
        this.this$0.showTrackInfo(this.val$track, listenerStats);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -1 and -3 keep the text in lastBadHtml. Any other code is ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = s;
            }
            default: {
            }
        }
    }
}
