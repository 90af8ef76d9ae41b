package com.mivorio.dev476632.app434497;

/**
 * Passes fetched listener stats for one item to its owner.
 */
final class TrackFetchListener implements ListenerStatsFetcher.FetchListener {
   final AudioItem item;
   final Podcast11105 owner;
   
   TrackFetchListener(final Podcast11105 _owner, final AudioItem _item) {
      this.owner = _owner;
      this.item = _item;
   }
   
   @Override
   public final void onFetched(final ListenerStats listenerStats) {
      this.owner.onTrackInfoLoaded(this.item, listenerStats);
   }
   
   @Override
   public final void onError(final String s, final int error) {
      // Only error codes -3 and -1 keep the passed text in lastBadHtml. Other errors are ignored.
      if ((error == -3) || (error == -1) ) {
    	 this.owner.lastBadHtml = s;
      } 
   }
}
