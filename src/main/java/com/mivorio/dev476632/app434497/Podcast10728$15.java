/*
 * Passes the result of a remote track-info fetch for one AudioItem back to the Podcast10728
 * instance that created this listener.
 */
package com.mivorio.dev476632.app434497;

final class Podcast10728$15 implements RemoteTrackInfoTask.FetchListener {
	final Podcast10728 podcast;
	final AudioItem item;

	Podcast10728$15(Podcast10728 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onFetched(ListenerStats stats) {
		podcast.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the returned HTML on the podcast; any other code is
		// ignored.
		if (errorCode != -3 && errorCode != -1) return;
		podcast.lastBadHtml = html;
	}
}
