/*
 * Callback for a remote track-info fetch. A result shows the item's track info with listener
 * stats; errors with status -3 or -1 keep their message in lastBadHtml.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16213$15
  implements RemoteTrackInfoTask.FetchListener
{
  final Podcast16213 podcast;
  final AudioItem item;

  Podcast16213$15(Podcast16213 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onFetched(ListenerStats listenerStats)
  {
    podcast.showTrackInfo(item, listenerStats);
  }

  @Override
  public final void onError(String errorMessage, int status)
  {
    if (status == -3 || status == -1)
      podcast.lastBadHtml = errorMessage;
  }
}
