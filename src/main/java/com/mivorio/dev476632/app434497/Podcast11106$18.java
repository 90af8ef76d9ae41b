package com.mivorio.dev476632.app434497;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Podcast11106$18 implements Runnable {
    final Podcast11106 owner;

    Podcast11106$18(Podcast11106 podcast) {
        super();
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
