package com.mivorio.dev476632.app434497;

final class Podcast11439$15 implements RemoteTrackInfoTask.FetchListener {
    final /* synthetic */ Podcast11439 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Podcast11439$15(Podcast11439 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onFetched(ListenerStats listenerStats) {
        this.this$0.showTrackInfo(this.val$audioItem, listenerStats);
    }

    @Override
    public final void onError(String status, int errorCode) {
        // Only error codes -3 and -1 store the status text in lastStatusHtml. Other codes leave it
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastStatusHtml = status;
        }
    }
}
