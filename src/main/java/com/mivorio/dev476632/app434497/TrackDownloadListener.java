package com.mivorio.dev476632.app434497;

final class TrackDownloadListener implements RemoteTrackInfoTask.FetchListener {

	final Podcast11519 owner;
	final AudioItem track;

	TrackDownloadListener(Podcast11519 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onFetched(ListenerStats stats) {
		owner.showTrackInfo(track, stats);
	}

	@Override
	public final void onError(String link, int errorCode) {
		// Only codes -3 and -1 record the link as owner.lastBadHtml. All other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = link;
			break;
		default:
			break;
		}
	}

}
