/*
 * Forwards a fetched track-info result for one item to the podcast's display, and keeps the raw
 * response for some errors.
 */
package com.mivorio.dev476632.app434497;

final class Podcast10726$15
  implements RemoteTrackInfoTask.FetchListener
{
  final Podcast10726 podcast;
  final AudioItem item;

  Podcast10726$15(Podcast10726 podcast, AudioItem item)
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
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response; other codes are dropped.
    if ((code == -3) || (code == -1))
      this.podcast.lastBadHtml = response;
  }
}
