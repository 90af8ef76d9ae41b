/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, rewind,
 * download or delete it. The activity binds to an audio service for playback and to a cache
 * service for download state and saved positions, and registers local broadcast receivers for both
 * in onStart; onStop releases all of them. A page shows one trackIndex, and most updates first
 * check that the service holds this page's playlist and is on that index, so broadcasts about
 * other tracks only reset the controls. While playing, a runnable polls the position once a
 * second; while paused, a blink timer flashes the current time. Options and context menus offer
 * the same actions, and their visibility comes from the cache state.
 */
package com.mivorio.dev476632.app434497;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * A detail screen built on MivorioActivity hooks: the base class calls setContentView(), the
 * toolbar and parent-check overrides, and onToolbarSwatchReady once toolbar colors are known.
 */
public class Podcast19859_Episode extends MivorioActivity {

	// Settings
	private static boolean downloadEnabled = true;

	// Player type used by this activity when talking to the audio service
	private static final int PLAYER_TYPE_PODCAST = 2;

	// Fields
	int defaultStationId = -1;
	/**
	 * Index of the shown episode within playlist, or -1 before any episode is shown. Only
	 * showTrack assigns it, after confirming the item exists. It is saved and restored under the
	 * key "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Taken from Podcast19859_PlaylistManager or from the audio service. When the service holds an
	 * equal playlist, this field is switched to the service's instance so its current index and
	 * state match playback.
	 */
	private Playlist playlist;
	private boolean shareEnabled = true;
	/**
	 * Default play mode for the play button; onStart re-reads it from PodcastPreferences, so a
	 * changed preference applies on return to this screen.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// Controls
	private ImageButton playButton;
	/**
	 * Views below are looked up lazily by id and kept. seekBar and statusView are cleared in
	 * onStop so they are found again after a restart.
	 */
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	private View buttonsView;
	private SeekBar seekBar;
	private TextView statusView;

	// Options menu items
	private MenuItem downloadItem;
	/**
	 * These items stay null until onCreateOptionsMenu runs, so every method that touches them
	 * checks for null first.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentItem;

	/**
	 * Shown only while the current file is downloading. It is hidden on completion, cancel or
	 * error, or when showTrack finds no download for the file.
	 */
	private ProgressBar downloadProgress;

	// --- Service / broadcast ---
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The system calls this when the service process goes away. Clearing the reference makes
		// every later check treat playback as unavailable until a new bind succeeds.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}

		// Reconciles this page's playlist with the service's. An equal playlist adopts the service
		// instance. An idle service receives this playlist, while one that is preparing, playing
		// or paused on another playlist is left alone. With no local playlist, the service's
		// playlist is adopted only when it belongs to this activity.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service, which can already be cleared. In that
			// case the method returns without marking the connection bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null)
				return;
			serviceBound = true;

			// Runs before the playlist reconciliation below, so the seek bar reflects the service
			// as it was when the bind completed.
			syncSeekBar();

			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// isSamePlaylist compares content, not identity. Switching to the service
					// instance lets later getCurrentIndex calls follow the service's track
					// changes.
					if (playlist.isSamePlaylist(serviceList)) {
						// Same playlist: use the service's instance
						playlist = serviceList;
					} else if (serviceList.state != AudioService.PlaybackState.Preparing
							&& serviceList.state != AudioService.PlaybackState.Playing
							&& serviceList.state != AudioService.PlaybackState.Paused) {
						// Service is idle: hand it our playlist
						audioService.setPlaylist(playlist);
						// The player type tags the service as owned by the podcast player.
						// Receivers and onServiceConnected ignore or skip playlists carrying
						// another type.
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
				} else {
					// Service has no playlist: replace with ours so user can play/stream.
					audioService.setPlaylist(playlist);
					// No playlist, or an empty one, in the service: handing over this playlist
					// lets a later play request start without a second setPlaylist.
					audioService.playerType = PLAYER_TYPE_PODCAST;
				}
				// Rebuilds the options menu so "go to current track" reflects the new connection.
				supportInvalidateOptionsMenu();
				// If service is already paused on this track, blink the current time
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					// Blinks only when the page's current item and the service's current item are
					// the same episode. An index match alone could point at a different playlist's
					// entry.
					AudioItem currentOnPage = playlist.getCurrentItem();
					if (currentOnPage != null && currentOnPage.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
				// A local playlist already existed, so the adoption path below is skipped.
				return;
			}

			// No playlist yet: adopt the service's playlist if it belongs to this activity
			Playlist serviceList = audioService.getPlaylist();
			// Adoption requires a non-empty playlist with the podcast player type, so a playlist
			// started by another kind of player is never shown here.
			if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
				String className = getClass().getName();
				// The owner test accepts an exact activity class name, or any class name that
				// contains the owner name.
				if (className.equals(serviceList.activityClassName)
						|| className.contains(serviceList.ownerName)) {
					// showTrack then sets trackIndex to the service's current index, so the page
					// opens on the episode that is playing.
					playlist = serviceList;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}

	};
	/**
	 * Binding to the cache service gives direct access to cache state and positions. While it is
	 * unbound, downloads and deletes fall back to intents sent with startService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service can also be reached through static calls such as requestSaveCache,
			// which take a possibly null instance.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// cacheBound is set even when the reference turned out empty; the null check below
			// guards its use.
			cacheBound = true;

			if (cacheService != null) {
				// Preload cache files
				cacheService.setActiveFile("audio_cache.dat");
				// Points the service at the shared cache file and preloads this podcast's own
				// cache file.
				cacheService.preloadFile("Podcast19859_cache.dat");

				if (playlist != null) {
					// The status line and saved position can only be filled once the cache service
					// is available, so they are refreshed here and not only in showTrack.
					AudioItem pi = playlist.getItem(trackIndex);
					if (pi != null) {
						updateStatusFor(pi.uri);

						// When the service is playing this very track, the live position from
						// syncSeekBar wins over the stored one.
						boolean nowPlaying = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex;
						if (!nowPlaying) {
							restoreProgress(pi.uri);
						}
					}
					// Menu items depend on the cache state, which was unknown until now.
					refreshMenu();
				}
			}
		}
	};

	/**
	 * Set only by the audio connection callback and reset on disconnect or in onStop.
	 */
	private boolean serviceBound;
	/**
	 * True from bindService until the connection callback or onStop. It stops onStart from binding
	 * twice and lets onStop unbind a request still pending.
	 */
	private boolean serviceStarting;
	private boolean cacheBound;
	/**
	 * Set when onStart has started and bound the cache service. onStop resets it, so the next
	 * onStart binds again.
	 */
	private boolean cacheStarted;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
	 * A null field therefore means "not registered".
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Only the in-process LocalBroadcastManager is used, so the services' broadcasts must go
	 * through the same manager to reach these receivers.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Used for the delayed status restore after a file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polling loop for the playback position. It reposts itself every 1000 ms only while the
	 * service is playing, so a pause or stop ends it; syncSeekBar starts it again.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override public void run() {
			// After onStop nulls seekBar, or after unbinding, the next run does nothing and does
			// not repost, which ends the loop.
			if (seekBar == null || audioService == null) return;
			boolean playing = audioService.isPlaying();
			boolean paused  = audioService.isPaused();
			if (playing || paused) {
				// Only update seekBar and time display when this page's track is active.
				boolean ourPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isThisTrack = ourPlaylistActive && audioService.trackIndex == trackIndex;
				// Polling continues even for another track so the loop survives, but only this
				// page's track updates the bar and time text.
				if (isThisTrack) {
					int pos = audioService.getPosition();
					// A position of 0 or less, for example before the player has started, shows
					// "0:00".
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (playing) {
					seekBar.postDelayed(seekRunnable, 1000L);
				}
			}
		}
	};

	// --- Menu item IDs for programmatic ContextMenu ---
	private static final int PIT_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids, with PIT_DOWNLOAD_AND_PLAY, are added by onCreateContextMenu and handled in
	 * onContextItemSelected. They need only be distinct from each other within that menu.
	 */
	private static final int PIT_DOWNLOAD          = 12;
	private static final int PIT_CANCEL            = 13;
	private static final int PIT_STREAM            = 14;
	private static final int PIT_PLAY              = 15;
	private static final int PIT_PAUSE             = 16;
	private static final int PIT_STOP              = 17;
	private static final int PIT_REWIND            = 18;
	private static final int PIT_DELETE            = 19;

	// --- UI color ---
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Toolbar title color applied as the background of the controls and header, once
	 * onToolbarSwatchReady provides one.
	 */
	private int swatchColor;
	/**
	 * One listener instance each, so updateControls can switch the buttons view between play and
	 * pause without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Prefers the cache service's view of a file over a fallback. For example, a file the cache
	 * reports as DOWNLOADED stays DOWNLOADED while playing, but a NONE state (or no bound service)
	 * yields the given default, such as PLAYING.
	 */
	private CacheItem.CacheState resolveState(String fileName, CacheItem.CacheState defaultState) {
		CacheItem.CacheState stateFromCache = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			stateFromCache = cacheService.getState(fileName);
		}
		return stateFromCache != CacheItem.CacheState.NONE
			? stateFromCache
			: defaultState;
	}

	/**
	 * Tints the play and pause icons and the time, status, track and date texts. DEFAULT_COLOR
	 * means "use the text color of the toolbar theme"; if that theme attribute does not resolve,
	 * the current iconColor stays unchanged.
	 */
	private void applyColors(int color) {
		if (color == DEFAULT_COLOR) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon's shape and replaces only its color.
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView view = (TextView) findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(iconColor);
		}

		view = (TextView) findViewById(R.id.status_text);
		if (view != null) {
			view.setTextColor(iconColor);
		}

		view = (TextView) findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(iconColor);
		}

		view = (TextView) findViewById(R.id.track_text);
		if (view != null) {
			view.setTextColor(iconColor);
		}

		view = (TextView) findViewById(R.id.date_text);
		if (view != null) {
			view.setTextColor(iconColor);
		}
	}

	/**
	 * Backgrounds change only when a swatch was found. Text and icon colors are always reapplied,
	 * with DEFAULT_COLOR falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int actionTextColor) {
		if (titleColor != DEFAULT_COLOR) {  // Only if swatch found
			swatchColor = titleColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);  // Using title color
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(swatchColor);
			}
		}
		applyColors(actionTextColor);
	}

	@Override
	protected void setContentView() {
		// Called by MivorioActivity to install the layout before the view lookups in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static ParentChecker decides, with the given key, whether the parent screen
		// can be reached for up navigation.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of activities that count as parents of this screen, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Sets up views, listeners and colors. Services and receivers wait until onStart because
	 * onStop releases them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers through it.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast19859_activity_title);

		// Inflate the track play controls into the ViewStub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Inflates the episode controls into the stub. The play, pause, buttons and seek bar
			// views only exist after this, so it must run before the lookups below.
			viewStub.setLayoutResource(R.layout.episode_controls);
			int viewId = -1;
			// -1 equals View.NO_ID, which makes the inflated root keep the id given in its own
			// layout.
			viewStub.setInflatedId(viewId);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// registerForContextMenu makes a long press on these views open onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Get default station id
		if (defaultStationId == -1) {
			// Looked up once per instance, since the field starts at -1 and is only set here.
			defaultStationId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast19859");
		}

		if (savedInstanceState != null) {
			// The restored index is shown by onStart, which prefers trackIndex over the intent's
			// TRACK_INDEX extra.
			trackIndex = savedInstanceState.getInt("Track");
			// Refresh the page with the track
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				// Check if a new playlist has been set
				playlist = Podcast19859_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		// onDelayedAdLoad loads the banner into the same container again.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Applies theme colors until onToolbarSwatchReady supplies toolbar colors.
		applyColors(DEFAULT_COLOR);
	}

	/**
	 * Acquires the shared state in order: playlist, shown track, play mode, audio bind, cache
	 * start and bind, receivers, then a seek bar sync. The sync is a no-op until the audio service
	 * connects, and the connection callback repeats it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			// The playlist manager holds the playlist chosen on the list screen. It may be null,
			// and then no track is shown until a service playlist is adopted.
			playlist = Podcast19859_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int displayTrack = -1;
			// A restored or already shown index takes priority over the launching intent, so
			// rotation and returning keep the same episode.
			if (trackIndex != -1) {
				displayTrack = trackIndex;
				showTrack(displayTrack);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					displayTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (displayTrack != -1) {
						showTrack(displayTrack);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The extra tells the service which player is binding; it matches PLAYER_TYPE_PODCAST
			// used elsewhere in this class.
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind to the cache service.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting and binding the cache service keeps it alive after onStop unbinds, so
			// downloads continue in the background.
			startService(serviceIntent);
			// BIND_IMPORTANT asks the system to treat the cache service as important to this
			// foreground client.
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast19859_cache.dat");
		}

		// Start broadcasters
		if (audioReceiver == null) {
			// The filter covers state, now-playing text, position, track change and error
			// broadcasts from the audio service, all handled in AudioServiceReceiver.
			IntentFilter ifr = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			ifr.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifr.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			ifr.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			ifr.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			ifr.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, ifr);
			}
		}

		if (downloadReceiver == null) {
			// Download progress, cancel and error arrive from the file downloader;
			// FileDownloaderReceiver matches them to the shown file by FROM_URI.
			IntentFilter ifr = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
			ifr.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
			ifr.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
			ifr.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
			ifr.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				localBroadcast.registerReceiver(downloadReceiver, ifr);
			}
		}

		if (cacheReceiver == null) {
			// Cache broadcasts carry the file in FROM_URI or FILE and are matched to the shown
			// file by AudioCacheServiceReceiver.
			IntentFilter ifr = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			ifr.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			ifr.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			ifr.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			ifr.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			ifr.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			ifr.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcast.registerReceiver(cacheReceiver, ifr);
			}
		}

		// Finds the seek bar again after onStop cleared it; values are filled only once
		// audioService is set.
		syncSeekBar();
	}

	/**
	 * Releases everything onStart acquired. Both services keep running if they were started,
	 * because only the bindings are dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saves the cache index before the cacheService reference is cleared below.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Unbind from the audio service without stopping it.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
			audioService = null;
		}

		// Don't auto-stop the cache service.

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		// Stop broadcasters
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcast.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// With seekBar null, a seekRunnable already queued returns without reposting, which stops
		// position polling while the screen is hidden.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it does not keep toggling the time view after the activity is
		// gone.
		stopBlink();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate, then shown by onStart.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Handles a new launch of the already running activity, for example from a notification.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras.
			setIntent(intent);
			Playlist playlist = Podcast19859_PlaylistManager.getCurrentPlaylist();
			// A null result keeps the current playlist instead of clearing the page.
			if (playlist != null) {
				this.playlist = playlist;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX (-1) leaves the current episode shown.
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	/**
	 * Keeps references to menu items so onPrepareOptionsMenu, refreshMenu and updateMenuVisibility
	 * can change their visibility later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Cache references to options menu items
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// shareEnabled starts true and is not changed in this class, so share is shown as an
		// action with an icon.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The last argument is passed through to MivorioActivity.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cases that build an intent break out of the switch, and the intent is started below. All
	 * other handled cases return true directly, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			// Jumps the page to the playlist's current index; -1 means nothing is current, which
			// shows a toast instead.
			case R.id.goto_current_track:
				if (playlist != null) {
					int current = playlist.getCurrentIndex();
					if (current != -1) {
						showTrack(current);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			// With a bound cache service the download starts directly. Otherwise an intent carries
			// the file uri and AUTOPLAY false through startService.
			case R.id.download:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
				}
				else {
					Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			// Cancel needs the bound service; without it the command does nothing.
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					startService(serviceIntent);
				}
				return true;
			// Works only while the service holds this playlist. It resets the saved position of
			// the playlist's current item, and the bar only if this page shows that track.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem pi = playlist.getCurrentItem();
						if (pi != null) {
							cacheService.setProgress(pi.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				// Stop goes through an intent so the service handles it as a start command.
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			// Builds "title (artist, album, date) uri". For example, title "Ep", artist "A" and
			// empty album and date give "Ep (A) " followed by the uri. Without a playlist, only
			// the activity title is shared.
			case R.id.share:
				String text = "";
				String name = "";
				if (playlist != null) {
					AudioItem pi = playlist.getItem(trackIndex);
					if (pi != null) {
						name = pi.title;
						String cast1 = pi.artist;
						String cast2 =  pi.album;
						String castDate = pi.date;
						boolean hasCast1 = cast1 != null && cast1.length() > 0;
						boolean hasCast2 = cast2 != null && cast2.length() > 0;
						boolean hasCastDate = castDate != null && castDate.length() > 0;
						if (hasCast1 || hasCast2 || hasCastDate) {
							String castText = name + " (";
							if (hasCast1) {
								castText += cast1;
								if (hasCast2) castText += ", " + cast2;
								if (hasCastDate) {
									Date date = DateParser.parse(castDate);
									if (date != null) {
										// FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE gives an
										// abbreviated calendar date in the device locale.
										castText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasCast2) {
								castText += cast2;
								if (hasCastDate) {
									Date date = DateParser.parse(castDate);
									if (date != null) {
										castText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							if (hasCastDate) {
								Date date = DateParser.parse(castDate);
								if (date != null) {
									castText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							name = castText + ")";
						}
						text = name + " ";
						text += pi.uri;
					}
				}
				else {
					text = getTitle().toString();
				}
				// The listening_to string wraps the text; the send intent lets the user pick a
				// sharing app.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				break;
		}
		if (intent != null) {
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The menu is prepared again after every supportInvalidateOptionsMenu call, so this recomputes
	 * visibility from current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// "Go to current" is shown only when the service plays this playlist, a current
				// index exists and it differs from the shown episode.
				gotoCurrentItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Example: a downloadable, uncached file in state NONE shows Download and hides Cancel and
		// Delete. A cached file hides both download commands and shows Delete.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem pi = playlist.getItem(trackIndex);
			// Cache and download commands only apply to items the playlist marks as downloadable.
			boolean isPlayAudio = pi != null && pi.isDownloadable();
			boolean isCached = false;
			if (isPlayAudio) {
				isCached = cacheService.isCacheAvailable(currentFile);
			}
			boolean showDownloadCommands = isPlayAudio && !isCached;
			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadCommands && isNotCaching(currentFile));
			}
			if (cancelDownloadItem != null) {
				// Cancel is offered here while the file is queued or downloading.
				cancelDownloadItem.setVisible(showDownloadCommands && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(isCached);
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sentinel for "no explicit color"; applyColors then reads the toolbar theme.
	 */
	static final int DEFAULT_COLOR = -1;

	/**
	 * Lazily finds the seek bar and keeps it; returns null if the layout has none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows the state's own label.
	 */
	private void setStatus(CacheItem.CacheState state) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (state == CacheItem.CacheState.STOPPED
				|| state == CacheItem.CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Uri of the shown episode, or "" when there is no playlist or the index is invalid. Broadcast
	 * handlers require a non-empty uri, so "" never matches them.
	 */
	private String getCurrentFile() {
		// Determine the current file being displayed
		if (playlist != null) {
			AudioItem pi = playlist.getItem(trackIndex);
			if (pi != null) {
				return pi.uri;
			}
		}
		return "";
	}

	/**
	 * True only when the service holds an equal playlist and is on this page's index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.trackIndex == trackIndex;
	}

	/** True if the given file is the one shown on this page. */
	private boolean isNowPlaying(String currentFile) {
		// A null or empty path never matches, so a position broadcast without a file is ignored.
		return currentFile != null && currentFile.length() > 0
			&& currentFile.equals(getCurrentFile());
	}

	/**
	 * Checks the playlist only, not the index. Used for commands such as stop and rewind that
	 * affect the service whatever page is shown.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isOnCurrentTrack() {
		// Compares the playlist's own current index, which follows the service when the playlist
		// instance is shared with it.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Without a bound cache service every file counts as not queued or downloading.
	 */
	private boolean isQueuedOrDownloading(String currentFile) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(currentFile);
		return state == CacheItem.CacheState.QUEUED
			|| state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String currentFile) {
		// Only DOWNLOADING counts, so a queued file is excluded; refreshMenu uses this for the
		// Cancel item.
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(currentFile);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the file can be downloaded. Without a bound cache service this returns false, so
	 * download commands stay hidden.
	 */
	private boolean isNotCaching(String currentFile) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getState(currentFile);
		return state != CacheItem.CacheState.QUEUED
			&& state != CacheItem.CacheState.DOWNLOADING
			&& state != CacheItem.CacheState.DOWNLOADED
			&& state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Pauses only when the service plays this page's track. The cache is marked PAUSED before the
	 * pause request so the status is already correct when the state broadcast arrives.
	 */
	private void pausePlayback() {
		boolean isActive = audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.trackIndex == trackIndex;
		if (isActive) {
			// Mark the cached file as paused
			if (cacheService != null) {
				cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			// Pause playback
			Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Shows pause while playing and play otherwise. The buttons container gets the matching
	 * listener, so tapping it toggles playback.
	 */
	private void updateControls(boolean now_playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(now_playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(now_playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(now_playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Leaves the status line unchanged while the cache service is unbound.
	 */
	private void updateStatusFor(String fileName) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getState(fileName);
			setStatus(state);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Status text set directly, for progress, error and buffering messages that have no matching
	 * cache state.
	 */
	private void setStatusText(String statusText) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(statusText);
		}
	}

	/**
	 * Plays with the preferred mode from the preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			play(playMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause requests for other tracks are ignored inside pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Updates the status line, progress bar and menu when downloader broadcasts concern the shown
	 * file; broadcasts for other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// PROGRESS
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Is this the current file?
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						// Get the current progress
						long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
						// With a known total the status shows "x of y" and the bar is filled. The
						// bar hides once downloaded reaches total. An unknown total (0) shows only
						// the bytes so far and leaves the bar as it was.
						if (totalBytes > 0) {
							setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
													context.getString(R.string.downloading_x_of_y_bytesize)));

							int downloadedMB = TimeFormatter.toProgressValue(progressBytes);
							int totalMB = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalMB);
								downloadProgress.setProgress(downloadedMB);
								downloadProgress.setVisibility(downloadedMB < totalMB ? View.VISIBLE : View.GONE);
							}
						}
						else {
							// Don't know the total size, just display the amount so far
							setStatusText(TimeFormatter.formatBytes(context, progressBytes,
													context.getString(R.string.downloading_x_bytesize)));
						}
						// Keeps the Download and Cancel items in line with the download now in
						// progress.
						refreshMenu();
					}
				}
			}

			// CANCELLED
			else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Is this the current file?
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						setStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						refreshMenu();
					}
				}
			}

			// ERROR
			else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Is this the current file?
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						String errorText = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
						// A server or I/O message, when present, is shown inside the error text;
						// otherwise the generic ERROR label.
						if (errorText != null && errorText.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorText));
						}
						else {
							setStatus(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						refreshMenu();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service events for the shown file: load, download start and finish, delete,
	 * cancel, error and state change.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED cache
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				// Only the two cache files this screen selects matter; loading either can change
				// which files count as cached.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19859_cache.dat"))) {
					refreshMenu();
				}
			}

			// DOWNLOADING
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						refreshMenu();
					}
				}
			}

			// DOWNLOADED and ALREADY CACHED
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						// A finished download hides the progress bar, refreshes the menu so Delete
						// replaces Download, and shows DOWNLOADED.
						hideDownloadProgress();
						refreshMenu();
						setStatus(CacheItem.CacheState.DOWNLOADED);

						// Update the state of cached file
						if (cacheService != null && fromUri != null && playlist != null) {
							CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
							// If this track is playing, the current position is stored along with
							// the new state so the resume point is kept. A position of -1 stores
							// only the state.
							if (isCurrentTrackActive()) {
								int progress = audioService.getPosition();
								if (progress != -1) {
									cacheService.setProgressWithState(fromUri, progress, state);
								} else {
									cacheService.setState(fromUri, state);
								}
							}
							else {
								cacheService.setState(fromUri, state);
							}
						}
					}
				}
			}

			// DELETED
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						// Shows "deleted" for 4500 ms, then puts back the real status: PLAYING or
						// PAUSED from the service, otherwise the cache state.
						setStatusText(context.getString(R.string.status_deleted));
						// Restore the status after a delay
						if (handler != null) {
							// The delayed runnable reads the service fields when it runs. If both
							// were cleared by onStop by then, only refreshMenu runs, and it hides
							// the cache items.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Set the status
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatus(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatus(CacheItem.CacheState.PAUSED);
										}
										else if (cacheService != null) {
											setStatus(cacheService.getState(getCurrentFile()));
										}
									}
									else if (cacheService != null) {
										setStatus(cacheService.getState(getCurrentFile()));
									}

									// Refresh the state of the options menu
									refreshMenu();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast19859_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}

			// CANCELLED
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						setStatus(CacheItem.CacheState.CANCELLED);
						refreshMenu();
					}
				}
			}

			// ERROR
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						String errorText = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
						if (errorText != null && errorText.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorText));
						}
						else {
							setStatus(CacheItem.CacheState.ERROR);
						}
						refreshMenu();
					}
				}
			}

			// Status changed on file
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// STATUS_CHANGE names the file in FILE, unlike the other cache broadcasts that use
				// FROM_URI.
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (filename != null && filename.length() > 0) {
					String currentFile = getCurrentFile();
					if (filename.equals(currentFile)) {
						String cachestate = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
						if (cachestate != null) {
							// Enum valueOf throws IllegalArgumentException for a name that is not
							// a CacheState.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(cachestate);
							setStatus(state);
							refreshMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors audio service events on this page: playback state, position, track change and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// State changed
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

				// Ignore broadcasts from different players or other tracks
				if (playerType != PLAYER_TYPE_PODCAST
					|| playlist == null
					|| currentItem == null
					|| playlist.getCurrentIndex() != trackIndex
					|| !currentItem.isSameAs(playlist.getCurrentItem())) {
					resetSeekBar();
					restoreProgress(getCurrentFile());
					updateControls(false);
					stopBlink();
					return;
				}

				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				updateControls(state == AudioService.PlaybackState.Playing);

				// Set the activity status
				CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
				// Playing restarts polling, Paused blinks the time, Stopped zeroes the bar. The
				// cache state, where it has one, takes priority over the PLAYING or STOPPED
				// default.
				if (state == AudioService.PlaybackState.Playing) {
					syncSeekBar();
					stopBlink();
					cacheState = resolveState(getCurrentFile(), CacheItem.CacheState.PLAYING);
				}
				else if (state == AudioService.PlaybackState.Paused) {
					startBlink();
					cacheState = CacheItem.CacheState.PAUSED;
				}
				else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlink();
					cacheState = resolveState(getCurrentFile(), CacheItem.CacheState.STOPPED);
				}
				else if (state == AudioService.PlaybackState.Preparing) {
					stopBlink();
					// Show buffering while waiting for online audio that is not cached
					if (playlist != null) {
						AudioItem pi = playlist.getItem(trackIndex);
						if (pi != null && pi.isDownloadable()
								&& (cacheService == null || !cacheService.isCacheAvailable(pi.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
				// NONE means the status line keeps what was set above, such as the buffering text.
				if (cacheState != CacheItem.CacheState.NONE) {
					setStatus(cacheState);
				}

				// Show the current track option if needed
				if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
					updateMenuVisibility();
				}
			}

			// Position changed
			else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and time only when the broadcast file is the shown file, and also
				// stores the position in the cache.
				String path = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (isNowPlaying(path)) {
					// Sync the seekbar's position
					int pos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}

					// Sync the cached position
					if (cacheService != null) {
						cacheService.setProgress(path, pos);
					}
				}
			}

			// Now playing text has changed
			else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}

			// Track has changed
			else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				// Load the track if changed
				int track = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				if (track != trackIndex && isPlaylistActive()) {
					showTrack(track);
				}
			}

			// Error
			else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// Errors show the ERROR state only while the service is bound.
				if (audioService != null) {
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Fills the page for one playlist index and refreshes status, progress, menu and controls. An
	 * index without an item returns early and leaves trackIndex and the page as they were.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem pi = playlist.getItem(index);
		if (pi == null) {
			return;
		}

		trackIndex = index;

		// Get the item details
		String title = pi.title;
		String description = pi.description;

		String castString = "";
		String castDate = pi.date;
		boolean hasCastDate = castDate != null && castDate.length() > 0;
		// A parsable date is shown relative to now, with minute resolution and abbreviated units.
		// An unparsable date string is shown as it is.
		if (hasCastDate) {
			Date date = DateParser.parse(castDate);
			Date now = new Date();
			if (date != null) {
				CharSequence dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
					now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				castString = dateText.toString();
			}
			else {
				castString = castDate;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The track label uses trackIndex plus one; index 0 in a 12-item playlist gives the
			// arguments 1 and 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (castString != null && castString.length() > 0) {
			if (textView != null) {
				textView.setText(castString);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			if (description == null) {
				// A missing description shows a placeholder text.
				description = getString(R.string.no_description);
			}
			textView.setText(description);
		}

		// Add guest names if needed
		TextView headingView = (TextView) findViewById(R.id.artist_heading);
		View lineView = findViewById(R.id.artist_line);
		TextView dataView = (TextView) findViewById(R.id.artist_text);
		String guests = "";
		if (guests != null && guests.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (dataView != null) {
				dataView.setText(guests);
				dataView.setVisibility(View.VISIBLE);
			}
		}
		else {
		 	if (headingView != null) {
		 		headingView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
		 	if (dataView != null) {
		 		dataView.setVisibility(View.GONE);
			}
		}

		// Set the page's state (playing, uncached, etc)
		String fileName = pi.uri;

		updateStatusFor(fileName);

		// The progress bar stays only while this file is downloading; FileDownloaderReceiver then
		// keeps updating it.
		boolean isDownloadingFile = getCacheState(fileName) == CacheItem.CacheState.DOWNLOADING;
		if (!isDownloadingFile) {
			hideDownloadProgress();
		}

		// duration is passed to formatSeconds, and the bar's max is 1000 times it, the scale of
		// positions from the service. For example, 90 gives a max of 90000. A duration of 0 leaves
		// the previous max.
		if (pi.duration > 0) {
			// Describe the item's total duration
			setTotalTime(TimeFormatter.formatSeconds(pi.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(pi.duration * 1000);
			}
		}
		// Shows the saved position for this file if it is above zero.
		restoreProgress(fileName);

		// Menu visibility depends on the new trackIndex, so it is refreshed after the index
		// changes.
		updateMenuVisibility();
		refreshMenu();
		// Play or pause buttons and the status follow the service when it plays this track.
		refreshControls();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getAppName(this, defaultStationId)).append(")");
	}

	/**
	 * Shows "go to current" when the service plays this playlist on another index. The menu is
	 * invalidated only when visibility changes.
	 */
	private void updateMenuVisibility() {
		if (gotoCurrentItem != null) {
			// Get the current menu state
			boolean currentVisible = gotoCurrentItem.isVisible();

			// Set the menu if needed
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistActive()) {
					newVisible = !isOnCurrentTrack();
				}
			}

			// Update if needed
			if (currentVisible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Lazily finds the total-time view; does nothing if the layout lacks it.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Sets buttons, blink and status from the service's current playback state. It reads the same
	 * mapping as the STATE_CHANGED broadcast and is used when the page changes instead of when
	 * playback does.
	 */
	private void refreshControls() {
		// Refresh the audio controls to show play or pause buttons
		if (audioService != null) {
			// Another track or playlist is active, so this page shows play with no blink.
			if (!isCurrentTrackActive()) {
				updateControls(false);
				stopBlink();
				return;
			}
			// Set the buttons
			updateControls(audioService.isPlaying());

			// Preparing, playing, paused or stopped
			AudioService.PlaybackState playerState = audioService.getPlaybackState();
			CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
			if (playerState == AudioService.PlaybackState.Preparing) {
				// Stop blinking cursor
				stopBlink();

				// Show buffering while waiting for online audio that is not cached
				if (playlist != null) {
					AudioItem pi = playlist.getItem(trackIndex);
					if (pi != null && pi.isDownloadable()
							&& (cacheService == null || !cacheService.isCacheAvailable(pi.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
			else if (playerState == AudioService.PlaybackState.Playing) {
				cacheState = resolveState(getCurrentFile(), CacheItem.CacheState.PLAYING);
				syncSeekBar();

				// Stop blinking cursor
				stopBlink();
			}
			else if (playerState == AudioService.PlaybackState.Paused) {
				// Start blinking cursor
				startBlink();
				
				cacheState = CacheItem.CacheState.PAUSED;
			}
			else if (playerState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();

				cacheState = resolveState(getCurrentFile(), CacheItem.CacheState.STOPPED);
				
				// Stop blinking cursor
				stopBlink();
			}
			if (cacheState != CacheItem.CacheState.NONE) {
				setStatus(cacheState);
			}
		}
	}

	/**
	 * NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String fileName) {
		return cacheService != null
			? cacheService.getState(fileName)
			: CacheItem.CacheState.NONE;
	}

	/**
	 * The bar position passed as SEEK_TO when playback starts, so playback resumes where the bar
	 * stands; 0 when there is no bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Updates download, cancel and delete visibility from the cache state without waiting for the
	 * menu to reopen. The menu is invalidated only if some item actually changed. Cancel here
	 * requires DOWNLOADING, unlike onPrepareOptionsMenu, which also accepts QUEUED.
	 */
	private void refreshMenu() {
		boolean changed = false;
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem pi = playlist.getItem(trackIndex);
			boolean isPlayAudio = pi != null && pi.isDownloadable();
			boolean isCached = false;
			if (isPlayAudio) {
				isCached = cacheService.isCacheAvailable(currentFile);
			}
			boolean showDownloadCommands = isPlayAudio && !isCached;
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean targetVisible = showDownloadCommands && isNotCaching(currentFile);
				if (currentVisible != targetVisible) {
					downloadItem.setVisible(targetVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean targetVisible = showDownloadCommands && isDownloading(currentFile);
				if (currentVisible != targetVisible) {
					cancelDownloadItem.setVisible(targetVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean targetVisible = isCached;
				if (currentVisible != targetVisible) {
					deleteItem.setVisible(targetVisible);
					changed = true;
				}
			}
		}
		else {
			// With no cache service or playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				changed = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				changed = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				changed = true;
				deleteItem.setVisible(false);
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/** Restores the current page's file position from the cache. */
	private void restoreProgress(String fileName) {
		if (cacheService != null) {
			int pos = cacheService.getProgress(fileName);
			// A saved position of 0 or less leaves the bar untouched, unlike syncSeekBar, which
			// sets 0.
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatTime(pos));
			}
		}
	}

	/** Syncs the seek bar with the audio service, or with the cached position when this track is not playing. */
	private void syncSeekBar() {
		// Looks the bar up again on every call instead of reusing the cached field, so it also
		// works after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isThisTrack = isThisPlaylist && audioService.trackIndex == trackIndex;
			// Live values are used only when the service is prepared and on this track. Otherwise
			// the position stored in the cache is shown.
			if (audioService.isPrepared() && isThisTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-a-second polling while playing; the runnable stops itself
					// once playback is no longer playing.
					seekBar.postDelayed(seekRunnable, 1000L);
				}
			}
			else {
				// Not this track: load the position from the cache only
				AudioItem pi = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && pi != null) {
					int pos = cacheService.getProgress(pi.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// The listener is set again on each sync and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act, so setProgress calls from polling and broadcasts never
					// cause a seek.
					if (fromUser && audioService != null) {
						boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isThisTrack = isThisPlaylist && audioService.trackIndex == trackIndex;
						if (isThisTrack) {
							// On another track the drag only stores the position in the cache, and
							// a later play sends it as SEEK_TO.
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
				@Override public void onStartTrackingTouch(SeekBar s) {}
				@Override public void onStopTrackingTouch(SeekBar s) {}
			});
			// Shows pause only while the service is playing this page's track.
			updateControls(audioService.isPlaying() && isThisTrack);
		}
	}

	/** Resets the seek bar and the current time display to zero. */
	private void resetSeekBar() {
		// Uses the cached field when set, so it does not replace a bar found earlier.
		int pos = 0;
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(pos);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Visibility the next blink tick applies; it flips after each tick.
	 */
	private boolean blinkVisible;
	/**
	 * Each tick toggles the current-time view. Until that view has been found, the ticks do
	 * nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Start blinking the current time. */
	private void startBlink() {
		// Called when the service pauses on this track, both from broadcasts and from
		// refreshControls.
		if (blinker != null) {
			blinker.start();
		}
	}

	/** Stop blinking and leave the current time visible. */
	private void stopBlink() {
		// Stops only once the time view exists, and then leaves it visible so a stopped blink
		// never leaves the time hidden.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19859_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Handles the context menu. Stream and Play break to the code after the switch; the other
	 * items return true themselves, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent serviceIntent;
		switch (item.getItemId()) {
			// Downloads the file and plays it when done. The PendingIntent from Podcast19859
			// reopens playback of this playlist at this index. RequestCodes.next() gives it its
			// own request code so it does not replace an earlier pending intent.
			case PIT_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem pi = playlist.getItem(trackIndex);
					if (pi != null) {
						int requestCode = RequestCodes.next();
						PendingIntent intent = Podcast19859.createPlayPendingIntent(this,
														playlist,
														trackIndex,
														pi.title,
														requestCode);
						if (cacheService != null) {
							// The extra arguments request autoplay with the given intent. The
							// unbound path below sends the same request as AUTOPLAY extras.
							cacheService.startDownload(getCurrentFile(), false, true, intent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}
						break;
					}
				}
				// Reached when there is no playlist or item; nothing is downloaded.
				return true;
			case PIT_DOWNLOAD:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case PIT_CANCEL:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case PIT_STREAM:
				// Streams whatever the preferred mode, so the user can play without downloading.
				play(PlayMode.STREAM);
				break;
			case PIT_PLAY:
				play(playMode);
				break;
			case PIT_PAUSE:
				// Pause is sent only when the service plays this page's track.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case PIT_STOP:
				if (isPlaylistActive()) {
					serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case PIT_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem pi = playlist.getCurrentItem();
						if (pi != null) {
							cacheService.setProgress(pi.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case PIT_DELETE:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					Intent deleteCacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteCacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					startService(deleteCacheIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Starts the shown episode. Local assets and files play directly, as do cached downloads. An
	 * uncached download streams in STREAM mode and otherwise starts a download that plays when
	 * done. Live streams and items that are not downloadable do nothing here.
	 */
	private void play(PlayMode playMode) {
		// isValidIndex guards the getItem call and the TRACK_INDEX extra below.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// Set the current playlist
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setUseCache(true);
		}

		AudioItem pi = playlist.getItem(trackIndex);
		if (pi == null) {
			return;
		}

		if (pi.isAsset() || pi.isLocalFile()) {
			// Local asset or local file
			Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

			// Set the activity status
			int seekTo = getSeekProgress();
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
			if (cacheService != null) {
				cacheService.setProgress(pi.uri, seekTo);
			}
			setStatus(CacheItem.CacheState.PLAYING);
			startAndBind(serviceIntent);
		}
		else if (!pi.isLiveStream() && pi.isDownloadable()) {
			// Audio URL
			if (cacheService != null) {
				// Already cached?
				if (cacheService.isCacheAvailable(pi.uri)) {
					Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

					// Set the activity status
					int seekTo = getSeekProgress();
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
					cacheService.setProgress(pi.uri, seekTo);
					// Status is STREAMING if the service is still streaming this same file,
					// otherwise PLAYING from the cache.
					boolean is_streaming = audioService != null
						&& isNowPlaying(audioService.getCurrentItem().uri)
						&& audioService.isStreaming();
					setStatus(is_streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					startAndBind(serviceIntent);
					return;
				}
				if (playMode == PlayMode.STREAM) {
					Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

					// Set the activity status
					int seekTo = getSeekProgress();
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
					cacheService.setProgress(pi.uri, seekTo);
					boolean is_playing = audioService != null
						&& isNowPlaying(audioService.getCurrentItem().uri)
						&& audioService.isPlayingFromCache();
					// Status is PLAYING if the service already plays this file from the cache,
					// otherwise STREAMING.
					setStatus(is_playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
					startAndBind(serviceIntent);
					return;
				}
				// A download already queued, running or finished is not started twice.
				if (isNotCaching(pi.uri)) {
					String fileName = pi.uri;
					if (fileName != null && fileName.length() > 0) {
						// Check if media is mounted
						if (StorageUtils.isExternalStorageAvailable()) {
							// Set the activity status
							cacheService.setProgress(pi.uri, getSeekProgress());

							// Start downloading the file
							if (!cacheService.startDownload(fileName, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							return;
						}
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				// Reached for a downloadable remote item while the cache service is unbound.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts the service so it keeps playing after this screen unbinds. It binds only if not yet
	 * bound; otherwise it syncs the bar right away.
	 */
	private void startAndBind(Intent serviceIntent) {
		// Start and bind to the audio service
		startService(serviceIntent);
		if (!serviceBound) {
			serviceStarting = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// Already bound: sync now
			syncSeekBar();
		}
	}

	/**
	 * Builds the menu for long presses on the play controls. Without a cache service or playlist,
	 * only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem pi = playlist.getItem(trackIndex);
			// For a downloadable file not in the cache, download, cancel, stream, pause and stop
			// are offered according to the file's cache state.
			if (pi != null && pi.isDownloadable() && !cacheService.isCacheAvailable(getCurrentFile())) {
				if (downloadEnabled && isNotCaching(getCurrentFile())) {
					addMenuItem(menu, PIT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, PIT_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, PIT_CANCEL, R.string.audio_context_menu_cancel_download);
				}
				// Show "Stream" unless the file is streaming, downloading, downloaded, playing or paused
				boolean showStream = false;
				// Stream is hidden while the file is streaming, downloading, downloaded, playing
				// or paused, where another command fits better.
				String fileName = getCurrentFile();
				if (cacheService != null) {
					CacheItem.CacheState state = cacheService.getState(fileName);
					showStream = state != CacheItem.CacheState.STREAMING
						&& state != CacheItem.CacheState.DOWNLOADING
						&& state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING
						&& state != CacheItem.CacheState.PAUSED;
				}
				if (showStream) {
					addMenuItem(menu, PIT_STREAM, R.string.audio_context_menu_stream);
				}
				// Pause and Stop need the service to be on this page's track.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, PIT_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, PIT_STOP, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, PIT_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, PIT_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, PIT_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, PIT_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind makes sense only when the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, PIT_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any file that is in the cache.
			if (cacheService.isCacheAvailable(getCurrentFile())) {
				addMenuItem(menu, PIT_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips an id already in the menu, so one item is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			int groupId = 0;
			int order = 0;
			menu.add(groupId, id, order, titleId);
		}
	}

	@Override
	public void onBackPressed() {
		// finish() closes this screen before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Reloads the banner when the base activity signals that ads may load late.
	 */
	@Override
	public void onDelayedAdLoad() {
		// Ads are loaded again when MivorioActivity signals a delayed ad load.
		super.onDelayedAdLoad();

		// Load the advertising if enabled
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

}
