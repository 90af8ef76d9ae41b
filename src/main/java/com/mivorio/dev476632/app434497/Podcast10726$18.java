/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, since duration 1
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast10726$18
  implements Runnable
{
  final Podcast10726 podcast;

  Podcast10726$18(Podcast10726 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
