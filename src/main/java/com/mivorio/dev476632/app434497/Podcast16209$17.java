package com.mivorio.dev476632.app434497;

/**
 * Fallback with no track metadata: only title and description come from item, and every other
 * field is blanked before dialog 2 is shown.
 */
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
        Podcast16209.access$4700(podcast);
        Podcast16209.access$4900(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        Podcast16209.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
