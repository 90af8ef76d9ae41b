package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast19860$18 implements Runnable {
    final Podcast19860 this$0;

    Podcast19860$18(final Podcast19860 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
