package com.mivorio.dev476632.app434497;

final class Podcast11114$16 implements TrackInfoListener
{
    Podcast11114$16(Podcast11114 podcast11114, AudioItem audioitem)
    {
        owner = podcast11114;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Podcast11114.access$4700(owner);
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are set to empty strings so that values from
        // a previously shown track are not displayed.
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
        // The Shoutcast field is always cleared on this path, whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast11114.access$4500(owner);
        owner.showingTrackInfo = true;
        Podcast11114.access$4900(owner);
        owner.showDialog(2);
    }

    final Podcast11114 owner;
    final AudioItem item;
}
