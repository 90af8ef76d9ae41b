package com.mivorio.dev476632.app434497;

import android.widget.Toast;

/**
 * Runnable implementing a task to replace the progress spinner with an error message.
 */
final class TrackInfoFailedTask implements Runnable {
    /**
     * The enclosing class's top-level context.
     */
    final Podcast11445 owner;


    TrackInfoFailedTask(Podcast11445 owner) {
        this.owner = owner;
    }


    /**
     * Remove the get-info progress spinner and show that the track info could not be fetched.
     */
    @Override
    public final void run() {
        // This must run on a thread with a Looper, because Toast requires one.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
