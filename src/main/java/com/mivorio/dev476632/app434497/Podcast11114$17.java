/*
 * Shows the track-info dialog for one audio item without looked-up details: only title and
 * description are filled, and the other fields are blank.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11114$17 implements Runnable
{
    Podcast11114$17(Podcast11114 podcast11114, AudioItem audioitem)
    {
        owner = podcast11114;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The dialog is prepared here before the fields are set, and updateTrackInfoViews then
        // pushes the values.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Podcast11114 owner;
    final AudioItem item;
}
