/*
 * Shows the track-info dialog with only the item's title and description, blanking the other
 * fields, without any lookup result, after removing dialog 3.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11106$17 implements Runnable {
    final Podcast11106 owner;
    final AudioItem item;

    Podcast11106$17(Podcast11106 podcast, AudioItem audioitem) {
        super();
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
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
}
