package com.mivorio.dev476632.app434497;

final class Podcast16208$15 implements RemoteTrackInfoTask.FetchListener {
    final Podcast16208 this$0;
    final AudioItem val$item;

    Podcast16208$15(final Podcast16208 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onFetched(final ListenerStats downloadResult) {
        this.this$0.onTrackInfoReady(this.val$item, downloadResult);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Codes -1 and -3 both store the message in lastBadHtml; every other code is ignored.
        if (n != -3) {
            if (n == -1) {
                this.this$0.lastBadHtml = s;
            }
        }
        else {
            this.this$0.lastBadHtml = s;
        }
    }
}
