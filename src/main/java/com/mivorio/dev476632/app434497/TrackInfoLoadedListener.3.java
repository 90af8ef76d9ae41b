package com.mivorio.dev476632.app434497;

/**
 * Replaces the progress dialog with the track info dialog once track info has loaded.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    /**
     * The enclosing class's top-level context.
     */
    final Podcast11445 owner;

    /**
     * Item representing the audio resource for which information is being fetched.
     */
    final AudioItem item;


    TrackInfoLoadedListener(Podcast11445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfoLoaded(TrackInfo fetchResult) {
        // Remove the get-info progress dialog.
        owner.removeDialog(3);
        owner.cancelProgressDialogTimeout();

        // Show the track info that was fetched, or empty fields where none was fetched.
        owner.trackInfoTitle = item.title;
        // A null result leaves the fetched fields as empty strings, never null. The title and
        // description always come from the item.
        if (fetchResult != null) {
            owner.trackInfoArtist = fetchResult.artist;
            owner.trackInfoAlbum = fetchResult.album;
            owner.trackInfoYear = fetchResult.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.setupDirectories();
        owner.showingTrackInfo = true;
        // All fields are set before this call and before showDialog(2), so both see the new
        // values.
        owner.onTrackInfoReady();
        // Show the track info dialog.
        owner.showDialog(2);
    }

}
