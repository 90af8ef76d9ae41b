/*
 * Callback that passes the listener stats fetched for one audio item to its Podcast11102 owner,
 * and stores the error response on the owner when fetching fails with code -3 or -1.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11102$15 implements RemoteTrackInfoTask.FetchListener
{
  final Podcast11102 podcast;
  final AudioItem item;

  Podcast11102$15(Podcast11102 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onFetched(ListenerStats stats)
  {
    this.podcast.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Keep the response only for these error codes.
    if ((code == -3) || (code == -1))
      this.podcast.lastBadHtml = html;
  }
}
