/*
 * Removes dialog 3 from the owner and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev476632.app434497;

import android.widget.Toast;

final class Podcast11114$18 implements Runnable
{
    Podcast11114$18(Podcast11114 podcast11114)
    {
        owner = podcast11114;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast11114 owner;
}
