/*
 * Fills the owner's track-info fields from a TrackInfo result for one audio item, removes dialog 3
 * and shows dialog 2. Title and description always come from the item, and artist, album and year
 * come from the result.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11114$16 implements TrackInfoListener
{
    Podcast11114$16(Podcast11114 podcast11114, AudioItem audioitem)
    {
        owner = podcast11114;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are updated only after every field is set, and the dialog is shown last.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Podcast11114 owner;
    final AudioItem item;
}
