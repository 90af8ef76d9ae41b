/*
 * Receives the result of fetching one item's track info remotely: on success the owner shows it
 * with the stats, and some errors keep the returned text.
 */
package com.mivorio.dev476632.app434497;

final class Podcast11103$15 implements RemoteTrackInfoTask.FetchListener {
	final Podcast11103 owner;
	final AudioItem item;

	Podcast11103$15(Podcast11103 podcast, AudioItem item) {
		owner = podcast;
	    this.item = item;
	}
	@Override
	public final void onFetched(ListenerStats stats) {
    	owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String data, int errorCode) {
		// Only codes -1 and -3 store the data in lastBadHtml; any other code is ignored and leaves
		// the earlier value in place.
		switch(errorCode) {
		case -1: {
			owner.lastBadHtml = data;
			break;
		}
		case -3: {
			owner.lastBadHtml = data;
			break;
		}
		}
	}
}
