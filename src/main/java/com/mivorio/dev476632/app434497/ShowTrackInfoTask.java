package com.mivorio.dev476632.app434497;

/**
 * Runnable implementing a task to replace the progress spinner with a track info dialog.
 */
final class ShowTrackInfoTask implements Runnable {
    /**
     * The enclosing class's top-level context.
     */
    final Podcast11445 owner;

    /**
     * Item representing the audio resource for which information is being fetched.
     */
    final AudioItem item;


    /**
     * This task is used when there is no fetched info, so only the item's own title and
     * description are shown.
     */
    ShowTrackInfoTask(Podcast11445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    /**
     * Dismiss the get-info progress spinner and show the track info dialog, using the
     * item's own title and description.
     */
    @Override
    public final void run() {
        // Remove the get-info progress dialog.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here prepareTrackInfoDialog() runs before the fields are filled, unlike
        // TrackInfoLoadedListener.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Show the track info dialog.
        owner.showDialog(2);
    }
}
