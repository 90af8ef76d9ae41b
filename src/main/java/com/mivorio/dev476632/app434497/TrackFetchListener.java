/*
 * Forwards the result of a remote track-info fetch to the podcast screen. Fetched stats go to
 * showTrackInfo, and on error codes -3 or -1 the returned html is kept in lastBadHtml.
 */
package com.mivorio.dev476632.app434497;

final class TrackFetchListener implements RemoteTrackInfoTask.FetchListener {
	final Podcast11099 podcast;
	final AudioItem track;

	TrackFetchListener(Podcast11099 podcast, AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}
	
	@Override
	public final void onFetched(ListenerStats listenerStats) {
		podcast.showTrackInfo(track, listenerStats);
	}

	@Override
	public final void onError(String html, int error) {
		// Any other error code is ignored here.
		if(error == -3 || error == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
