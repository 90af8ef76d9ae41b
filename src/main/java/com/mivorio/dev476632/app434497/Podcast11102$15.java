package com.mivorio.dev476632.app434497;

final class Podcast11102$15 implements RemoteTrackInfoTask.FetchListener
{
  final Podcast11102 this$0;
  final AudioItem val$item;

  Podcast11102$15(Podcast11102 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onFetched(ListenerStats stats)
  {
    this.this$0.showTrackInfo(this.val$item, stats);
  }

  /**
   * Errors never show track info. Codes other than these two are dropped without keeping the
   * response.
   */
  @Override
  public final void onError(String html, int code)
  {
    // Keep the response only for these error codes.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }
}
