package com.mivorio.dev476632.app434497;

/**
 * Passes a finished download to the owner for display.
 */
final class TrackDownloadListener implements DownloadListener2 {
	final Podcast19861 owner;
	final AudioItem item;

	TrackDownloadListener(Podcast19861 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String errorMessage, int responseCode) {
		// Only codes -3 and -1 keep the message as lastBadHtml. Other error codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = errorMessage;
		}
	}
}
