/*
 * Fills the outer screen's track info fields for one chosen item from a fetched TrackInfo, then
 * shows dialog 2.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16210$16 implements TrackInfoListener {
    final Podcast16210 outer;
    final AudioItem item;

    Podcast16210$16(Podcast16210 podcast16210, AudioItem chosenAudioItem)
    {
        outer = podcast16210;
        item = chosenAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs after every field is set, so the views show this item's values before the dialog is
        // prepared and shown.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
