package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast16208$18 implements Runnable {
    final Podcast16208 this$0;

    Podcast16208$18(final Podcast16208 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
