/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast11102$18 implements Runnable
{
  final Podcast11102 podcast;

  Podcast11102$18(Podcast11102 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
