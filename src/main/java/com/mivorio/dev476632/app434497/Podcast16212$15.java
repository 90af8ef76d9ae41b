/*
 * Callback for a remote track-info fetch: a result is shown for the stored item, and the message
 * of error type -3 or -1 is kept in lastBadHtml. Other error types are ignored.
 */
package com.mivorio.dev476632.app434497;

final class Podcast16212$15 implements RemoteTrackInfoTask.FetchListener {
	final Podcast16212 podcast;
	final AudioItem item;

	Podcast16212$15(Podcast16212 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onFetched(ListenerStats result) {
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorType) {
		if(errorType == -3 || errorType == -1) {
			this.podcast.lastBadHtml = errorMessage;
		}
	}
}
