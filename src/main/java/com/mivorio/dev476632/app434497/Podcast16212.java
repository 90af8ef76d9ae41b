/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound audio
 * service, while a bound cache service tracks downloads and playback progress for each episode.
 * onCreate either asks the playlist manager service to load a saved playlist file or builds the
 * playlist straight from resource arrays. The manager answers with local broadcasts that replace
 * the shared playlist field, hand it to the audio service and refresh the adapter. onStart binds
 * both services and registers four local receivers, and onStop saves, cancels the cache sync task,
 * unbinds and unregisters, so service references are only usable between those two calls. Button
 * clicks, the options menu and per-row context menus become intents or calls to the audio or cache
 * service, and the track-info and ringtone actions run through dialogs and permission requests.
 */
package com.mivorio.dev476632.app434497;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Podcast16212 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it. It stays
	 * apart from the storage permission request codes 1 to 3, which are ringtone types.
	 */
	static final int REQUEST_WRITE_SETTINGS = 50;

	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the progress once it finds the item. Kept across recreation in the instance
	 * state bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * when the activity is created.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private int toolbarSwatchColor;
	private String statusText;

	/**
	 * Shared by all instances; gates the two download entries in the row context menu.
	 */
	private static boolean downloadEnabled = true;

	// Playlist
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Consumed once,
	 * by refreshList or by the audio service connection, whichever has both playlist and service
	 * first, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set and autoPlayTrack is -1, playback starts at track 0 once the playlist and service
	 * are both ready; onCreate clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding by the
	 * manager service; it selects loading over direct building in onCreate and turns on saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	// Audio service
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound is set only by onServiceConnected; serviceBinding keeps onStart from calling
	 * bindService again while a bind is still in progress. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * cacheServiceStarted guards against starting and binding the cache service twice before
	 * onServiceConnected sets cacheServiceBound; onStop clears both together.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private CacheSnapshot audioCacheListener;
	/**
	 * Index of the item waiting to become a ringtone while permission dialogs or the settings
	 * screen are up; -1 means none.
	 */
	private int pendingItemIndex = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Ringtone type 1, 2 or 3 waiting for a permission result, or -1; it is also used as the
	 * storage permission request code.
	 */
	private int pendingRingtoneType = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;

	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * True while the track info dialog (id 2) is meant to be visible; saved so the dialog content
	 * survives recreation, and cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; saved in onSaveInstanceState and
	 * reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for progress dialog 3; saved as a parcelable so a fetch in
	 * progress counts as ongoing after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with a live stream's uri by isNewBadHtml to choose between fetching stats and
	 * showing info without them; saved in the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * One helper shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * -1 is passed to AppUtils.getAppName when building the fallback share text.
	 */
	int defaultTitleResId = -1;
	/**
	 * Flipped by statusBlinker on each run to alternate the time label's visibility.
	 */
	private boolean blinkVisible = false;

	/**
	 * Keys for the instance state bundle; onSaveInstanceState writes them and onCreate reads them
	 * back, so renaming one loses that value across recreation.
	 */
	private static final String BUNDLE_SHOWING_TRACK_INFO_POPUP = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Bound to the thread that constructs the activity, the main thread, so posted runnables run
	 * on the UI thread; used to dismiss or show dialogs after the current callback returns.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Key in the activity's private preferences for the first fully visible list row, written by
	 * savePlaybackState and read by restoreScrollPosition.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";

	/**
	 * Stays -1 when the window manager has no default display.
	 */
	private int displayRotation = -1;

	/**
	 * Callers pass a fresh request code from RequestCodes.next; Android matches PendingIntents
	 * without comparing extras, so distinct codes keep play intents for different tracks from
	 * reusing one another's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode,
				buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the manager's
	 * action prefix and, when given, the playlist id and title. It also carries a PendingIntent
	 * that starts the playlist manager's load of Podcast16212_playlist.json, so whoever fires this
	 * intent hands the service a way to reload the playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast16212_PlaylistManager.getActionPrefix());
		// A null or empty title leaves the TITLE extra absent rather than empty.
		if (title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);

		Intent startIntent = Podcast16212_PlaylistManager.createLoadIntent(context, "Podcast16212_playlist.json");
		PendingIntent pendingStart = PendingIntent.getService(context, RequestCodes.next(), startIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", pendingStart);

		return intent;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. The playlist goes to
	 * the episode screen through the manager's static current playlist, so it is set before the
	 * launch, and the launch is run through AdLoader.showInterstitial wrapped in an
	 * ActivityLauncher.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast16212_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast16212_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds "title (artist, album, date) uri" using only the parts that are present, then wraps
	 * it in the listening_to string. Example: title "Ep 1", no artist, album "Show" and a date
	 * give "Ep 1 (Show, <short date>) <uri>"; with no artist, album or date the parentheses are
	 * left out. A track without a title shares only its uri, and a null track, or one with neither
	 * title nor uri, yields listening_to around an empty string.
	 */
	private String buildShareText(AudioItem track) {
		String shareText = "";

		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String released = track.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = released != null && released.length() > 0;

				if (hasArtist || hasAlbum || hasDate) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasDate) {
							// The date string is parsed by DateParser and then formatted by
							// DateUtils with the date and an abbreviated month, in the device
							// locale.
							Date date = DateParser.parse(released);
							title = title + ", "
									+ DateUtils.formatDateTime(
											this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasDate) {
							Date date = DateParser.parse(released);
							title = title + ", "
									+ DateUtils.formatDateTime(
											this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else {
						if (hasDate) {
							Date date = DateParser.parse(released);
							title = title + DateUtils.formatDateTime(
									this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					title = title + ")";
				}

				// The title is non-empty at this point, so a space always separates it from the
				// uri.
				if (title.length() > 0)
					title += ' ';
				title += track.uri;

				shareText = title;
			} else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					shareText = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	// ringtoneType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
		// The request is stored first so the permission callbacks and the settings result can tell
		// which item and type to apply.
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		// Without storage write permission, either a rationale dialog is shown first or the
		// permission is requested straight away; the ringtone type doubles as the request code,
		// which onRequestPermissionsResult maps back to a RingtoneManager type.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast16212.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;
						default:
							// Cancel or any button other than OK drops the pending request.
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					} }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					} } );
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// With the permission held, type 1, 2 or 3 maps to the matching RingtoneManager type;
			// any other value does nothing, yet the pending fields are still cleared.
			switch (ringtoneType) {
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as the file's
	 * allowed age; the answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. Callers pass 86400000 (24 hours) or 0.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.action.LOAD", null,
				this, Podcast16212_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16212_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through serviceReference, whose get() can yield null,
			// so every later use checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Reconciles playlists on connect: an empty service receives this playlist; when
			// isSamePlaylist holds, this activity switches to the service's instance so both share
			// one object, and the adapter is pointed at it. Otherwise the service keeps its other
			// playlist untouched.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// The service has no tracks yet, so hand it our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Our playlist contains the service's current playlist, so use the service's instance
					playlist = currentPlaylist;
					audioService.playerType = 2;
					audioService.setUseCache(true);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}

				// A fresh sync pass runs now that the player state can be read; any earlier task
				// keeps running separately.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				// Autoplay from the launching intent is consumed here when the service connects
				// after the playlist exists; refreshList consumes it instead when the playlist
				// arrives later. Unlike refreshList, this path plays without checking whether the
				// service is already busy.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The goto_current_track item's visibility depends on the service, so the menu is
			// rebuilt.
			supportInvalidateOptionsMenu();
		}
	};

	// Managing AudioCacheService
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The listener and the adapter's cache are dropped so rows stop reading from a service
			// that is gone.
			cacheServiceBound = false;
			audioCacheListener = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheSnapshot) null);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Selects audio_cache.dat as the active cache file and preloads this screen's own
			// file; onStart repeats the same pair when the service is still bound.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast16212_cache.dat");

			// Cache use is only enabled on the audio service when it is playing this playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}

			// The adapter may not exist yet; refreshList passes the cache when it creates one.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCacheService);

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}
	};

	/**
	 * Reacts only while the service plays this playlist. STATE_CHANGED redraws the list,
	 * POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in the title
	 * view; the remaining actions leave the screen as it is.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// Not playing from this playlist
				// don't need to handle service events
				return;
			}

			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				// Nothing is updated while the seek bar is absent; the time view is looked up on
				// first use and kept until onStop.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);

					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's static current playlist,
	 * keep the previous repeat mode and shuffle mode, sync it with the audio service and refresh
	 * the list; LOADED also saves it back. NOT_LOADED starts an expansion from the resource
	 * arrays, and EXPANDED or an ERROR_EXPANDING status stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the Audio Service is already playing this playlist or one that contains it
				boolean currentlyPlaying = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// Also true when the service has no playlist at all, so an idle service is
					// handed the new playlist as well.
					currentlyPlaying = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
				}

				// Loaded playlists keep the current repeat mode and get the shuffle mode from
				// getShuffleMode, whatever was saved.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Read before the playlist field is replaced, so getShuffleMode returns the old
				// playlist's mode, else the service's, else SEQUENTIAL.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast16212_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();
					savePlaylist();
					// currentlyPlaying can only be true when audioService was non-null above, so
					// the call is guarded.
					if (currentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file: the playlist is rebuilt from resource arrays, which also
				// shows the refresh progress.
				expandPlaylist();
			} else if ("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean currentlyPlaying = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					currentlyPlaying = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
				}

				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast16212_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();
					if (currentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
			else if ("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent
						.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Enum valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the Audio Service, keeping the service's current track selected
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service's playlist does not match the activity's but isSamePlaylist
				// holds with the new one, the new playlist is pointed at the service's current
				// track. The service playlist's own index is used if it still holds the current
				// item; otherwise the item is looked up by identity, then by uri. Example: the
				// service index is 3 but its current item Y sits at 5 in the new list, so index 5
				// is selected. An index that is invalid in the new playlist leaves its current
				// index as it was.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
						return;

					int trackIndex = currentPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = newPlaylist.indexOf(track);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(track.uri);
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The service's playback state is copied so the rows and the context menu reflect
				// it.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * STATUS_CHANGE redraws the list; LOADED does the same and starts a fresh sync, but only for
	 * audio_cache.dat or this screen's cache file. DELETED shows a toast only when the removed uri
	 * belongs to this playlist, and ERROR shows a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String sourceFile = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && playlist != null) {
					playlist.indexOfUri(sourceFile);
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String sourceFile = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (sourceFile != null && sourceFile.length() > 0
						&& playlist != null && playlist.indexOfUri(sourceFile) != -1) {
					Toast.makeText(Podcast16212.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (cacheFilename != null
						&& (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast16212_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast16212.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the player's state. It runs on a worker
	 * thread, keeps the cache service it was created with, and reads other activity fields
	 * directly. Only onPostExecute, on the UI thread, touches the adapter. It is cancelled in
	 * onStop before the cache service reference is dropped.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Captured once at construction and shadowing the activity field, so a task created while
		 * the cache service is unbound does nothing, even if binding finishes before it runs.
		 */
		private final AudioCacheService audioCacheService = Podcast16212.this.audioCacheService;

		public CacheSyncTask() {
			super();
		}

		/**
		 * False when the task's cache service is gone or the name is null or empty. Otherwise the
		 * service resolves the path and the file must exist.
		 */
		private boolean cachedFileExists(String fileName) {
			return audioCacheService != null && fileName != null && fileName.length() > 0
					&& new File(audioCacheService.getFilePath(fileName)).exists();
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Walks every playlist item and reconciles its cache record with disk and the player. With
		 * the audio service, QUEUED items start downloading when auto-download is allowed and the
		 * track is remote and not live, PLAYING or STREAMING records on other tracks become
		 * STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from the service.
		 * Returns whether any record changed, which decides the redraw in onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once into a local so the loop uses one service reference throughout.
			final AudioService audioService = Podcast16212.this.audioService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean mounted = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlayingPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());

					AudioItem currentTrack;
					// With another playlist playing, the empty item stands in; isCurrentTrack is
					// only used together with isPlayingPlaylist, so it has no effect then.
					if (isPlayingPlaylist)
						currentTrack = audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation from onStop is checked before each item, so the loop ends
						// within one item's work.
						if (isCancelled())
							break;
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrentTrack = track
									.isSameAs(currentTrack);

							if (audioCacheService.hasCacheItem(url)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(url);
								// A record kept on disk loses that flag when storage is unmounted
								// or its file is gone. A DOWNLOADED record not yet kept is reset
								// to NONE when its file is missing, or gets the flag when the file
								// exists. Example: DOWNLOADED with the file present is marked
								// keepOnDisk, so the next pass takes the first branch.
								if (cacheItem.keepOnDisk) {
									if (!mounted
											|| !cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setKeepOnDisk(url,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!mounted
											|| !cachedFileExists(cacheItem.fileName)) {
										audioCacheService
												.setState(
														url,
														CacheItem.CacheState.NONE);
									} else {
										audioCacheService
												.setKeepOnDisk(url,
														true);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (track.isRemote()
											&& !track.type
													.isLiveStream()) {
										audioCacheService.startDownload(
												track.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingPlaylist
											|| !isCurrentTrack) {
										audioCacheService
												.setState(
														url,
														CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the player; when the service is
							// neither playing nor paused, continue leaves the record and the
							// changed flag as they are.
							if (isPlayingPlaylist && isCurrentTrack) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								audioCacheService.setState(url, state);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the disk checks run; the continue statements
					// skip records that need no update so changed stays false for them.
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String url = track.uri;

							if (audioCacheService.hasCacheItem(url)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(url);
								if (cacheItem.keepOnDisk) {
									if (!mounted
											|| !cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setKeepOnDisk(url,
												false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!mounted
											|| !cachedFileExists(cacheItem.fileName)) {
										audioCacheService
												.setState(
														url,
														CacheItem.CacheState.NONE);
									} else {
										audioCacheService
												.setKeepOnDisk(url,
														true);
									}
								} else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService audioCacheService = Podcast16212.this.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task's result is dropped; the redraw runs on the UI thread only when
			// something changed.
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16212_activity_title);
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return navigationHelper.isReachable(
				this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 is treated as no swatch, keeping the earlier color.
		if (color != -1) {
			toolbarSwatchColor = color;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Places a playlist built without tracks (name, MANUAL source, current shuffle mode, repeat
	 * off, episode screen class) in the manager's static slot, then asks the manager to fill it
	 * from the four resource arrays and save it to the JSON file afterwards. The answer is
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh progress stays up until then; the
	 * receiver reapplies the old repeat mode.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast16212_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast16212/podcast_playlist_35";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16212_Episode";
		Podcast16212_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16212_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16212_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16212_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16212_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16212_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and later only swaps in the playlist and cache, then
	 * restores the saved scroll row. Pending autoplay plays the given track, or track 0 when only
	 * autoPlayPending is set, but only if the service is stopped or paused on another playlist;
	 * either way the request is consumed. Without the service, autoplay waits for
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, audioCacheService, R.layout.podcast_list_row_podcast16212));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| ((audioService.isPaused()) && !isCurrentPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| ((audioService.isPaused()) && !isCurrentPlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Priority is the playlist, then the service, then SEQUENTIAL. Example: before any playlist
	 * exists and with the service unbound, the result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Only the playlist field changes here. One Toast is reused so each message replaces the
	 * previous one instead of queueing; a null or empty message shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Restores track-info and menu state from the bundle and reads AutoPlayTrack only on a fresh
	 * start. If the manager is idle, an expandable playlist is loaded from its saved file,
	 * otherwise built from resource arrays and shown at once. If the manager is busy, the activity
	 * waits for its broadcast, showing progress while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Podcast16212_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean isGettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(BUNDLE_SHOWING_TRACK_INFO_POPUP);
			// A visible info dialog counts as an ongoing info request when choosing the file's
			// allowed age below.
			isGettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			pendingItem = savedInstanceState
					.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingItem != null)
				isGettingTrackInfo = true;
			trackInfoTitle = savedInstanceState
					.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					BUNDLE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState
					.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Extras are read only on the first creation so a recreated activity does not autoplay
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Podcast16212_PlaylistManager
				.isLoadingOrExpanding(this)) {
			// If the PlaylistManagerService isn't working, check if there is a saved playlist file
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast16212_track_types,
					R.array.Podcast16212_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 hours; 0 is passed while track info is shown or being fetched.
				loadPlaylistService((!showingTrackInfo && !isGettingTrackInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast16212/podcast_playlist_35";
				builder = builder.addTracks(this, R.array.Podcast16212_track_files, R.array.Podcast16212_track_titles,
						R.array.Podcast16212_track_descriptions, R.array.Podcast16212_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16212_Episode";
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After recreation the restored flags are kept; on a fresh start they are computed
			// from the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast16212_track_types,
						R.array.Podcast16212_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast16212_PlaylistManager
					.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Id 2 is the track info dialog; its view is kept in trackInfoView for onPrepareDialog, and
	 * closing it clears showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel
	 * stops the running fetch and removes the dialog, so the next showDialog(3) builds a fresh
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog;

		switch (which) {
		case 2: // Track info dialog
			LayoutInflater trackInfoInflater = LayoutInflater.from(this);
			trackInfoView = trackInfoInflater.inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;

						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;

		default:
			dialog = super.onCreateDialog(which);
			break;
		}

		return dialog;
	}

	/**
	 * For id 2, fills each section from the trackInfo fields, hiding heading, divider and text
	 * when a field is null or empty; the title falls back to track_has_no_title. For id 3, starts
	 * the fetch for pendingItem: RemoteTrackInfoTask for live streams, StreamMetadataTask for
	 * other non-asset tracks, AssetInfoLoader for assets. Without pendingItem the dialog removes
	 * itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved offset is applied in a posted runnable so it runs after
							// the current layout pass rather than on views not yet measured.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								} });
						}
					}
				} else {
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

			}
			break;

		case 3:
			final AudioItem track = pendingItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// When isNewBadHtml is false the info is shown at once without stats instead
					// of fetching.
					if (isNewBadHtml(track.uri)) {
						pendingItem = track;
						RemoteTrackInfoTask.FetchListener listener = new Podcast16212$15(this, track);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						metadataTask = task;
						task.execute(track.uri);
						break;
					} else {
						showTrackInfo(track, ListenerStats.empty());
						break;
					}
				}
				else {
					pendingItem = track;
					TrackInfoListener listener = new Podcast16212$16(this, track);
					if (!track.isAsset()) {
						StreamMetadataTask task = new StreamMetadataTask(listener);
						metadataTask = task;
						task.execute(track.uri);
					}
					else {
						AssetInfoLoader task = new AssetInfoLoader(listener);
						metadataTask = task;
						try {
							// Asset paths get the playlist folder as prefix when it is non-empty.
							// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							String s = track.uri;
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && !"".equals(dir))
								s = dir + "/" + s;

							AssetFileDescriptor afd = getAssets().openFd(s);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							metadataTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
						break;
					}
				}
			} else {
				// Dialog 3 without a pending item is removed on the next UI message.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	// New info text is shown from its top.
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// The info dialog is built anew by the next showDialog.
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Fetch state is cleared at once; the rest runs on the UI thread, closing the progress dialog
	 * and showing dialog 2. Without stats, the title is the item's own and the stats text is
	 * empty. With stats, the song title follows a blank line, and the stats lines come from string
	 * resources, online or offline chosen by a non-zero status. Artist, album and year are always
	 * cleared.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats result) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					if (result == null || result == ListenerStats.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String crlf = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + crlf + crlf + result.getSongTitle() : item.title;

						int num = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						trackInfoShoutcast = getString(num) + crlf
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + crlf
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The share item is pinned as an action with its icon or removed; the refresh item is kept
	 * only when needRefreshAction, and stored so progress can be shown on it, starting at once
	 * when progress was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inf = getMenuInflater();

		inf.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inf, menu, true);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise remembers the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * The pending flag is always cleared, even when the menu item does not exist yet.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts at its current index, or 0 without a
	 * playlist. Previous and next go through the service only when it plays this playlist;
	 * otherwise they move the playlist's own index and redraw. Shuffle toggles between SEQUENTIAL
	 * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
						.getClass());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
						.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
						.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// A true result also proves audioService is non-null for the calls below.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Any mode other than SEQUENTIAL, SHUFFLE included, switches back to SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, message);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, message);
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				String message = getString(R.string.repeating_current_song);
				setRepeatMode(repeatMode, message);
				break;

			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(repeatMode, message);
				break;

			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				setRepeatMode(repeatMode, message);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * The mode goes to the service, the playlist and, as the enum name under REPEAT_MODE, the
	 * named shared preferences file; commit writes synchronously on the calling thread. A null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Podcast16212.this, "",
							Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setStatusText(String message) {
		// Kept so onSaveInstanceState can store it; the view is looked up on first use.
		statusText = message;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(message);
	}

	/**
	 * Binds the audio service once, with serviceBinding blocking a second bind before it connects.
	 * The cache service is started and bound, or, when still bound, its active and preloaded files
	 * are set again. Each receiver is created and registered only while its field is null, pairing
	 * with the unregistering in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent audioIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

			bindService(audioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so unbinding in onStop does not by itself
		// end it.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast16212_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * The scroll offset is written only while the info dialog is visible; otherwise the key is
	 * absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO_POPUP, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY,
				startProgressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For expandable playlists, follows the manager's stored status: EXPANDED expands again, SAVED
	 * reloads the file if it is at most 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast16212_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}

	/**
	 * Order matters: the sync task is cancelled before the cache service reference is dropped, and
	 * the adapter is detached from the cache before the save request and unbind. The playlist is
	 * saved unless the manager is already saving or expanding. Receivers are unregistered and
	 * cached views cleared, so views are looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast16212_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot) null);
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * The playlist goes through the manager's static slot, so it is set before the service starts;
	 * the reply is PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.action.SAVE", null,
				this, Podcast16212_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16212_playlist.json");
		Podcast16212_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none (NO_POSITION), plus the playlist's state
	 * name and current index in the activity's private preferences. Runs in onPause and before a
	 * refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION)
				visibleIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, visibleIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A true result also guarantees that audioService is non-null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time label's visibility, so the label blinks at whatever rate
			// BlinkTimer runs this.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Row 0 is used when nothing was saved.
			int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

	/**
	 * Reschedules itself on the seek bar every 1000 ms while the service is playing and stops once
	 * it is not. A position of -1 still goes to the seek bar but the label shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);

						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter
									.formatTime(position));
						}
					} else {
						seekBar.setProgress(position);

						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);

						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// The info fetch is cancelled before the activity is torn down so its listener does not
		// run against this destroyed instance.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * goto_current_track is shown only when the service plays this playlist and the playlist has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			int currentIndex = -1;

			boolean isPlayingCurrentPlaylist = false;
			if (playlist != null && audioService != null) {
				isPlayingCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
			}
			item.setVisible(isPlayingCurrentPlaylist
					&& currentIndex != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll row, then expands. Repeat and shuffle items need a playlist;
	 * otherwise they fall through to the superclass. Share prefers the service's now-playing text
	 * plus the current uri, then the playlist's current item via buildShareText, then the app
	 * name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean handled = true;

		if (id == R.id.goto_current_track) {
			boolean opened = false;
			if (playlist != null && audioService != null) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlayingCurrentPlaylist && (currentIndex != -1)) {
					Intent intent = new Intent(this, Podcast16212_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast16212_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);

					opened = true;
				}
			}
			if (!opened) {
				Toast.makeText(Podcast16212.this,
						R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		} else if (id == R.id.refresh) {
			savePlaybackState();

			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
				setShuffleMode(shuffleMode, null);
			else
				handled = false;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null)
				setShuffleMode(shuffleMode, null);
			else
				handled = false;
		} else if (id == R.id.share) {
			String shareText = "";

			// If the Audio Service is playing, get what's playing
			if (audioService != null && audioService.isActive()) {
				String title = audioService
						.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}

				AudioItem track = audioService.getCurrentItem();
				if (track != null) {
					if (shareText.length() > 0)
						shareText += ' ';
					shareText += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildShareText(playlist
						.getCurrentItem());
			}

			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to,
						AppUtils.getAppName(this,
								defaultTitleResId));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
		} else {
			handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each entry's group id names the action and its item id is the track index;
	 * onContextItemSelected decodes both. For remote, non-local, uncached tracks this offers
	 * download (11, 12), cancel (13), stream (14), pause, stop and rewind by cache and service
	 * state; for the rest it offers play, pause, stop, rewind and delete (19). Example: a track in
	 * DOWNLOADING gets cancel but no download or stream entry. Entries other than share need the
	 * cache service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
			final int trackIndex) {
		if (playlist == null)
			return;

		if (!playlist.isValidIndex(trackIndex))
			return;

		AudioItem track = playlist.getItem(trackIndex);
		if (track != null) {
			menu.setHeaderTitle(track.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			if (track != null && track.isRemote() && !track.isLocalFile()
					&& !audioCacheService.isCacheAvailable(track.uri)) {
				if (downloadEnabled) {
					boolean canDownload = false;
					String uri = track.uri;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService
								.getState(uri);
						canDownload = state != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
					}

					if (canDownload) {
						if (audioCacheService.getState(track.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, trackIndex, Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						}

						menu.add(12, trackIndex, Menu.NONE,
								R.string.audio_context_menu_download);
					}
				}

				boolean downloading = false;
				String downloadUri = track.uri;
				if (audioCacheService != null) {
					downloading = audioCacheService.getState(downloadUri) == CacheItem.CacheState.DOWNLOADING;
				}
				if (downloading) {
					menu.add(13, trackIndex, Menu.NONE,
							R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = false;
				String streamUri = track.uri;
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService
							.getState(streamUri);
					canStream = state != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
				}
				if (canStream) {
					menu.add(14, trackIndex, Menu.NONE,
							R.string.audio_context_menu_stream);
				}

				boolean isCurrent = false;
				if (audioService != null) {
					isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
				}
				// isCurrent can only be true when audioService is non-null, so these calls are
				// guarded.
				if (isCurrent && audioService.isPlaying()) {
					menu.add(16, trackIndex, Menu.NONE,
							R.string.audio_context_menu_pause);
				}
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, trackIndex, Menu.NONE,
							R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(track.uri) > 0) {
					menu.add(18, trackIndex, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
			} else {
				boolean canPlay = false;
				if (audioService != null) {
					canPlay = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
				}

				// This is the state copied from the service by syncPlaylistWithService.
				AudioService.PlaybackState state = playlist.state;
				if (!canPlay || state != AudioService.PlaybackState.Playing) {
					menu.add(15, trackIndex,
							Menu.NONE, R.string.audio_context_menu_play);
				}
				if (canPlay) {
					if (state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Preparing) {
						menu.add(16, trackIndex, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, trackIndex, Menu.NONE,
								R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(track.uri) > 0) {
					menu.add(18, trackIndex, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
				if (track != null
						&& audioCacheService
								.isCacheAvailable(track.uri)) {
					menu.add(19, trackIndex, Menu.NONE,
							R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(4, trackIndex, Menu.NONE,
					R.string.audio_context_menu_share);
		}

	}

	/**
	 * The item id carries the track index and -1 goes to the superclass. Download-and-play builds
	 * a play PendingIntent and has the cache service download then autoplay, directly or through a
	 * DOWNLOAD intent when unbound. Pause, stop and rewind act on the service only for its current
	 * track of this playlist. Ringtone entries first check write-settings permission. Handled
	 * groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId) {
		case 11: // Download and Play
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null && track.isRemote()
						&& !track.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = createPlayPendingIntent(
							Podcast16212.this, playlist, index, track.title, requestCode);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(track.uri, false,
									true, pendingIntent);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
									track.uri);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Podcast16212.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12: // Download
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null && track.isRemote()
						&& !track.type.isLiveStream()) {
					Intent intent = null;
					if (audioCacheService != null) {
						audioCacheService.startDownload(track.uri, false);
					} else {
						intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
								track.uri);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case 13: // Cancel Download
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
				}
			}
			break;

		case 14: // Stream and Play
		case 15: // Play
			playTrack(index);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case 16: // Pause
			if (audioService != null) {
				boolean isPlayingCurrentPlaylist = false;
				if (playlist != null)
					isPlayingCurrentPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);

				if (isPlayingCurrentPlaylist) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17: // Stop
			if (audioService != null) {
				boolean isPlayingCurrentPlaylist = false;
				if (playlist != null)
					isPlayingCurrentPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);

				if (isPlayingCurrentPlaylist) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 18: // Rewind
			if (audioService != null && playlist != null) {
				boolean isPlayingCurrentPlaylist = false;
				if (playlist != null)
					isPlayingCurrentPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);

				if (isPlayingCurrentPlaylist) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index),
								0);
					}
					// The flag is reused to mean that progress was reset, so the list is redrawn.
					isPlayingCurrentPlaylist = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index),
							0);
					isPlayingCurrentPlaylist = true;
				}

				if (isPlayingCurrentPlaylist) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19: // Delete
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					Intent intent = null;
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(track.uri);
					} else {
						intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
								null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
								track.uri);
						startService(intent);
					}
				}
			}
			break;

		case 1: // Set ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, index);
				} else
					requestWriteSettingsPermission(1, index);
			}
			break;

		case 2: // Set notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, index);
				} else
					requestWriteSettingsPermission(2, index);
			}
			break;

		case 3: // Set alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, index);
				} else
					requestWriteSettingsPermission(3, index);
			}
			break;

		case 4: // Share
			if (shareEnabled) {
				Intent shareIntent = null;

				String shareText = "";

				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					shareText = "";
					if (track != null) {
						shareText = buildShareText(track);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to,
									AppUtils.getAppName(this, defaultTitleResId));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else
						Toast.makeText(Podcast16212.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Podcast16212.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case 6: // Get info
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					this.pendingItem = track;
					showDialog(3);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Needs mounted storage, a playlist, a valid index and a track that is not a live stream; the
	 * ringtone type also needs telephony. It then starts SetRingtoneService with the track, the
	 * folder and the type, and any failure shows a toast naming the sound type.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(index))
					track = playlist.getItem(index);

				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
					else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Stores the request, then shows a rationale; OK opens the system write-settings screen for
	 * this package, and onActivityResult resumes the request from the stored fields.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
						Podcast16212.this.startActivityForResult(intent, Podcast16212.REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				} }}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			} } );
	}

	/**
	 * Before Android M there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * If permission is now granted and a request is pending, it resumes through
	 * setRingtoneWithPermission, which then handles storage permission; otherwise the request is
	 * dropped.
	 */
	@Override public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
					setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
			}
			else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the playlist's current index, takes the item from the adapter, and does nothing more
	 * without an adapter, item or service. Otherwise it hands the playlist to the service and
	 * starts PLAY with the index and, when the cache has progress of at least 0, a SEEK_TO value;
	 * progress 0 still sends SEEK_TO 0. It binds again when not bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// Make the item the playlist's current track
			playlist.setCurrentIndex(index);
		}

		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			track = (AudioItem) adapter.getItem(index);

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
					.getClass());
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getProgress(track.uri);
				if (seekPosition >= 0)
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
			}

			startService(intent);

			// Cleared so the next status text looks the view up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Callers pass only RingtoneManager types; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	private void showPermissionRationale(String message,
										  DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both OK and Cancel and tells them apart by the button id.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the ringtone types stored by setRingtoneWithPermission; a grant
	 * applies the stored index. The pending fields are cleared afterwards in every case, including
	 * codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
}
