package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast11107$18 implements Runnable {
    final Podcast11107 this$0;

    Podcast11107$18(Podcast11107 podcast) {
        this$0 = podcast;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is closed first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
