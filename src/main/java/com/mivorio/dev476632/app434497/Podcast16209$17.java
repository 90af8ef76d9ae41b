/*
 * Shows dialog 2 in place of dialog 3 using only the item's title and description, with artist,
 * album, year and the shoutcast field set empty.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16209$17 implements Runnable
{
    final Podcast16209 podcast;
    final AudioItem item;

    Podcast16209$17(Podcast16209 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled, the reverse of the order in
        // Podcast16209$16.
        podcast.prepareTrackInfoDialog();
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
