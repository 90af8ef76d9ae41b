/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads of its items
 * through two bound services: AudioService plays and AudioCacheService downloads and tracks cache
 * state. The playlist is either built directly from resource arrays or obtained from the
 * Podcast19859_PlaylistManager service, which loads or expands it and reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers four
 * local receivers, and onStop saves, cancels, unbinds and unregisters in a set order. Once bound,
 * the connection callbacks hand the playlist to the player and start a CacheSyncTask that
 * reconciles each item's cache state with the files on disk and with the player. Context menu
 * entries encode the action in the group id and the list position in the item id, and
 * onContextItemSelected dispatches on that pair. Track details are fetched behind progress dialog
 * 3 and shown in dialog 2.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev476632.app434497.AudioService.PlaybackState;
import com.mivorio.dev476632.app434497.CacheItem.CacheState;
import com.mivorio.dev476632.app434497.Playlist.AdvanceReason;
import com.mivorio.dev476632.app434497.Playlist.PlaylistBuilder;
import com.mivorio.dev476632.app434497.Playlist.PlaylistSource;
import com.mivorio.dev476632.app434497.Playlist.RepeatMode;
import com.mivorio.dev476632.app434497.Playlist.ShuffleMode;
import com.mivorio.dev476632.app434497.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev476632.app434497.PlaylistAdapter.EpisodeClickListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast19859 extends MivorioActivity implements View.OnClickListener, EpisodeClickListener, ContextMenuListener {
	/**
	 * Gates the "download and play" and "download" entries of the item context menu; the cancel,
	 * stream and other entries are not affected by it.
	 */
	private static boolean enableDownloadActions = true;

	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when there is nothing playing
	 * to describe.
	 */
	int defaultStationId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Ringtone code (1 ringtone, 2 notification, 3 alarm) of a set-as request waiting on a
	 * permission, or -1 when none is pending; it also serves as the request code of the storage
	 * permission request, so onRequestPermissionsResult can map the answer back to a type.
	 */
	private int pendingPermissionGroup = -1;
	/**
	 * List position of the item the pending set-as request applies to, or -1; cleared together
	 * with pendingPermissionGroup on every exit path.
	 */
	private int pendingPermissionItem = -1;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private CacheSnapshot cacheListing;

	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	private int unsetValue = -536870913;
	private int unsetSeekPosition = -536870913;
	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected. serviceStarting stays
	 * true while a bind is in flight, so onStart and playTrack do not issue a second bind before
	 * the first connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Receives the AudioService binding; on connect it decides whether this screen's playlist is
	 * handed to the player, then refreshes cache states and runs any pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only holds a reference to the service, and the value read from it may be
			// null, which is why the block below checks audioService before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Three cases: the service has no list, so it gets ours; the service already plays an
			// equal list, so this screen adopts the service's instance so index and state match
			// what is playing; or it plays a different list, which is left untouched.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Swapping to the service's instance means later index changes made here and
					// by the player act on one shared object.
					playlist = serviceList;
					audioService.playerType = 2;
					audioService.setUseCache(true);

					// We replaced the playlist instance, so update the adapter
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// An AsyncTask instance runs only once, so each refresh needs a new CacheSyncTask;
				// it is rerun here because the player's current item is now known.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// autoPlayTrack comes from the "AutoPlayTrack" intent extra on a fresh start and
				// is used once, then reset to -1 so a later reconnect does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
			// that the service is reachable.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Receives the AudioCacheService binding, selects the cache files, gives the adapter access to
	 * cache state and reconciles states through a new CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// The same two calls are repeated in onStart when the service is already bound;
			// AudioCacheServiceReceiver reruns the sync when a LOADED broadcast names either of
			// these two files.
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast19859_cache.dat");

			// The player only switches to cached files when it is playing this screen's list.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setUseCache(true);
				}
			}

			// Rows read download and progress state through the cache the adapter is given here.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The cacheService field itself stays set here; only onStop clears it. The adapter
			// loses its cache so rows stop showing states from a gone service.
			cacheBound = false;
			cacheListing = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};

	/**
	 * Filled in onStart from PodcastPreferences.getDefaultPlayMode; the intents sent to
	 * AudioService carry player type 2 regardless of it.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One Toast reused by the shuffle and repeat toggles, so each new message replaces the text of
	 * the same toast instead of queuing another.
	 */
	private Toast toast = null;

	/**
	 * Each run flips the visibility of the current-time text; blinkOn alternates between runs, so
	 * repeated scheduling makes it blink.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}});
	private boolean blinkOn = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Copies the player position into the seek bar and the time text once, then reschedules itself
	 * every 1000 ms only while the service reports playing, so the updates stop by themselves on
	 * pause or stop. A position of -1 is written to the bar as is and the text shows "0:00". The
	 * time view is looked up lazily because onStop does not keep it.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatTime(position));
						}
					} else {
						seekBar.setProgress(position);

						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent. PendingIntents with the same request code
	 * and an equal intent (extras are ignored when comparing) are the same token, so callers pass
	 * a fresh code per request to keep one track's intent from replacing another's.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * The play intent names the track index, player type 2, the playlist id when a list exists,
	 * the playlist manager's action prefix and a non-empty title. It also carries a PendingIntent
	 * that starts a load of Podcast19859_playlist.json by the playlist manager, so whoever handles
	 * this intent can bring the list back without this activity; each call takes a new request
	 * code for it.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast19859_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
		}

		Intent loadIntent = Podcast19859_PlaylistManager.createLoadIntent(context, "Podcast19859_playlist.json");
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		return intent;
	}

	/**
	 * Builds "title (artist, year, date) uri" from whichever fields are non-empty, then wraps it
	 * in R.string.listening_to. Example: title "Ep 1", artist "Band", no year or date, uri
	 * "ep1.mp3" gives "Ep 1 (Band) ep1.mp3". With no title, only the uri is used; a null item
	 * gives the listening_to text with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String t = item.title;
			if (t != null && t.length() > 0) {
				String nowPlayingData = t;
				String a = item.artist;
				String y = item.year;
				String pubDate = item.date;

				boolean artist = a != null && a.length() > 0;
				boolean year = y != null && y.length() > 0;
				boolean date = pubDate != null && pubDate.length() > 0;
				if (artist || year || date) {
					nowPlayingData += " (";
					if (artist) {
						nowPlayingData += a;
						if (year) {
							nowPlayingData += ", " + y;
						}
						if (date) {
							Date d = DateParser.parse(pubDate);
							// The date appears abbreviated, with the month shortened, and is
							// formatted for the device locale through DateUtils.
							nowPlayingData += ", " + DateUtils.formatDateTime(this, d.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (year) {
						nowPlayingData += y;
						if (date) {
							Date d = DateParser.parse(pubDate);
							nowPlayingData += ", " + DateUtils.formatDateTime(this, d.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (date) {
						Date d = DateParser.parse(pubDate);
						nowPlayingData += DateUtils.formatDateTime(this, d.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
					}
					nowPlayingData += ")";
				}

				if (nowPlayingData.length() > 0) {
					nowPlaying += nowPlayingData + " ";
				}

				nowPlaying += item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent with the "material"
	 * theme can be reached.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	/**
	 * The track details shown in dialog 2. applyTrackInfo writes them, and they are saved and
	 * restored through the instance state so the dialog can be rebuilt with the same text after
	 * recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the details text; read from the live view in onSaveInstanceState and
	 * applied again in onPrepareDialog, and reset to 0 for newly fetched info.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up; saved under
	 * "GettingTrackInfo" so a recreated activity can prepare dialog 3 for it again.
	 */
	AudioItem pendingItem;
	/**
	 * Background task of the current details fetch; cancelled when dialog 3 is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream URL compared in isDifferentHtml: a live stream whose URL equals it skips the remote
	 * stats fetch. It is volatile so that a write made on another thread is seen here. Saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and
	 * onPrepareDialog only fills the views while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; when true the list
	 * comes from the playlist manager instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, track 0 starts once the service is bound.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Held only while refreshAvailable keeps the refresh entry in the menu; showRefreshProgress
	 * and hideRefreshProgress expand and collapse it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before the menu item existed, so
	 * onCreateOptionsMenu starts it once the item is created; saved across recreation.
	 */
	private boolean refreshAnimating;
	private boolean refreshAvailable;
	private String statusText;
	/**
	 * Toolbar title color reported by onToolbarSwatchReady; kept unless the reported value is -1.
	 */
	private int toolbarColor;

	/**
	 * The share entry is pinned to the action bar with its icon when shareMenuVisible is set,
	 * otherwise removed. The refresh entry is kept only when refreshAvailable, and a progress
	 * request made earlier is applied to it here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * processed records whether this activity handled the item; when it stays false, the base
	 * class gets the item. The repeat entries pass no toast text, so changing the mode from the
	 * menu is silent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			// Refresh saves the list scroll first, then asks the playlist manager for a new
			// expand; the result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
			case R.id.refresh: {
				saveListScroll();
				expandPlaylist();

				String eventName = analyticsEventName();
				String title = getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast19859.this, audioService.getClass()));
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				processed = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				processed = false;
				break;
			}
			// The episode screen only gets the index through its intent; the playlist itself
			// travels through the static Podcast19859_PlaylistManager.setCurrentPlaylist, which
			// therefore has to be set before startActivity. FLAG_ACTIVITY_CLEAR_TOP reuses an
			// episode screen already in the task by finishing the activities above it.
			case R.id.goto_current_track: {
				boolean error = true;
				// We can only go to the current track if the active playlist is the same as the selected playlist.
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (samePlaylist && currentTrack != -1) {
						error = false;

						Intent intent = new Intent(this, Podcast19859_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);

						Podcast19859_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				if (error) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// While the service is active, the share text uses its now-playing text (ignored when
			// it equals R.string.no_track) followed by the current item's uri. Otherwise it
			// describes the list's current item. With neither, it falls back to the app name.
			case R.id.share: {
				String nowPlaying = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							nowPlaying = buildNowPlayingText(currentItem);
						}
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultStationId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			}
			default:
				processed = false;
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Uses the same test as the goto_current_track handler, so the entry is only visible when
	 * choosing it would open the episode screen instead of showing the no-current-track toast.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			Playlist activePlaylist = playlist;
			boolean visible = false;
			if (activePlaylist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (samePlaylist && currentTrack != -1) {
					visible = true;
				}
			}
			gotoCurrentTrackItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saved state is read first, and intent extras only on a fresh start, so a rotation does not
	 * replay auto play. The playlist then comes from one of three paths: the manager is already
	 * loading or expanding, so no new request is made; the list is expandable, so a load is
	 * requested; or a fixed list is built right here from the resource arrays and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast19859_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingOnEnter = false;
		boolean showingOnResume = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingOnResume = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingOnEnter = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setStatusText also stores the value in statusText and writes it into
				// R.id.track_title.
				setStatusText(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		if (Podcast19859_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// refreshAvailable is only recomputed on a fresh start; on recreation the value
				// saved under "NeedRefreshAction" is kept.
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19859_track_types, R.array.Podcast19859_track_files);
			}
			if (Podcast19859_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19859_track_types, R.array.Podcast19859_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// The maximum age is 0 when a details dialog is about to be restored, otherwise
				// 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
				requestPlaylistLoad(showingOnEnter || showingOnResume ? 0 : 86400000L);
			} else {
				// The fixed list has the same id, source, repeat mode and episode activity that
				// expandPlaylist uses, with the shuffle mode from currentShuffleMode.
				PlaylistBuilder b = new PlaylistBuilder(this);
				b.id = "Podcast19859/podcast_playlist_43";
				b = b.addTracks(this, R.array.Podcast19859_track_files, R.array.Podcast19859_track_titles, R.array.Podcast19859_track_descriptions, R.array.Podcast19859_track_types);
				b.source = PlaylistSource.MANUAL;
				b.shuffleMode = currentShuffleMode();
				b.repeatMode = RepeatMode.OFF;
				b.activityClassName = "com.mivorio.dev476632.app434497.Podcast19859_Episode";
				playlist = b.build();
				refreshTrackList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation at creation is kept in lastRotation.
		WindowManager wm = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE));
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			this.lastRotation = d.getRotation();
		}
	}

	private int lastRotation = -1;

	/**
	 * Asks the playlist manager to load Podcast19859_playlist.json if it is not older than
	 * maxAgeInMillis. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void requestPlaylistLoad(long maxAgeInMillis) {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.action.LOAD", null, this, Podcast19859_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19859_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Dialog 2 shows track details; its view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields. Dialog 3 is an indeterminate progress dialog whose
	 * cancel stops the fetch and removes the dialog so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Without a running task, cancelling only dismisses the dialog and leaves
					// pendingItem set.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, the title line always shows (with a placeholder when empty), and each of the
	 * artist, album, year, stats and description sections is shown only when its text is
	 * non-empty, together with its heading and divider line. For dialog 3, preparing it is what
	 * starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				// applyTrackInfo sets artist, album and year to empty strings, so after a new
				// fetch these sections stay hidden.
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the text has been laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The fetch depends on the item: a live stream gets remote listener stats unless its
			// URL equals lastBadHtml, in which case it is shown at once with
			// ListenerStats.empty(); an asset is read from the APK; any other item gets its stream
			// metadata. Each path keeps the running task in pendingTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentHtml(item.uri)) {
						pendingItem = item;
						// The callback object receives this activity and the item, and the task is
						// run on the stream URL.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Podcast19859$15(this, item));
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}

				pendingItem = item;
				TrackInfoListener callback = new Podcast19859$16(this, item);
				// Asset paths are prefixed with the playlist folder when it is non-empty: folder
				// "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while a null or empty folder
				// opens "ep1.mp3".
				if (item.isAsset()) {
					AssetInfoLoader loader = new AssetInfoLoader(callback);
					pendingTask = loader;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									applyTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					return;
				}

				StreamMetadataTask task = new StreamMetadataTask(callback);
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no item to fetch, for example after restoring a dialog without one, the
			// progress dialog is just taken down.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; a null URL gives false, so a
	 * live stream with no URL is shown with empty stats.
	 */
	private boolean isDifferentHtml(String streamUrl) {
		return streamUrl != null && !streamUrl.equals(lastBadHtml);
	}

	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo() {
		pendingTask = null;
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
	 * Clears the pending fetch at once, then on the UI thread replaces the progress dialog with
	 * dialog 2 filled from the item and stats, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Stats other than the ListenerStats.empty() instance (compared by identity) add the song
	 * title after a blank line, e.g. item "Radio" and song "Tune" give "Radio", blank line,
	 * "Tune", plus five lines of status, listeners, peak, maximum and bitrate. Status is online
	 * for any non-zero value. Without stats the title is the item's title and the stats text is
	 * empty.
	 */
	private void applyTrackInfo(AudioItem item, ListenerStats stats) {
		String shoutcastInfo;
		if (stats != null && stats != ListenerStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
		} else {
			trackTitle = item.title;
			shoutcastInfo = "";
		}
		trackShoutcast = shoutcastInfo;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels a running fetch with interruption so it does not report into a destroyed activity.
	 * Unbinding has already been done in onStop; here only the service reference is dropped.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the list scroll, player state and current index each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListScroll();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll of the details text is read from the live view only while dialog 2 is showing;
	 * otherwise no scroll is written and onCreate reads the default 0. All keys must match the
	 * ones onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * shareMenuVisible controls the share entry of the options menu; shareEnabled controls the
	 * share entry of the item context menu and its handler.
	 */
	private boolean shareMenuVisible = true;
	private boolean shareEnabled = true;

	/**
	 * Each entry's group id names the action and its item id carries the list position, which
	 * onContextItemSelected reads back. Without a bound cache service, only the share entry is
	 * added. A downloadable remote item that is not cached gets download-oriented entries; any
	 * other item (local, not downloadable or already cached) gets play, pause, stop, rewind and
	 * delete based on the list's playback state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCacheAvailable(item.uri)) {
					if (enableDownloadActions) {
						String streamUri = item.uri;
						CacheState streamState;
						// Downloading is offered unless the item is already queued, downloading,
						// downloaded or playing; "download and play" is also left out while it is
						// streaming.
						boolean canDownload = cacheService != null && (streamState = cacheService.getState(streamUri)) != CacheState.QUEUED && streamState != CacheState.DOWNLOADING && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING;
						if (canDownload) {
							if (cacheService.getState(item.uri) != CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					String downloadUri = item.uri;
					boolean downloading = cacheService != null && cacheService.getState(downloadUri) == CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					String playUri = item.uri;
					CacheState playState;
					// Streaming is offered unless the item is streaming, downloading, downloaded
					// or playing.
					boolean playable = cacheService != null && (playState = cacheService.getState(playUri)) != CacheState.STREAMING && playState != CacheState.DOWNLOADING && playState != CacheState.DOWNLOADED && playState != CacheState.PLAYING;
					if (playable) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					boolean playlistAndTrackSame = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					// The item only counts as playing when the service plays this list and the
					// position is the list's current index.
					boolean contextItemPlaying = playlistAndTrackSame && playlist.isCurrentIndex(position);

					if (contextItemPlaying && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// Rewind needs a player position above 0 for the current item, or a saved
					// cache progress above 0 for any other item.
					if (contextItemPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isPlaylistAndTrackSame = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isContextItemPlaying = isPlaylistAndTrackSame && playlist.isCurrentIndex(position);
					PlaybackState playbackState = playlist.state;
					// Play is offered unless this exact item is current and the list state is
					// Playing; pause covers Playing and Preparing; stop is offered for any state
					// other than Stopped.
					if (!isContextItemPlaying || playbackState != PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (isContextItemPlaying) {
						if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only when a cached file exists for the item's uri.
					if (item != null && cacheService.isCacheAvailable(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int indicatorColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
		}
	}

	/**
	 * autoPlayTrack is -1 when nothing is waiting to auto play.
	 */
	private int autoPlayTrack = -1;
	/**
	 * These gate context menu groups 1, 2 and 3 (ringtone, alarm and notification) in
	 * onContextItemSelected; while one is false, choosing that group does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;

	/**
	 * Gives "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast19859_activity_title); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	/**
	 * Asks the shared themeChecker whether a parent with the "material" theme can be reached from
	 * this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Runs on a worker thread and returns whether any cache state changed. The service is
		 * copied into a local first, so onStop setting the field to null while this runs does not
		 * affect the loop; each pass checks isCancelled, since onStop cancels the task.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			final AudioCacheService cacheService = Podcast19859.this.cacheService;
			boolean changed = false;

			if (playlist != null && cacheService != null) {
				// Storage availability and the auto-download setting are read once per run and
				// applied to every item.
				boolean storageMounted = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem curr = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, playlistSize = playlist.size(); i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean currentItem = item.isSameAs(curr);
							boolean keyExists = cacheService.hasCacheItem(key);
							if (keyExists) {
								CacheItem snapshot = cacheService.getCacheItem(key);
								// File rules: a keep-on-disk entry whose file is missing, or whose
								// storage is not mounted, loses the keep flag; a DOWNLOADED entry
								// without the flag gains it when its file exists and is reset to
								// NONE when it does not. Each of these counts as a change.
								if (snapshot.keepOnDisk) {
									boolean readable = storageMounted && cacheService != null && snapshot.fileName != null && snapshot.fileName.length() > 0 && new File(cacheService.getFilePath(snapshot.fileName)).exists();
									if (!readable) {
										cacheService.setKeepOnDisk(key, false);
										changed = true;
									}
								} else if (snapshot.state == CacheState.DOWNLOADED) {
									boolean readable = storageMounted && cacheService != null && snapshot.fileName != null && snapshot.fileName.length() > 0 && new File(cacheService.getFilePath(snapshot.fileName)).exists();
									if (readable) {
										cacheService.setKeepOnDisk(key, true);
									} else {
										cacheService.setState(key, CacheState.NONE);
									}
									changed = true;
								}

								CacheState cacheState = snapshot.state;
								// With auto download allowed, a QUEUED downloadable item is
								// started, except live streams.
								if (autoDownload && cacheState == CacheState.QUEUED) {
									boolean downloadAllowed = item.isDownloadable();
									if (downloadAllowed && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if (!samePlaylist || !currentItem) {
										cacheService.setState(key, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item of the playing list takes its state from the
							// player: STREAMING or PLAYING while playing, PAUSED while paused.
							if (samePlaylist && currentItem) {
								if (audioService.isPlaying()) {
									cacheService.setState(key, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setState(key, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the file rules are applied; queued downloads and play
					// states are left as they are.
					for (int i = 0, playlistSize = playlist.size(); i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean keyExists = cacheService.hasCacheItem(key);
							if (keyExists) {
								CacheItem snapshot = cacheService.getCacheItem(key);
								if (snapshot.keepOnDisk) {
									boolean readable = storageMounted && cacheService != null && snapshot.fileName != null && snapshot.fileName.length() > 0 && new File(cacheService.getFilePath(snapshot.fileName)).exists();
									if (!readable) {
										cacheService.setKeepOnDisk(key, false);
										changed = true;
									}
								} else if (snapshot.state == CacheState.DOWNLOADED) {
									boolean readable = storageMounted && cacheService != null && snapshot.fileName != null && snapshot.fileName.length() > 0 && new File(cacheService.getFilePath(snapshot.fileName)).exists();
									if (readable) {
										cacheService.setKeepOnDisk(key, true);
									} else {
										cacheService.setState(key, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean)result;
			// The list is redrawn only when something changed, so an unchanged sync does not
			// redraw every row.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service plays an equal list;
	 * the broadcast receiver and the prev and next buttons depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Play hands this list to the service and starts the current index (0 without a list). Prev
	 * and next go to the service when it plays this list; otherwise they move the list's own
	 * cursor and redraw, so a later play starts at the new track.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, Podcast19859.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
				startService(intent);

				String eventName = analyticsEventName();
				String action = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Podcast19859.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Podcast19859.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, Podcast19859.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast19859.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, Podcast19859.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast19859.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE on the list only; unlike the repeat
			// mode it is not written to preferences.
			ShuffleMode currentShuffleMode = currentShuffleMode();
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
				currentShuffleMode = ShuffleMode.SHUFFLE;
				toast.setText(getString(R.string.audio_shuffle_is_on));
			} else {
				currentShuffleMode = ShuffleMode.SEQUENTIAL;
				toast.setText(getString(R.string.audio_shuffle_is_off));
			}
			if (playlist != null) {
				playlist.shuffleMode = currentShuffleMode;
			}
			toast.show();
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
			// mode.
			RepeatMode currentRepeatMode = currentRepeatMode();
			switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Precedence: the list's mode, then the service's mode, then SEQUENTIAL when neither exists.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the list, then stores its enum name under "REPEAT_MODE"
	 * in a private preferences file; commit writes synchronously. A toast appears only for
	 * non-empty text, so callers passing null change the mode silently.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences playlistShuffleModePreferences = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", Context.MODE_PRIVATE);
		if (playlistShuffleModePreferences != null) {
			SharedPreferences.Editor playlistShuffleModePreferencesEditor = playlistShuffleModePreferences.edit();
			if (playlistShuffleModePreferencesEditor != null) {
				playlistShuffleModePreferencesEditor.putString("REPEAT_MODE", newMode.name());
				playlistShuffleModePreferencesEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Negative positions are ignored. The list travels through the static
	 * Podcast19859_PlaylistManager.setCurrentPlaylist and the index through the intent; the start
	 * is passed to AdLoader.showInterstitial wrapped in an ActivityLauncher.
	 */
	@Override
	public void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast19859_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast19859_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Both buttons share one listener, which switches on the button: the negative button falls
	 * into its default branch and clears the pending request.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onOkLister, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, onOkLister)
			.setNegativeButton(android.R.string.cancel, onOkLister)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * Maps the RingtoneManager ringtone, notification and alarm constants to their labels; any
	 * other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for a phone ringtone a device with telephony. Only then is SetRingtoneService started
	 * with the item, the playlist folder and the type, and its result comes back as a local
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ringtoneType here is this class's own code 1, 2 or 3, not a RingtoneManager constant.
	 * Without the storage permission the code becomes the permission request code, with a
	 * rationale first when the system asks for one; with it, the code is mapped and applied at
	 * once, e.g. 2 becomes TYPE_NOTIFICATION.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int position) {
		pendingPermissionGroup = ringtoneType;
		pendingPermissionItem = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast19859.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
								break;
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			int type = -1;
			switch (ringtoneType) {
				case 1:
					type = RingtoneManager.TYPE_RINGTONE;
					break;
				case 2:
					type = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case 3:
					type = RingtoneManager.TYPE_ALARM;
					break;
			}
			if (type != -1) {
				setAsRingtone(position, type);
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Sends the user to the system screen for this package's write-settings permission with
	 * request code 50, which onActivityResult checks to resume the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int position) {
		pendingPermissionGroup = ringtoneType;
		pendingPermissionItem = position;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * After the settings screen closes, the permission is checked again; if granted and a request
	 * is waiting, it continues with the storage permission step, otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The group id picks the action and the item id is the list position set in
	 * onCreateItemContextMenu; an item id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							String nowPlaying = buildNowPlayingText(item);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, Podcast19859.this.defaultStationId));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only stores the item and shows dialog 3; the fetch itself starts in onPrepareDialog.
			case 6: // Track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			// The download is told to auto play, with a PendingIntent for this track under a fresh
			// request code. The bound service is called directly; without a binding the same
			// request goes to the service as a DOWNLOAD intent.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent pi = createPlayPendingIntent(Podcast19859.this, playlist, id, item.title, requestCode);
						if (pi != null) {
							if (cacheService != null) {
								cacheService.startDownload(item.uri, false, true, pi);
							} else {
								Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}

							String eventName = analyticsEventName();
							String activityName = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Podcast19859.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14: // Stream
			// Stream and play both go through playTrack, which resumes from any saved cache
			// progress.
			case 15: { // Play
				int itemPosition = id;
				playTrack(itemPosition);

				String eventName = analyticsEventName();
				String activityName = getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the chosen row is the current track of the list the
			// service plays.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					boolean set = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (set) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getPauseAction(), null, Podcast19859.this, audioService.getClass()));
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean set = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (set) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getStopAction(), null, Podcast19859.this, audioService.getClass()));
					}
				}
				break;
			// For the current item the player seeks to 0 and the saved progress is cleared; for
			// any other item only its saved progress is cleared, so its next play starts at the
			// beginning.
			case 18: // Seek to start
				if (audioService != null && playlist != null) {
					boolean set = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					boolean isListUpdated = false;
					if (set) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}

						isListUpdated = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							isListUpdated = true;
						}
					}
					if (isListUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			// Deletes through the bound service when present, otherwise through a DELETE intent to
			// it.
			case 19: { // Delete file
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Registered in onStart for the two SetRingtoneService outcomes, set and error.
	 */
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
	 * Only expandable lists react: if the manager's stored status is EXPANDED, an expand is
	 * started again; if it is SAVED, a load with a one-day maximum age is requested; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus playlistStatus = Podcast19859_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (playlistStatus == PlaylistStatus.SAVED) {
					requestPlaylistLoad(86400000L);
				}
			}
		}
	}

	/**
	 * Gives the manager a skeleton playlist through the static setCurrentPlaylist, with the same
	 * id, source, modes and episode activity as the fixed list, before starting it. The intent
	 * names the resource arrays to expand from and the file to save to afterwards. The refresh
	 * progress shown here is hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19859_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = "Podcast19859/podcast_playlist_43";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast19859_Episode";

		Playlist p = builder.build();
		Podcast19859_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19859_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19859_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19859_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19859_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19859_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Counts as playing this screen's list when the service has no list at all, or an
			// equal one; only then does it receive the new list below.
			boolean servicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			if ("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// LOADED keeps the current repeat and shuffle modes and saves the list. EXPANDED
				// below keeps them too and does not save here, since the expand request already
				// asked for a save.
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast19859_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupPlayback(playlist);
					refreshTrackList();
					savePlaylistState();

					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the list from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast19859_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupPlayback(playlist);
					refreshTrackList();

					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must hold a PlaylistStatus constant name;
				// PlaylistStatus.valueOf throws for any other value.
				String status = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	// Carries the current track and player state of the service over to a reloaded playlist.
	private void setupPlayback(Playlist loadedPlaylist) {
		// Both receiver paths have already assigned loadedPlaylist to the playlist field, so
		// matches compares the service's list with the loaded one. A matching list keeps its
		// index; an unrelated one ends the method without handing anything over. Otherwise the
		// index is the service list's current index if its item equals the service's current item,
		// else the position of that item in the loaded list, found by item and then by uri.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.matches((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int foundIndex = servicePlaylist.getCurrentIndex();
					if (foundIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							foundIndex = loadedPlaylist.indexOf(serviceItem);
							if (foundIndex == -1) {
								foundIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							foundIndex = -1;
						}
					}

					// An index that is not valid in the loaded list, such as -1 when the item is
					// gone, leaves the loaded list's own index as it is.
					if (loadedPlaylist.isValidIndex(foundIndex)) {
						loadedPlaylist.setCurrentIndex(foundIndex);
					}
				}

				// The loaded list takes the player's state so rows show the right play, pause or
				// stop marks.
				loadedPlaylist.state = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The adapter is created once, with this activity as click and context menu listener, and
	 * later calls only swap in the list and cache. Auto play then runs only if the service is
	 * stopped, or paused on another list, since && binds tighter than ||. autoPlayTrack is
	 * consumed whether or not it plays; with neither request the method returns early.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast19859);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !serviceSamePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean serviceSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !serviceSamePlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The list index is set first so the adapter and the service agree on the current track.
	 * Nothing is sent when the adapter has no item at that position or the service is not bound. A
	 * saved cache progress of 0 or more becomes SEEK_TO, so playback resumes where it stopped.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast19859.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", position);

			if (cacheService != null) {
				int progress = cacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", progress);
				}
			}

			startService(intent);

			// Clearing the view makes setStatusText look up the title view again on its next call.
			trackTitleView = null;

			// When the service is not bound yet, the play intent is also used to bind, and
			// serviceStarting blocks a second bind from onStart.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The manager reads the list from the static setCurrentPlaylist, so it is set before the SAVE
	 * request is started.
	 */
	private void savePlaylistState() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.action.SAVE", null, this, Podcast19859_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19859_playlist.json");

		Podcast19859_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	/**
	 * The audio service is only bound; BIND_AUTO_CREATE creates it if needed. The cache service is
	 * started as well as bound, with BIND_IMPORTANT, and when already bound it only selects its
	 * files again. Each receiver is registered once, and its field stays set until onStop
	 * unregisters it, so a second onStart does not register it twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, Podcast19859.this, AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (cacheService != null) {
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast19859_cache.dat");
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcast.registerReceiver(cacheReceiver, filter);
			}
		}

		IntentFilter filter;
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast19859.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Order matters: the list is saved unless the manager is already saving or expanding; the sync
	 * task is cancelled before the services go away; the cache save is requested while
	 * cacheService still refers to the service, before the unbind clears it; receivers are
	 * unregistered last.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast19859_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot)null);
		}

		AudioCacheService.requestSaveCache(this, cacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * STATUS_CHANGE redraws the list; DELETED shows a toast only when the uri belongs to this
	 * list; LOADED for either cache file named in cacheConnection reruns the sync and redraws;
	 * ERROR shows any non-empty message.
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
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast19859.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19859_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast19859.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * Every broadcast is ignored unless the service plays this screen's list. State changes redraw
	 * the rows, position changes update the seek bar and time text, and errors go into the status
	 * line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playMode = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * From API 23 (M) on, writing system settings needs the special permission checked by
	 * Settings.System.canWrite; on older versions it is granted at install, so the method returns
	 * true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Request codes 1 to 3 are the ringtone codes passed by setRingtoneWithPermission.
	 * grantResults can be empty when the request was interrupted, so it is length-checked first.
	 * The pending request is cleared on every path, including unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Returns false only when the telephony service exists and reports PHONE_TYPE_NONE; a null
	 * manager counts as having a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * Expands the refresh entry's action view to show progress; when the menu is not built yet,
	 * the request is remembered and applied in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			// Started again once the menu item exists
			refreshAnimating = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later menu build does not start
	 * progress again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * getPreferences is private to this activity; a missing "listIndex" scrolls to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int trackIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(trackIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row; NO_POSITION, such as for an empty list, is stored as 0.
	 * The list's state name and current index are written in the same commit.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int firstVisibleRowPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleRowPosition == RecyclerView.NO_POSITION) {
				firstVisibleRowPosition = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor settingsEditor = settings.edit();
				if (settingsEditor != null) {
					settingsEditor.putInt("listIndex", firstVisibleRowPosition);
					if (playlist != null) {
						settingsEditor.putString("playerState", playlist.state.name());
						settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					settingsEditor.commit();
				}
			}
		}
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can restore it, and the title view is
	 * looked up lazily because onStop drops it.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * OFF when there is no list or the list has no repeat mode.
	 */
	private RepeatMode currentRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	/**
	 * Supplies the audio_main layout; onCreate looks up R.id.recycler right after super.onCreate,
	 * so these views must be in place by then.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
