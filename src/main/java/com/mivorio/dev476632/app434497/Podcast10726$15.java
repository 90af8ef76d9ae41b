package com.mivorio.dev476632.app434497;

final class Podcast10726$15
  implements RemoteTrackInfoTask.FetchListener
{
  final Podcast10726 this$0;
  final AudioItem val$item;

  Podcast10726$15(Podcast10726 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onFetched(ListenerStats stats)
  {
    this.this$0.showTrackInfo(this.val$item, stats);
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response in lastBadHtml, and any other failure is dropped.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = response;
  }
}
