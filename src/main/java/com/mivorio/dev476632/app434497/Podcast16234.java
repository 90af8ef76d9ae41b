package com.mivorio.dev476632.app434497;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast16234 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this activity; its only use is the reachability check in
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Static switch for the download entries of the item context menu; when false, a streamed item
	 * offers no download or download-and-play entry.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Set in audioConnection.onServiceConnected and cleared only in onDestroy, so after
	 * onServiceDisconnected or onStop it can still hold a service while audioBound is false.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection on connect and cleared in onStop after unbinding; CacheSyncTask
	 * copies it at the start of a pass so the pass keeps working if onStop clears this field
	 * meanwhile.
	 */
	private AudioCacheService cacheService;
	private Playlist playlist;
	private CacheSnapshot currentListing;
	/**
	 * Together with cacheServiceStarted, keeps onStart from starting and binding the cache service
	 * a second time while a bind is still pending; onStop resets both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the most recent sync task only. A new task is created on each audio connect, each
	 * cache connect and each cache LOADED broadcast, and onStop cancels only the task this field
	 * refers to.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
	 * onSaveInstanceState to save the description's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's description. It is reset to 0 whenever new info
	 * is shown, saved with the instance state, and applied by a posted scrollTo when dialog 2 is
	 * prepared.
	 */
	int trackInfoScrollY;
	private int toolbarColor;
	/**
	 * -1 means the value has not been computed yet; onCreate replaces it with the activity index
	 * from AppUtils, and the share paths pass it to AppUtils.getAppName as a fallback.
	 */
	int themeColor = -1;
	/**
	 * True while info dialog 2 is meant to be visible. Its OK button and cancel clear it, it is
	 * saved across recreation, and while it is set onCreate loads the playlist with a max age of
	 * 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when a refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can start the progress as soon as the refresh item is available.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
	 * be expanded from resource arrays.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and saved as a Parcelable,
	 * so a recreated activity knows a fetch was in progress and loads the playlist with a max age
	 * of 0.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * The running info fetch. Cancelling progress dialog 3 and onDestroy cancel it, and
	 * resetTrackInfo and showTrackInfo drop the reference once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch failed with error -3 or -1; isNewHtml returns
	 * false for it, so onPrepareDialog shows empty stats at once instead of fetching again. It is
	 * volatile, so a write from any thread is visible to later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo strings feed dialog 2 row by row; a null or empty value hides that row's
	 * heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Last text written to the track title view; saved with the instance state and shown again in
	 * onCreate.
	 */
	private String statusText;

	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;

	/**
	 * The options menu's refresh item, or null when there is no menu yet or the menu dropped the
	 * item; showRefreshAction and hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * NO_POSITION means no sound request is in flight. When one is, pendingTrack holds the sound
	 * kind 1, 2 or 3 taken from the context menu group, and it also serves as the permission
	 * request code.
	 */
	private int pendingTrack = RecyclerView.NO_POSITION;
	/**
	 * List position of the item chosen for a ringtone, notification or alarm request;
	 * onRequestPermissionsResult passes it to setTrackAsSound as the track index.
	 */
	private int pendingMode = RecyclerView.NO_POSITION;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Set when bindService is called and cleared with audioBound in onStop, so onStart does not
	 * issue a second bind before onServiceConnected runs.
	 */
	private boolean audioBindRequested = false;
	/**
	 * One Toast instance is reused for the shuffle and repeat notices; its text is replaced before
	 * each show.
	 */
	private Toast toast = null;
	/**
	 * When set, the first track is played once both the playlist and the audio service are
	 * available; onCreate clears it.
	 */
	private boolean startPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	
    private int unsetValue = -536870913;
    private int unsetValueAlt = -536870913;

	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop;
	 * playTrackAt binds again only while it is false.
	 */
	private boolean audioBound = false;

	/**
	 * With these initial values, context menu groups 1 to 3 in onContextItemSelected do nothing,
	 * while group 4 (share) works.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When true, the options menu pins the share item to the toolbar with its icon; when false,
	 * the item is removed.
	 */
	private boolean shareOptionShown = true;
	
	/**
	 * Created with the activity, so runnables posted to it from background callbacks run on the
	 * activity's main thread.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * Screen rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once that track has been started.
	 */
	private int autoPlayTrack = -1;

	// Handler for the timer to blink time field in display
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		// Each run shows the time field if blinkVisible is set and hides it otherwise, then flips
		// the flag, so successive runs alternate between visible and invisible.
		public void run() {
			if (timeView != null) {
				int visibility;

				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				timeView.setVisibility(visibility);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the playback position from the service, moves the seek bar and prints the formatted
	 * time. While the service is playing it reposts itself every 1000 ms, so the updates stop by
	 * themselves once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null && seekBar != null) {
				int seekPos = audioService.getPosition();

				// A position of -1 means the service has none; the seek bar still receives -1, and
				// the time text shows "0:00" instead of a formatted value.
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					
					// The time view is found lazily and cached, so the lookup runs again only
					// while the view is missing.
					if (timeView == null) {
						timeView = (TextView) findViewById(R.id.time_current);
					}

					if (timeView != null) {
						timeView.setText(TimeFormatter.formatTime(seekPos));
					}
				} else {
					seekBar.setProgress(seekPos);

					if (timeView == null) {
						timeView = (TextView) findViewById(R.id.time_current);
					}

					if (timeView != null) {
						timeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    /**
	 * Create a PendingIntent to start AudioService to 
	 * play a new track interrupting any previous Playlist
     * 
	 * @param context Caller's context
	 * @param playlist Playlist in use when activity was called
	 * @param track The new track to play within the Playlist
	 * @param playlistTitle Title to pass along (optional)
	 * @param requestCode Request code of the PendingIntent
	 * @return PendingIntent that starts the AudioService
	 */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String playlistTitle, int requestCode)
    {
    	// Create PendingIntent
    	Intent intent = createPlayIntent(context, playlist, track, playlistTitle);
    	// With flags 0, a second call with the same request code and an intent that matches under
    	// Intent.filterEquals returns the earlier PendingIntent with its old extras. Callers pass
    	// a new request code from RequestCodes.next for this reason.
    	return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY command for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager prefix, the title when it is not empty, and a nested
     * PendingIntent that starts the playlist manager's load of the saved JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int track, String playlistTitle)
    {
    	final String action = "com.mivorio.dev476632.app434497.audio.action.PLAY";
    	final String extra = "com.mivorio.dev476632.app434497.extra.TRACK_INDEX";
    	final String extra2 = "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE";
    	final String extra3 = "com.mivorio.dev476632.app434497.extra.TITLE";
    	final String extra8 = "com.mivorio.dev476632.app434497.extra.PLAYLIST_ID";
    	final String extra9 = "com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX";
        final String extra11 = "com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT";

    	Intent intent = new Intent(action, null, context, AudioService.class);
		intent.putExtra(extra, track);
		// Player type 2 is the same value this activity assigns to audioService.playerType
		// everywhere else.
		intent.putExtra(extra2, 2);
		if (playlist != null) {
			intent.putExtra(extra8, playlist.id);
		}
		String m = Podcast16234_PlaylistManager.getPrefix();
		intent.putExtra(extra9, m);

		// A null or empty title leaves the TITLE extra out of the intent altogether.
		if (playlistTitle != null) {
			if (!playlistTitle.isEmpty()) {
				intent.putExtra(extra3, playlistTitle);
			}
		}

		Intent loadIntent = Podcast16234_PlaylistManager.createLoadIntent(context, "Podcast16234_playlist.json");
		// The nested PendingIntent gets its own new request code, so it never returns an earlier
		// load PendingIntent that matched.
		intent.putExtra(extra11, PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
    }
    
	/**
	 * Builds the share text "listening to" around a description made from the item's title,
	 * artist, album, date and URI. For example, title "Ep", artist "Ann", album "Show", no date
	 * and URI "u" give "Ep (Ann, Show) u"; title only gives "Ep u"; with no title only the URI is
	 * used. A null item formats an empty description.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String description = "";
		
		if (item != null) {
			String name = item.title;
			
			if (name != null && name.length() > 0) {
				description = name;

				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean gotArtist = false;
				boolean gotAlbum = false;
				boolean gotYear = false;
				Date date;
				StringBuilder sb;
					
				if (artist != null && artist.length() > 0) {
					gotArtist = true;
				}
				if (album != null && album.length() > 0) {
					gotAlbum = true;
				}
				if (year != null && year.length() > 0) {
					gotYear = true;
				}
				// The parenthesised part appears only when at least one of artist, album or date
				// is present, so a bare title never gets an empty "()".
				if (gotArtist || gotAlbum || gotYear) {
					description += " (";
					
					if (gotArtist) {
						description += artist;
						if (gotAlbum) {
							description += ", " + album;
						}
						if (gotYear) {
							// The date string is parsed by DateParser and then formatted through
							// DateUtils with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, giving a
							// short date in the device's locale.
							date = DateParser.parse(year);
							sb = new StringBuilder();
							sb.append(description).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							description = sb.toString();
						}
					} else if (gotAlbum) {
						description += album;
						if (gotYear) {
							date = DateParser.parse(year);
							sb = new StringBuilder();
							sb.append(description).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							description = sb.toString();
						}
					} else if (gotYear) {
						// With no artist and no album, the date directly follows "(" with no
						// comma, as in "Ep (<date>) u".
						date = DateParser.parse(year);
						sb = new StringBuilder();
						sb.append(description).append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						description = sb.toString();
					}
					description += ")";
				}
				if (description.length() > 0) {
					description += " ";
				}
				// The URI is always appended after a space in the titled branch, since the
				// description already starts with the non-empty title.
				description += item.uri;
			} else {
				// An untitled item falls back to its URI alone; if that is empty too, the
				// description stays empty.
				String uri = item.uri;
				
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		// The description is always wrapped in the listening_to string, so the result carries that
		// string's own text even when the description is empty.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Here track is the sound kind (1 ringtone, 2 notification, 3 alarm) and mode is the list
	 * position. Both are stored first so the permission callbacks can finish the request later.
	 * Without WRITE_EXTERNAL_STORAGE it either shows a rationale or requests the permission
	 * directly; with the permission it sets the sound at once and clears the pending state.
	 */
	private void requestStorageThenSet(int track, int mode)
	{
		pendingTrack = track;
		pendingMode = mode;
		
		int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
	        // The rationale dialog's OK button requests the permission, while Cancel, any other
	        // button or dismissing the dialog clears both pending fields, so onActivityResult
	        // cannot pick them up later.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showPermissionRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingTrack = RecyclerView.NO_POSITION;
								pendingMode = RecyclerView.NO_POSITION;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
		   			            // The request code is the sound kind, 1 to 3, which
		   			            // onRequestPermissionsResult switches on to pick the sound type.
		   			            ActivityCompat.requestPermissions(Podcast16234.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingTrack);
								break;
							}
							default: {
								pendingTrack = RecyclerView.NO_POSITION;
								pendingMode = RecyclerView.NO_POSITION;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingTrack = RecyclerView.NO_POSITION;
						pendingMode = RecyclerView.NO_POSITION;
					}
				});
	        } else {
       			ActivityCompat.requestPermissions(Podcast16234.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, track);
	        }
			// Returning here keeps both pending fields set for onRequestPermissionsResult, which
			// clears them.
			return;
		}
		// Maps the sound kind to a ringtone type: 1 to 1, 2 to 2, 3 to 4. For example, an alarm
		// request for position 5 calls setTrackAsSound(5, 4); any other kind sets nothing and only
		// clears the pending fields.
		switch (track) {
			case 1: {
				setTrackAsSound(mode, 1);
				break;
			}
			case 2: {
				int type = 2;
				setTrackAsSound(mode, type);
				break;
			}
			case 3: {
				int type = 4;
				setTrackAsSound(mode, type);
				break;
			}
		}
		pendingTrack = RecyclerView.NO_POSITION;
		pendingMode = RecyclerView.NO_POSITION;
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge)
	{
		String action = "com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.action.LOAD";
		String extra = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
		String extra2 = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
		Intent intent = new Intent(action, null, this, Podcast16234_PlaylistManager.class);
		intent.putExtra(extra, "Podcast16234_playlist.json");
		intent.putExtra(extra2, maxAge);
		startService(intent);
	}

	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfo = null;
	}

	// New info text is shown from its top.
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	// The info dialog is built anew by the next showDialog.
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}

	/**
	 * Clears the fetch references at once, then posts the dialog work to the handler so it runs on
	 * the main thread whatever thread calls this. The posted work closes progress dialog 3, fills
	 * the info fields from the item and the listener stats, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		trackInfoTask = null;
		pendingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String metadata = "";
					
					// Stats that are null or the very ListenerStats.empty() instance (compared by
					// reference) give no stats block, and the title is the item's title alone.
					if (stats != null && stats != ListenerStats.empty()) {
						StringBuilder sb = new StringBuilder();
						String lineSep = System.getProperty("line.separator");
						
						// A non-empty song title is placed under the item title after a blank
						// line, for example "Show" plus two line separators plus "Song".
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status selects the online text, and zero selects offline.
						sb.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep);
						sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
						metadata = sb.toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadata;
					// Artist, album and year are cleared, so in dialog 2 only the title, stats and
					// description rows can be visible for this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Reconciles the cache service's records for each playlist item with the files on external
	 * storage and with what the audio service is doing. It returns true when any record changed,
	 * so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
			super();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			boolean requestUpdate = false;
			// Copied into a local, so the pass keeps using one service instance even if onStop
			// clears the field while the pass is running.
			final AudioCacheService cacheService = Podcast16234.this.cacheService;
			
			if (playlist != null && cacheService != null) {
				// Storage availability and download permission are read once per pass, not once
				// per item.
				boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
				boolean networkAvailable = StorageUtils.isDownloadAllowed();
				
				if (audioService != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem;

					// When the service plays a different playlist, the empty item is the
					// comparison target, so no row counts as the current one.
					if (sameList) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					
					int n = playlist.size();
					
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// pass between items.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem cloudItem = playlist.getItem(i);
						
						if (cloudItem != null) {
							String fromUri = cloudItem.uri;
							boolean sameItem = cloudItem.isSameAs(currentItem);
							
							if (cacheService.hasCacheItem(fromUri)) {
								CacheItem item = cacheService.getCacheItem(fromUri);
								
								// An item marked to keep on disk loses that mark when storage is
								// unmounted, its file name is missing, or the file no longer
								// exists.
								if (item.keepOnDisk) {
									boolean needUpdate = false;
									
									if (!externalStorageMounted || cacheService == null ||
											item.fileName == null || item.fileName.length() == 0) {
										needUpdate = true;
									} else {
										String filename = cacheService.getFilePath(item.fileName);
								        File file = new File(filename);
								        
								        if (!file.exists()) {
								        	needUpdate = true;
								        }
									}
									if (needUpdate) {
										cacheService.setKeepOnDisk(fromUri, false);
										requestUpdate = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean needUpdate = false;
									
									if (!externalStorageMounted || cacheService == null ||
											item.fileName == null || item.fileName.length() == 0) {
										needUpdate = true;
									} else {
										String filename = cacheService.getFilePath(item.fileName);
								        File file = new File(filename);
								        
								        if (!file.exists()) {
								        	needUpdate = true;
								        }
									}
									if (needUpdate) {
										cacheService.setState(fromUri, CacheItem.CacheState.NONE);
									} else {
										cacheService.setKeepOnDisk(fromUri, true);
									}
									requestUpdate = true;
								}

								// s is read from the record fetched at the top of this item,
								// before any setState call made above.
								CacheItem.CacheState s = item.state;
								
								// Queued items start downloading only when downloads are allowed
								// and the item is remote and not a live stream.
								if (networkAvailable && s == CacheItem.CacheState.QUEUED) {
									if (cloudItem.isRemote()) {
										if (!cloudItem.type.isLiveStream()) {
											cacheService.startDownload(cloudItem.uri, false);
										}
									}
								} else if (s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) {
									if (!sameList || !sameItem) {
										cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
										requestUpdate = true;
									}
								}
							}
							// The current item takes its state from the service, STREAMING or
							// PLAYING while it plays and PAUSED while it is paused, even when the
							// cache had no record for it.
							if (sameList && sameItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
									}
									requestUpdate = true;
								} else if (audioService.isPaused()) {
									cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									requestUpdate = true;
								}
							}
						}
					}
				} else {
					int n = playlist.size();
					
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem cloudItem = playlist.getItem(i);
						
						if (cloudItem != null) {
							String fromUri = cloudItem.uri;
							
							if (cacheService.hasCacheItem(fromUri)) {
								CacheItem item = cacheService.getCacheItem(fromUri);
								
								if (item.keepOnDisk) {
									boolean needUpdate = false;
									
									if (!externalStorageMounted || cacheService == null ||
											item.fileName == null || item.fileName.length() == 0) {
										needUpdate = true;
									} else {
										String filename = cacheService.getFilePath(item.fileName);
								        File file = new File(filename);
								        
								        if (!file.exists()) {
								        	needUpdate = true;
								        }
									}
									if (needUpdate) {
										cacheService.setKeepOnDisk(fromUri, false);
										requestUpdate = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean needUpdate = false;
									
									if (!externalStorageMounted || cacheService == null ||
											item.fileName == null || item.fileName.length() == 0) {
										needUpdate = true;
									} else {
										String filename = cacheService.getFilePath(item.fileName);
								        File file = new File(filename);
								        
								        if (!file.exists()) {
								        	needUpdate = true;
								        }
									}
									if (needUpdate) {
										cacheService.setState(fromUri, CacheItem.CacheState.NONE);
									} else {
										cacheService.setKeepOnDisk(fromUri, true);
									}
									requestUpdate = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return requestUpdate;
		}

		@Override
		protected void onCancelled() 
		{
			
		}
		
		/**
		 * Runs on the main thread; a cancelled task and a pass that changed nothing leave the list
		 * as it is.
		 */
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if (!isCancelled()) {
				if (result) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, then stores the mode's name under
	 * REPEAT_MODE in a private preferences file; commit writes synchronously. A non-empty notice
	 * is shown through the shared toast, and a null notice (from the options menu) shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notice)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", 0);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		
		if (notice != null) {
			if (notice.length() > 0) {
				if (notice != null) {
					if (notice.length() > 0) {
						if (toast == null) {
							toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
						}
						if (toast != null) {
							toast.setText(notice);
							toast.show();
						}
					}
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Always yields "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Falls back to OFF when there is no playlist yet.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	/**
	 * True only for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml
	 * "a", the URI "a" gives false and "b" gives true; while lastBadHtml is null, any non-null URI
	 * gives true.
	 */
	private boolean isNewHtml(String uri)
	{
		boolean result;

		if (uri != null && !uri.equals(lastBadHtml)) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it. The view is found lazily because
	 * playTrackAt and onStop drop the cached reference.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stores the sound kind and position, then explains the request. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from there; Cancel or dismissing the dialog clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int track, int mode)
	{
		pendingTrack = track;
		pendingMode = mode;

		String message = getString(R.string.write_settings_permission_request);
	
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingTrack = RecyclerView.NO_POSITION;
						pendingMode = RecyclerView.NO_POSITION;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
				        // The package: scheme with this app's package name selects this app's page
				        // in the write-settings screen.
				        i.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
				        startActivityForResult(i, 50);
						break;
					}
					default: {
						pendingTrack = RecyclerView.NO_POSITION;
						pendingMode = RecyclerView.NO_POSITION;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingTrack = RecyclerView.NO_POSITION;
				pendingMode = RecyclerView.NO_POSITION;
			}
		});
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track where possible
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. When the service's playlist is
		// neither this activity's playlist nor the same playlist as the new one, the service is
		// left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null) {
				Playlist.isDebugEnabled();

				if (!oldPlaylist.matches((Object) playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the old index when it still points at the service's current item;
					// otherwise it looks the current item up in the new playlist, first as an item
					// and then by URI, and applies the index only when it is valid there.
					int newTrackIndex = oldPlaylist.getCurrentIndex();

					if (newTrackIndex == -1 ||
							!AudioItem.areSame(oldPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem oldTrack = audioService.getCurrentItem();

						if (oldTrack != null) {
							newTrackIndex = newPlaylist.indexOf(oldTrack);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(oldTrack.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The new playlist takes over the service's playback state before it is installed,
				// so rows show the state the service is already in.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Marks the index current, takes the item from the adapter, and when both the item and the
	 * service exist, hands the playlist to the service and sends a play command for that index. If
	 * there is no item or no service, nothing is played.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);

			if (cacheService != null) {
				// A saved progress of 0 or more is passed as SEEK_TO, so playback resumes where
				// the cache last recorded it; a negative value sends no seek.
				int seekTo = cacheService.getProgress(item.uri);

				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Dropping the cached title view makes the next setStatusText look it up again.
			trackTitleView = null;

			if (!audioBound) {
				audioBindRequested = true;
				// Binds with the same play intent when no binding exists, so audioService gets set
				// when onServiceConnected arrives.
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Here track is a list position and type is 1 ringtone, 2 notification or 4 alarm. The checks
	 * run in order: storage mounted, playlist present, valid index, not a live stream, ringtone
	 * only on a phone; each failure shows a long toast (duration 1). When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int track, int type)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
						return;
					}
					// Only the ringtone type is refused on a device without phone hardware;
					// notification and alarm sounds still go ahead.
					if (!isPhoneDevice() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
	}

	/**
	 * Maps 1, 2 and 4 to sound names and throws IllegalArgumentException for any other value;
	 * every caller in this class passes one of those three.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * Registers a base playlist with this list's id, modes and episode activity, without tracks,
	 * as the loaded playlist, then asks the manager to expand it from the four resource arrays and
	 * save it to the JSON file afterwards. The refresh progress shows until PLAYLIST_EXPANDED or
	 * an expand error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16234_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast16234/podcast_playlist_13";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		// Repeat is set to OFF here, but PlaylistManagerReceiver replaces it with the previous
		// playlist's mode once the expanded playlist arrives.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16234_Episode";
		// The base playlist is set before the expand command is sent.
		Podcast16234_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16234_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16234_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16234_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16234_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16234_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist and cache,
	 * then restores the scroll position. If a playlist and a service both exist, it also starts a
	 * pending autoplay track or, when startPending is set, track 0.
	 */
	private void setupRecyclerAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast16234));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		
		restoreScrollPosition();

		if (playlist != null) {
			if (audioService != null) {
				// The autoplay index is used at most once: it is cleared whether or not the track
				// actually starts.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					
					// && binds tighter than ||, so playback starts when the service is stopped, or
					// paused on another playlist. Paused on this playlist, or playing anything,
					// leaves the service alone.
					if (audioService.isStopped() ||
							audioService.isPaused() && !samePlaylist) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (startPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					
					if (audioService.isStopped() ||
							audioService.isPaused() && !samePlaylist) {
						playTrackAt(0);
					}
				} else {
					// With no autoplay and no start pending, it returns early and leaves
					// startPending as it is.
					return;
				}
				startPending = false;
			}
		}
	}

	/**
	 * Prefers the playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Scrolls to the first row saved by savePlaybackState, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(0);
		
		if (prefs != null) {
			
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * state name and current index. It writes nothing when there is no layout manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					
					if (playlist != null) {
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
		
					edit.commit(); 
				}
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * From API 23 the system write-settings permission must be granted through Settings; on older
	 * versions this returns true without asking.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE makes the device a
	 * non-phone.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager tm;
		boolean result;
		
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}else {
			result = false;
		}
		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the wish
	 * in progressRunning so onCreateOptionsMenu can act on it.
	 */
	private void showRefreshAction()
	{
		boolean startProgress = true;
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		progressRunning = startProgress;
	}

	/**
	 * Collapses the refresh action view if there is one and clears the flag, so a later menu
	 * rebuild does not restart the progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * The playlist is handed to the manager before the SAVE command, which then writes it to the
	 * JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.action.SAVE", null, this, Podcast16234_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16234_playlist.json");
		Podcast16234_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored. The episode activity is opened with CLEAR_TOP and the track
	 * index, and the playlist is passed through the manager rather than the intent. The launch is
	 * handed to AdLoader.showInterstitial, wrapped in an ActivityLauncher.
	 */
	@Override
	public void onEpisodeClick(int position)
	{
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast16234_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast16234_PlaylistManager.setLoadedPlaylist(playlist);
		ActivityLauncher launcher = new ActivityLauncher(this, intent);
		AdLoader.showInterstitial(this, launcher);
	}

	/**
	 * The group id encodes the action and the item id carries the list position, which
	 * onContextItemSelected decodes. Remote items without a cached copy get download and stream
	 * entries; other items get play, pause, stop, rewind and delete. Without a cache service only
	 * share can appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				boolean isStream = false;

				if (item != null) {
					if (item.isRemote()) {
						if (!item.isLocalFile()) {
							if (!cacheService.isCacheAvailable(item.uri)) {
								isStream = true;
							}
						}
					}
				}
				if (isStream) {
					boolean canDownload = downloadEnabled;
						
					if (canDownload) {
						if (cacheService != null) {
							String key = item.uri;
							CacheItem.CacheState state = cacheService.getState(key);
							
							// A download is not offered while the item is queued, downloading,
							// already downloaded or playing.
							if (state == CacheItem.CacheState.QUEUED || 
									state == CacheItem.CacheState.DOWNLOADING ||
									state == CacheItem.CacheState.DOWNLOADED ||
									state == CacheItem.CacheState.PLAYING) {
								canDownload = false;
							}
						}
					}
					if (canDownload) {
						String key = item.uri;
						
						if (cacheService != null) {
							// Download-and-play is hidden while the item is streaming, but plain
							// download is still offered.
							if (cacheService.getState(key) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
					String key = item.uri;
					boolean isDownloading = false;
					
					if (cacheService != null) {
						CacheItem.CacheState state = cacheService.getState(key);
						
						if (state == CacheItem.CacheState.DOWNLOADING) {
							isDownloading = true;
						}
					}
					if (isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					
					if (cacheService != null) {
						key = item.uri;
						CacheItem.CacheState state = cacheService.getState(key);
						
						// Stream is offered only when the item is not streaming, downloading,
						// downloaded or playing.
						if (state == CacheItem.CacheState.STREAMING || 
								state == CacheItem.CacheState.DOWNLOADING ||
								state == CacheItem.CacheState.DOWNLOADED ||
								state == CacheItem.CacheState.PLAYING) {
							canStream = false;
						} else {
							canStream = true;
						}
					}
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// gotTrack ends true only when the service holds this playlist and the row is
					// its current index.
					boolean gotTrack = false;
					
					if (audioService != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							gotTrack = true;
						}
					}
					if (gotTrack) {
						if (playlist.isCurrentIndex(position)) {
							gotTrack = true;
						} else {
							gotTrack = false;
						}
					}
					
		        	if (gotTrack) {
		        		if (audioService.isPlaying()) {
		        			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		        		} 
		        	}
		        	// For the current track, stop is offered while it is playing or paused, with
		        	// rewind when the service position is past 0; for any other row, rewind
		        	// appears when the cache has saved progress past 0.
		        	if (gotTrack && (audioService.isPlaying() || audioService.isPaused())) {
	        			menu.add(17, position, 0, R.string.audio_context_menu_stop);
        				if (audioService != null) {
        					if (audioService.getPosition() > 0) {
        						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        					}
        				}
			        } else if (cacheService.getProgress(item.uri) > 0) {
		        		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		        	}
				} else {
					
					boolean gotTrack = false;
					
					if (audioService != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							gotTrack = true;
						}
					}
					if (gotTrack) {
						if (playlist.isCurrentIndex(position)) {
							gotTrack = true;
						} else {
							gotTrack = false;
						}
					}

					// This branch reads the playlist's stored playback state instead of asking the
					// service.
					AudioService.PlaybackState state = playlist.state;
					
					// Play is hidden only when this row is the current track and the state is
					// Playing.
					if (!(gotTrack && state == AudioService.PlaybackState.Playing)) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (gotTrack) {
						if (state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Preparing) {
		        			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		        		} 
		        		if (state != AudioService.PlaybackState.Stopped) {
		        			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		        		}
		        		if (audioService != null) {
		        			if (audioService.getPosition() > 0) {
		        				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		        			}
		        		}
			        } else {
			        	if (cacheService.getProgress(item.uri) > 0) {
			        		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			        	}
			        }
					// Delete is offered only when a cached copy of the item exists.
					if (item != null && cacheService.isCacheAvailable(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added to every valid row, streamed or not.
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16234_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
	 * return the permission is checked again; if it was granted and a request is still pending,
	 * the flow moves on to the storage permission step, and otherwise the pending request is
	 * dropped.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 50: {
				boolean canWriteSettings = canWriteSettings();
				
				if (canWriteSettings) {
					// Both fields must still be set; cancelling the rationale dialog clears them
					// before the settings screen is ever opened.
					if (pendingTrack != RecyclerView.NO_POSITION && pendingMode != RecyclerView.NO_POSITION) {
						requestStorageThenSet(pendingTrack, pendingMode);
					}
				} else {
					pendingTrack = RecyclerView.NO_POSITION;
					pendingMode = RecyclerView.NO_POSITION;
				}
				break;
			}
			default: break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the on-screen transport buttons. Play hands this playlist to the service and plays
	 * its current index; pause and stop send the matching commands. Previous and next go through
	 * the service only when it holds this playlist; otherwise they just move the playlist's
	 * pointer and redraw the rows, without sound.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					// Without a playlist, track 0 is requested.
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					startService(intent);
					
					String category = getAnalyticsEventName();
					String activity = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode. Only the
				// playlist is changed, not the service, and the notice is shown through the reused
				// toast.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
					String notice = getString(R.string.audio_shuffle_is_on);
					toast.setText(notice);
					if (playlist != null) {
						playlist.shuffleMode = shuffle;
					}
				} else {
					Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					String notice = getString(R.string.audio_shuffle_is_off);
					toast.setText(notice);
					if (playlist != null) {
						playlist.shuffleMode = shuffle;
					}
				}
				toast.show();
			} else if (id == R.id.indicator_repeat) { 
		        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
		        // playlist or mode counts as OFF, and the new mode is saved and announced through
		        // setRepeatMode.
		        Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
					case OFF: {
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					}
					default: break;
				}
			}
		}
	}

	/**
	 * The item id is a list position and the group id is the action set up in
	 * onCreateItemContextMenu. Group 6 opens track info, 1 to 3 set a sound, 4 shares, and 11 to
	 * 19 control download and playback. Unknown groups and an item id of -1 go to the superclass;
	 * everything else returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		
		if (itemId != -1) {
			int groupId = item.getGroupId();
			
			if (groupId != 6) {
				switch (groupId) {
					case 1: {
						// Each sound kind goes straight to the storage step when write-settings
						// access is already granted, and through the settings screen otherwise.
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								requestStorageThenSet(1, itemId);
							} else {
								requestWriteSettingsPermission(1, itemId);
							}
						}
						break;
					}
					case 2: {
						if (notificationEnabled) {
							if (canWriteSettings()) {
								requestStorageThenSet(2, itemId);
							} else {
								requestWriteSettingsPermission(2, itemId);
							}
						}
						break;
					}
					case 3: {
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestStorageThenSet(3, itemId);
							} else {
								requestWriteSettingsPermission(3, itemId);
							}
						}
						break;
					}
					case 4: {
						if (shareEnabled) {
							AudioItem audioItem;
							Intent intent = null;
							
							// A share needs an item from the playlist; a missing playlist or item
							// shows a toast and starts no activity.
							if (playlist != null) {
								audioItem = playlist.getItem(itemId);
								
								if (audioItem != null) {
									String description = buildTrackDescription(audioItem);
									
									if (description.length() == 0) {
										description = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, description);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, 1).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					}
					default: {
						Intent intent;
						
						switch (groupId) {
							case 11: {
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									
									if (audioItem != null) {
										if (audioItem.isRemote()) {
											if (!audioItem.type.isLiveStream()) {
												Intent autoPlayIntent;
												// A new request code keeps an earlier
												// download-and-play PendingIntent from being reused
												// with its old track index.
												int requestCode = RequestCodes.next();
												PendingIntent pendingIntent = createPlayPendingIntent(this, 
														playlist, itemId, audioItem.title, requestCode);
												
												if (pendingIntent != null) {
													if (cacheService != null) {
														// With a bound cache service the download starts
														// directly; otherwise a DOWNLOAD intent carries the
														// URI, AUTOPLAY true and the play PendingIntent to
														// start the cache service.
														cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
													} else {
														autoPlayIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
														autoPlayIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
														autoPlayIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
														autoPlayIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
														startService(autoPlayIntent);
													}
													String category = getAnalyticsEventName();
													String activity = getActivityTitleForAnalytics();
												} else {
													Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
												}
											}
										}
									}
								}
								break;
							}
							case 12: {
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									
									if (audioItem != null) {
										if (audioItem.isRemote()) {
											if (!audioItem.type.isLiveStream()) {
												if (cacheService != null) {
													cacheService.startDownload(audioItem.uri, false);
												} else {
													// Without a bound cache service the download goes
													// out as an intent, with AUTOPLAY false.
													intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
													intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
													intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
													startService(intent);
												}
											}
										}
									}
								}
								break;
							}
							case 13: {
								if (playlist != null && cacheService != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									
									if (audioItem != null) {
										String fromUri = audioItem.uri;
										cacheService.cancelDownload(fromUri);
									}
								}
								break;
							}
							case 14: {
								playTrackAt(itemId);
								String category = getAnalyticsEventName();
								String activity = getActivityTitleForAnalytics();
								break;
							}
							case 15: {
								playTrackAt(itemId);
								String category = getAnalyticsEventName();
								String activity = getActivityTitleForAnalytics();
								break;
							}
							case 16: {
								// Pause and stop act only when the row is the current track of the
								// playlist the service holds; for any other row they do nothing.
								boolean playingThis = false;
								
								if (audioService != null) {
									if (playlist != null) {
										if (playlist.isSamePlaylist(audioService.getPlaylist())) {
											if (playlist.isCurrentIndex(itemId)) {
												playingThis = true;
											}
										}
									}
								}
								if (playingThis) {
									audioService.playerType = 2;
									audioService.setUseCache(true);
									intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
								break;
							}
							case 17: {
								boolean playingThis = false;
								
								if (audioService != null) {
									if (playlist != null) {
										if (playlist.isSamePlaylist(audioService.getPlaylist())) {
											if (playlist.isCurrentIndex(itemId)) {
												playingThis = true;
											}
										}
									}
								}
								if (playingThis) {
									audioService.playerType = 2;
									audioService.setUseCache(true);
									intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
								break;
							}
							case 18: {
								// Rewinding the current track seeks the service to 0 and clears
								// the saved progress; for any other row only the saved progress is
								// cleared, which needs the cache service. The rows are redrawn
								// only when something changed.
								if (audioService != null && playlist != null) {
									boolean changed = false;
									boolean playingThis = false;
									
									if (audioService != null) {
										if (playlist != null) {
											if (playlist.isSamePlaylist(audioService.getPlaylist())) {
												if (playlist.isCurrentIndex(itemId)) {
													playingThis = true;
												}
											}
										}
									}
									if (playingThis) {
										audioService.playerType = 2;
										audioService.setUseCache(true);
										audioService.seekTo(0);
										
										if (cacheService != null) {
											String fromUri = playlist.getUri(itemId);
											cacheService.setProgress(fromUri, 0);
										}
										changed = true;
									} else {
										if (cacheService != null) {
											String fromUri = playlist.getUri(itemId);
											cacheService.setProgress(fromUri, 0);
											changed = true;
										}
									}
									if (changed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();

										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								break;
							}
							case 19: {
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemId);
									
									if (audioItem != null) {
										if (cacheService != null) {
											cacheService.deleteCachedFile(audioItem.uri);
										} else {
											intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
											startService(intent);
										}
									}
								}
								break;
							}
							default: return super.onContextItemSelected(item);
						}
					}
				}
			} else {
				// Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts
				// the matching info fetch for it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null) {
						pendingTrackInfo = audioItem;
						showDialog(3);
					}
				}
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		// Sets up the list, restores the track info and status state, and reads autoplay on a
		// fresh start. If the manager is idle, an expandable playlist is loaded from its saved
		// file and a plain one is built from resource arrays; if the manager is busy, only the
		// refresh state is set up.
		super.onCreate(icicle);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast16234_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = AppUtils.getActivityIndex(this, getClass().getName());
		}
		
		boolean showTrackInfo = false;
		
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			// The bundle keys here must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingTrackInfo = icicle.<AudioItem>getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was cut off by recreation; it makes the load
			// below use a max age of 0.
			if (pendingTrackInfo != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressRunning = icicle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		// Extras are read only on a fresh start, so recreation after a rotation does not start the
		// autoplay track again.
		if (intent != null && icicle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// startPending is cleared here; no code in this class sets it to true.
		startPending = false;
		
		// While the manager is loading or expanding, no new load is started; its broadcast will
		// deliver the playlist instead.
		if (!Podcast16234_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast16234_track_types,
					R.array.Podcast16234_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000); a track info dialog that was
				// showing or pending lowers it to 0.
				long addrMaxAge = 86400000;
	
				if (showingTrackInfo || showTrackInfo) {
					addrMaxAge = 0;
				}
				loadPlaylist(addrMaxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast16234/podcast_playlist_13";
				int filenames = R.array.Podcast16234_track_files;
				int titles = R.array.Podcast16234_track_titles;
				int descriptions = R.array.Podcast16234_track_descriptions;
				int types = R.array.Podcast16234_track_types;
				builder = builder.addTracks(this, filenames, titles, descriptions, types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				builder.shuffleMode = shuffle;
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16234_Episode";
				playlist = builder.build();
				setupRecyclerAdapter();
			}
		} else {
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast16234_track_types,
						R.array.Podcast16234_track_files);
				// Only on a fresh start is expandability worked out here; after recreation the
				// restored flags are kept.
				refreshNeeded = playlistExpandable;
			}

			if (Podcast16234_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys adjust media volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        
        AdLoader.loadBanner(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// getDefaultDisplay can return null, in which case displayRotation keeps -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id) {
			// Dialog 2 is built around a freshly inflated info view; both its OK button and cancel
			// clear showingTrackInfo so the dialog is not reshown after recreation.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder = builder.setCancelable(true);
				builder = builder.setView(trackInfoView);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				builder = builder.setPositiveButton(android.R.string.ok, okListener);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder = builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			}
			case 3: {
				// Dialog 3 is an indeterminate progress dialog shown while info is being fetched.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the dialog; if no fetch
						// is running, the dialog just closes and pendingTrackInfo keeps its value.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(3);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Inflates the list menu, pins share to the toolbar or removes it, and keeps the refresh item
	 * only when refreshNeeded. A progress requested before the menu existed is started here once
	 * the refresh item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareOptionShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressRunning) {
		        showRefreshAction();
		    }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        
        AdLoader.loadBanner(this, adLayout);
	}
	
	@Override
	public void onDestroy() 
	{
		// Passing true interrupts the fetch if it is running; the references are cleared so no
		// late result updates this activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Items that leave result false fall through to the superclass. The shuffle items change the
	 * playlist and still return false, so the superclass handles them as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				boolean gotTrack = false;
				
				if (playlist != null && audioService != null) {
					gotTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();

					// The episode screen opens only when the service holds this playlist and it
					// has a current index; otherwise a toast says there is no current track.
					if (gotTrack && currentTrack != RecyclerView.NO_POSITION) {
						Intent intent = new Intent(this, Podcast16234_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast16234_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
					} else {
						gotTrack = false;
					}
				}
				if (!gotTrack) {
					Toast.makeText(this, R.string.no_current_track, 1).show();
				}
				result = true;
				break;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position and state are saved before the expand so the list can return
				// to the same row.
				savePlaybackState();
				expandPlaylist();
				
				String category = getAnalyticsEventName();
				String activity = getActivityTitleForAnalytics();
				
				result = true;
				break;
			}
			case R.id.repeat_mode_all: {
				result = false;
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				result = false;
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				result = false;
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}
			case R.id.share: {
				AudioItem audioItem;
				String shareText = "";
				Intent intent = null;
				
				// While the service is active the share text is built from its now-playing text
				// and the current URI: now playing "Ep" with URI "u" gives listening_to("Ep") + "
				// u". Text equal to the no_track string is skipped, leaving only the URI.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					
					if (trackTitle != null) {
						if (trackTitle.length() > 0) {
							if (!trackTitle.equals(getString(R.string.no_track))) {
								shareText = getString(R.string.listening_to, trackTitle);
							}
						}
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
					audioItem = playlist.getCurrentItem();
					shareText = buildTrackDescription(audioItem);
				}
				// With nothing to describe, the share text names the app through listening_to.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffle;
				}
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffle;
				}
				result = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		// The scroll position, state and current track are written on every pause so
		// restoreScrollPosition can use them.
		super.onPause();
		
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For dialog 3, the fetch is chosen by item type: a live stream uses RemoteTrackInfoTask
	 * unless its URI is the last bad one, an asset uses AssetInfoLoader on a file descriptor, and
	 * anything else uses StreamMetadataTask. For dialog 2, the stored info fields are copied into
	 * the view, and empty ones hide their rows.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 3: {
				final AudioItem audioItem = pendingTrackInfo;
		
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingTrackInfo = audioItem;
							RemoteTrackInfoTask.FetchListener listener = new RemoteTrackInfoTask.FetchListener() {
								@Override
								public void onFetched(ListenerStats stats) {
									showTrackInfo(audioItem, stats);
								}

								@Override
								public void onError(String uri, int code) {
									// onFetched follows with empty stats.
								}
							};
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] {audioItem.uri});
						} else {
							// A stream that failed earlier gets empty stats at once, so the info
							// dialog opens without a network fetch.
							showTrackInfo(audioItem, ListenerStats.empty());
						}
					} else {
						pendingTrackInfo = audioItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								// This listener does not read the TrackInfo it receives;
								// showTrackInfo shows the item's own title and description with no
								// stats.
								showTrackInfo(audioItem, ListenerStats.empty());
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoLoader loader = new AssetInfoLoader(listener);
							trackInfoTask = loader;
							try {
								String filename = audioItem.uri;
								String path = playlist != null ? playlist.folder : null;
			
								// A non-empty playlist folder is prefixed: folder "audio" with URI
								// "ep1.mp3" opens "audio/ep1.mp3"; a null or empty folder uses the
								// URI as it is.
								if (path != null && !"".equals(path)) {
									StringBuilder sb = new StringBuilder();
									sb.append(path).append("/").append(filename);
									filename = sb.toString();
								}
								AssetManager am = getAssets(); 
								AssetFileDescriptor fd = am.openFd(filename);
								AssetFileDescriptor[] fds = new AssetFileDescriptor[] {fd};
								loader.execute(fds);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											
											String line1;
											String line2;
											Toast toast;
											
											line1 = getString(R.string.track_has_no_info);
											line2 = getString(R.string.cannot_get_info_for_track, audioItem.title);
											line1 += "\n" + line2;
											toast = Toast.makeText(Podcast16234.this, line1, 1);
											toast.show();
										}
									});
								}
							}
						} else {
							StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] {audioItem.uri});
						}
					}
				} else {
					// With no pending item, removing the dialog is posted so it runs after this
					// prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
			case 2: {
				// The fields are filled only while showingTrackInfo is set and the view exists; a
				// title that is empty falls back to the no-title string.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
					    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					    
					    if (tv != null) {
					    	String s;
					    	
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								s = trackInfoTitle;
							} else {
								s = getString(R.string.track_has_no_title);
							}
							tv.setText(s);
					    }
					    View lineView = trackInfoView.findViewById(R.id.artist_heading);
					    View bottomView = trackInfoView.findViewById(R.id.artist_line);
					    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					    
					    // Each optional row (artist, album, year, stats, description) shows its
					    // heading, divider and text together, or sets all three to GONE so the row
					    // takes no space.
					    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					    lineView = trackInfoView.findViewById(R.id.album_heading);
					    bottomView = trackInfoView.findViewById(R.id.album_line);
					    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					    
					    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.VISIBLE); 
							}
							if (tv != null) {
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.GONE); 
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					    lineView = trackInfoView.findViewById(R.id.year_heading);
					    bottomView = trackInfoView.findViewById(R.id.year_line);
					    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					    
					    if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.VISIBLE); 
							}
							if (tv != null) {
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.GONE); 
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					    lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
					    bottomView = trackInfoView.findViewById(R.id.shoutcast_line);
					    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					    
					    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.VISIBLE); 
							}
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.GONE); 
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					    lineView = trackInfoView.findViewById(R.id.description_heading);
					    bottomView = trackInfoView.findViewById(R.id.description_line);
					    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					    
					    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.VISIBLE); 
							}
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);
								ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									final ScrollView sv = scrollView;
									// The scroll is posted so it runs after the new description
									// text has been handled by the view.
									scrollView.post(new Runnable() {
										public void run() {
											sv.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (bottomView != null) {
								bottomView.setVisibility(View.GONE); 
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item is visible only when the service holds this playlist and
		// the playlist has a current index; supportInvalidateOptionsMenu calls after binding and
		// loading rebuild this state.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		if (gotoCurrentTrackItem != null) {
			boolean gotTrack = true;
			
			if (playlist == null || audioService == null) {
				gotTrack = false;
			} else {
				gotTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				
				if (!gotTrack || currentTrack == RecyclerView.NO_POSITION) {
					gotTrack = false;
				} else {
					gotTrack = true;
				}
			}
			gotoCurrentTrackItem.setVisible(gotTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the sound kinds used as request codes by requestStorageThenSet, mapped
		// to types 1, 2 and 4 with pendingMode as the position. Denial does nothing, other codes
		// go to the superclass, and the pending fields are cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingMode, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingMode, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingMode, 4);
				}
				break;
			}
			default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
		}
		pendingTrack = RecyclerView.NO_POSITION;
		pendingMode = RecyclerView.NO_POSITION;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On returning to an expandable list, the manager's saved status decides the next step:
		// EXPANDED expands again, SAVED reloads with a one-day max age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast16234_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch is running, so onCreate can tell an
		// interrupted fetch apart from none.
		if (pendingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the key is not written and onCreate falls back to 0.
		if (showingTrackInfo) {
		    if (trackInfoView != null) {
			    View view = trackInfoView.findViewById(R.id.scrollview);
			    
			    if (view != null) {
		    		trackInfoScrollY = view.getScrollY(); 
		    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			    }
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Binds the audio service unless a binding exists or is pending, starts and binds the
		// cache service once, and registers each of the four receivers only when its field is
		// null; onStop nulls them again, so every start/stop pair registers each receiver once.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioBound && !audioBindRequested) {
			final String startAction = "com.mivorio.dev476632.app434497.audio.action.START";
			final String playerTypeExtra = "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE";
			audioBindRequested = true;
			Intent intent = new Intent(startAction, null, this, AudioService.class);
			intent.putExtra(playerTypeExtra, 2);
			// The START action carries player type 2, the same type used for every command this
			// activity sends.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while bound.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			// When the cache service is already bound, it is pointed at the shared cache file
			// again and asked to preload this list's own cache file.
			if (cacheService != null) {
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast16234_cache.dat");
			}
		}
		if (cacheServiceReceiver == null) {
			final String downloaded = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED";
			final String statusChange = "com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE";
			final String inCache = "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE";
			final String deleted = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED";
			final String loaded = "com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED";
			final String cancelled = "com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED";
			final String error = "com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR";
			// Cache broadcasts come through the local broadcast manager, so only this app's
			// components can deliver them.
			IntentFilter filter = new IntentFilter(downloaded);
			filter.addAction(statusChange);
			filter.addAction(inCache);
			filter.addAction(deleted);
			filter.addAction(loaded);
			filter.addAction(cancelled);
			filter.addAction(error);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			final String changed = "com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED";
			final String nowPlaying = "com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED";
			final String position = "com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED";
			final String error = "com.mivorio.dev476632.app434497.broadcast.ERROR";
			final String trackChanged = "com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED";
			IntentFilter filter = new IntentFilter(changed);
			filter.addAction(nowPlaying);
			filter.addAction(position);
			filter.addAction(trackChanged);
			filter.addAction(error);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final String ringtoneSet = "com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET";
			final String ringtoneError = "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR";
			IntentFilter filter = new IntentFilter(ringtoneSet);
			filter.addAction(ringtoneError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final String playlistLoaded = "com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.PLAYLIST_LOADED";
			final String playlistNotLoaded = "com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			final String playlistSaved = "com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.PLAYLIST_SAVED";
			final String playlistExpanded = "com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			final String error = "com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.ERROR";
			IntentFilter filter = new IntentFilter(playlistLoaded);
			filter.addAction(playlistNotLoaded);
			filter.addAction(playlistSaved);
			filter.addAction(playlistExpanded);
			filter.addAction(error);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop()
	{
		// Saves an expandable playlist unless the manager is busy, cancels the sync task, unbinds
		// both services, detaches the cache from the adapter, unregisters all four receivers,
		// drops cached views and stops the refresh progress.
		super.onStop();
		
		if (playlistExpandable) {
			if (!Podcast16234_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		if (adapter != null) {
			// The adapter drops its cache reference before the cache service is unbound and the
			// field is cleared.
			adapter.setCache((CacheSnapshot) null);
		}
		// The cache is saved before unbinding, while cacheService may still refer to the bound
		// service.
		AudioCacheService.requestSaveCache(this, cacheService);
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchText)
	{
		// A swatch color of -1 is ignored, keeping the previous toolbar color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor; 
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connect, a service that already holds a non-empty copy of this same playlist is adopted,
	 * so the list shows the service's current index and state; a service with no or an empty
	 * playlist is given this one. A different non-empty playlist is left in place. A cache sync
	 * and any pending autoplay then run.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
            	Playlist newPlaylist = audioService.getPlaylist();

            	if (newPlaylist != null && newPlaylist.size() != 0) {
	            	if (playlist.isSamePlaylist(newPlaylist)) {
	            		playlist = newPlaylist;
	                    audioService.playerType = 2;
	                    audioService.setUseCache(true);
	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                    
	                    if (adapter != null) {
	                    	adapter.setPlaylist(newPlaylist);
	                    }
	            	}
            	} else {
            		audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
        			audioService.setUseCache(true);
            	}
                cacheSyncTask = new CacheSyncTask();
                
                if (cacheSyncTask != null) {
                	cacheSyncTask.execute();
                }
                
                // The autoplay index runs here when the service connects after the playlist is
                // ready, and is cleared so setupRecyclerAdapter does not play it again.
                if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPending = false;
                } else if (startPending) {
					playTrackAt(0);
					startPending = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show or hide the go-to-current-track
            // item.
            supportInvalidateOptionsMenu();
        }

		@Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is pointed at the shared cache file and told to
            // preload this list's own file; a LOADED broadcast for either file later starts a new
            // sync.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16234_cache.dat");

            // The service reads from the cache only when it is playing this activity's playlist.
            if (audioService != null && playlist != null &&
            		playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
        	
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCache(cacheService);
        	}
        	cacheSyncTask = new CacheSyncTask();
        	
        	if (cacheSyncTask != null) {
				cacheSyncTask.execute();
        	}
        }

		@Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter stops using the cache as soon as the service disconnects; cacheService
            // itself stays set until onStop.
            cacheServiceBound = false;
            currentListing = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCache((CacheSnapshot) null);
        	}
        }
    };

	/**
	 * STATUS_CHANGE redraws the list, DELETED shows a toast when the URI belongs to this playlist,
	 * LOADED of either cache file starts a new sync and redraws, and ERROR shows the message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI"); 
		    	if (fromUri != null && fromUri.length() > 0) {
		    		if (playlist != null) {
		    			playlist.indexOfUri(fromUri);
		    		}
		    	}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI"); 
		    	if (fromUri != null && fromUri.length() > 0) {
		    		if (playlist != null) {
		    			playlist.indexOfUri(fromUri);
		    		}
		    	}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI"); 
		    	if (fromUri != null && fromUri.length() > 0) {
		    		if (playlist != null) {
		    			int n = playlist.indexOfUri(fromUri);
		    			if (n != -1) {
		    				int modeId = R.string.downloaded_file_deleted;
			    			Toast.makeText(Podcast16234.this, modeId, 1).show();
		    			}
		    		}
		    	}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
		    	String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME"); 
		    	if (filename != null) {
		    		// Only the two cache files this activity uses start a new sync; loads of other
		    		// files are ignored.
		    		if (filename.equals("audio_cache.dat") || filename.equals("Podcast16234_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						
			        	if (cacheSyncTask != null) {
							cacheSyncTask.execute();
			        	}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
		    		}
		    	}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
		    	String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE"); 
		    	if (message != null && message.length() > 0) {
					Toast.makeText(Podcast16234.this, message, 1).show();
		    	}
			}
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED moves the seek bar and time text, and ERROR puts the message in the
	 * title view through setStatusText, so it survives recreation.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistPlaying = isPlaylistPlaying();
			
			if (!playlistPlaying) {
				return;
			}
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
		    	String playerState = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE"); 
		    	int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0); 
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
			    	int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0); 
			    	seekBar.setProgress(seekPosition);
			    	
			    	if (timeView == null) {
			    		timeView = (TextView) findViewById(R.id.time_current);
			    	}
			    	if (timeView != null) {
						timeView.setText(TimeFormatter.formatTime(seekPosition));
			    	}
		    	}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
		    	String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE"); 
		    	if (message != null) {
					setStatusText(message);
		    	}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
		    if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    } else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
		    }
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's playlist, keep the old repeat and shuffle
	 * modes, sync it with the service and refresh the adapter. LOADED also saves it back, and
	 * EXPANDED also stops the refresh progress. NOT_LOADED falls back to expanding from resources,
	 * and an ERROR_EXPANDING status stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistPlaying = false;
				
				// Measured before the playlist is replaced: the service counts as playing this
				// list when it has no playlist or holds the old one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistPlaying = true;
				}
				// Loaded playlists get the repeat mode from getRepeatMode, the replaced playlist's.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Podcast16234_PlaylistManager.getLoadedPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylistWithService(playlist);
		        	setupRecyclerAdapter();
					// A freshly loaded playlist is saved straight back through the manager.
					savePlaylist();
					
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying = false;
				
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistPlaying = true;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Podcast16234_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylistWithService(playlist);
		        	setupRecyclerAdapter();
					
					// An expanded playlist is not saved here, because the expand request already
					// asked the manager to save it afterwards.
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.Podcast16234.PlaylistManager.broadcast.ERROR".equals(action)) {
			    String playlistState = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
		    	
			    if (playlistState != null) {
			    	// valueOf throws IllegalArgumentException for a status name the enum lacks.
			    	PlaylistStatus status = PlaylistStatus.valueOf(playlistState);
			    	
			    	switch (status) {
			    		case ERROR_EXPANDING : {
							hideRefreshAction();
							break;
			    		}
			    		default: break;
			    	}
			    }
			}
        }
    }

/**
 * Forwards a fetched listener count to showTrackInfo for its item. On errors -3 and -1 it records
 * the failing value as lastBadHtml, so isNewHtml treats that URI as already failed.
 */
static final class TrackFetchListener implements RemoteTrackInfoTask.FetchListener {
    final AudioItem item;
    final Podcast16234 podcast;

    TrackFetchListener(Podcast16234 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int errorId) {
        if ((errorId == -3) || (errorId == -1)) {
            podcast.lastBadHtml = html;
        }
    }
}

/**
 * Closes progress dialog 3, clears the fetch state, fills title, artist, album, year and
 * description from the item and the TrackInfo (empty strings when it is null), resets the scroll,
 * and rebuilds and shows dialog 2.
 */
static final class TrackInfoResultListener implements TrackInfoListener {
    final AudioItem item;
    final Podcast16234 podcast;

    TrackInfoResultListener(Podcast16234 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
}
