/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast16216$18 implements Runnable {
    final Podcast16216 owner;

    Podcast16216$18(Podcast16216 podcast16216) {
        owner = podcast16216;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
