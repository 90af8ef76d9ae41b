package com.mivorio.dev476632.app434497;

final class TrackInfoFetchListener implements RemoteTrackInfoTask.FetchListener {
	TrackInfoFetchListener(Podcast16215 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(ListenerStats stats) {
		activity.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String errorHtml, int errorCode) {
		// Only error codes -3 and -1 keep the error HTML on the activity. Other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			activity.lastErrorHtml = errorHtml;
		}
	}

	final Podcast16215 activity;
	final AudioItem item;
}
