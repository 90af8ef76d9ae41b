/*
 * Shows dialog 2 for one item with only its title and description, leaving artist, album, year and
 * the shoutcast field empty.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16210$17 implements Runnable {
    final Podcast16210 outer;
    final AudioItem item;

    Podcast16210$17(Podcast16210 podcast16210, AudioItem chosenAudioItem)
    {
        outer = podcast16210;
        item = chosenAudioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled, not after the views are
        // updated.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
