package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast10726$18
  implements Runnable
{
  final Podcast10726 this$0;

  Podcast10726$18(Podcast10726 podcast)
  {
    this.this$0 = podcast;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration value of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
