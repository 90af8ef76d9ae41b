/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, rewind,
 * download, cancel or delete it. The activity binds to an audio playback service and an audio
 * cache service in onStart and unbinds in onStop, and registers three local broadcast receivers
 * over the same window. The service connections and the broadcasts drive the seek bar, the
 * play/pause buttons, the status text and which menu entries are visible. currentIndex names the
 * episode on screen and playlist the list it belongs to, and most checks compare these with the
 * service's playlist and trackIndex to decide whether the shown episode is the one loaded in the
 * player. showTrack is the central refresh: it fills the views and then resyncs with both
 * services.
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

import com.mivorio.dev476632.app434497.AudioService.PlaybackState;
import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import java.util.Date;

/**
 * The overridden hooks below (toolbar, menus, analytics, parent navigation, content view) are
 * callbacks from MivorioActivity; this class only supplies values and episode-specific handling
 * for them.
 */
public class Podcast11106_Episode extends MivorioActivity {
	/**
	 * Static, so it is shared by every instance and never changed here. It gates the context
	 * menu's two download entries and every cache entry set in onPrepareOptionsMenu, but not the
	 * cancel entry in the context menu or updateMenuItems.
	 */
	private static boolean downloadEnabled = true;

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;

	/**
	 * Set only by onToolbarSwatchReady, and only when it receives a real color rather than -1.
	 */
	private int toolbarColor;
    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils.getActivityIndex, and showTrack
     * passes it to AppUtils.getAppName.
     */
    int themeColor = -1;

	/**
	 * audioBound turns true only once the connection reports, while audioBindRequested is set as
	 * soon as bindService is called, so onStart does not bind a second time while a connection is
	 * still pending; onStop unbinds if either flag is set and clears both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioService audioService;
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands out a reference that can come back null; in that case the method
			// returns with audioBound still false and nothing else changes.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) return;

			audioBound = true;

			// Done first so the bar shows the service's live position when the service is already
			// on this track, and the stored cache position otherwise.
			refreshSeekBar();

			// Hand this activity's playlist to the service when appropriate
			if (playlist != null) {
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					// The player type 2 is the same value this class passes in every PLAY and
					// START intent, and the else branch below checks for it when adopting the
					// service's list.
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						// Same playlist, use the service's copy
						playlist = serviceList;
					} else if (!(serviceList.state == AudioService.PlaybackState.Preparing
							|| serviceList.state == AudioService.PlaybackState.Playing
							|| serviceList.state == AudioService.PlaybackState.Paused)) {
						// Not currently playing, so use the playlist
						// from this activity
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Update some menu items
				supportInvalidateOptionsMenu();

				// When the service is paused on exactly the track shown, the blinking time display
				// is stopped, matching what syncWithService and the STATE_CHANGED handler do for
				// the Paused state.
				if (audioService != null
						&& playlist.getCurrentIndex() == currentIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					final AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						if (current.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's list, but only for
				// player type 2 and only if the list's recorded owner matches this class by exact
				// class name or by containing ownerName; showTrack then displays the service's
				// current track.
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0
						&& audioService.getPlayerType() == 2) {
					final String activityClassName = Podcast11106_Episode.this.getClass().getName();
					if (activityClassName.equals(serviceList.activityClassName)
							|| activityClassName.contains(serviceList.ownerName)) {
						playlist = serviceList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// audioBindRequested is left set because the binding stays registered with the system,
			// which calls onServiceConnected again if the service comes back.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it
	 * only when null, and onStop unregisters it and clears the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Same request/bound pair as the audio service, except onStop unbinds the cache connection
	 * only when cacheBound is set.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// cacheBound is set before the null check so that onStop still unbinds this connection
			// even when the service reference has gone.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			if (audioCacheService == null) return;
			// The same two calls are repeated in onStart when the cache service is already bound,
			// so they are made on every start of the screen.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11106_cache.dat");

			// With a playlist present, the cache status of the shown episode is displayed and its
			// stored position restored, unless the audio service is already on this track in the
			// same list; then refreshSeekBar has already shown the live position and the stored
			// value must not overwrite it.
			if (playlist != null) {
				AudioItem item = playlist.getItem(currentIndex);
				if (item != null) {
					refreshCacheState(item.uri);

					boolean positionRestored = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex) {
						// The audio service already tracks the position of this track
						positionRestored = true;
					}

					if (!positionRestored) {
						restoreProgress(item.uri);
					}
				}

				// Menu visibility depends on the cache state, which is only known once this
				// service is bound.
				updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Single instances, so updatePlayControls can swap buttonsView's click handler between them
	 * without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static and shared by all instances; used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
	 * use checks for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Toggles the current time display on every tick
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;

	/**
	 * -1 means no episode shown yet. It is saved under "Track" in onSaveInstanceState, and onStart
	 * prefers it over the intent's TRACK_INDEX.
	 */
	private int currentIndex = -1;
	private Playlist playlist;
	/**
	 * Never changed here; while true the share entry is forced onto the toolbar, otherwise it is
	 * removed from the menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * Created with the thread that constructs the activity, the main thread, so the delayed
	 * runnable posted after a delete runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The user's default play mode, reread from preferences on every onStart; it is a PlayMode,
	 * separate from the int player type 2 sent to the service.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Lazy lookup; onStop clears seekBar, so the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Asks the cache for the file's state and falls back to desiredState when the cache is unbound
	 * or reports NONE. Example: a local file the cache does not know gives NONE, so PLAYING is
	 * shown; a remote file the cache reports as STREAMING keeps STREAMING.
	 */
	private CacheItem.CacheState resolveState(String fileName, CacheState desiredState) {
		CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getState(fileName);
		}

		if (state == CacheItem.CacheState.NONE) {
			state = desiredState;
		}

		return state;
	}

	/**
	 * A toolbarFontColor of -1 means no color was supplied, so the color is read from the theme
	 * referenced by R.attr.toolbar_theme. If that attribute is missing (0), iconTint keeps its
	 * previous value. The result tints both play/pause icons and five text views.
	 */
	private void applyColors(int toolbarFontColor) {
		if (toolbarFontColor == -1) {
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarFontColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
				iconTint = toolbarFontColor;
			}
		} else {
			iconTint = toolbarFontColor;
		}

		ImageView tv = (ImageView) findViewById(R.id.play);
		if (tv != null) {
			// SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
			tv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (ImageView) findViewById(R.id.pause);
		if (tv != null) {
			tv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconTint);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(iconTint);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconTint);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(iconTint);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(iconTint);
		}
	}

	/**
	 * startService comes first so the service keeps running after onStop unbinds. If the
	 * connection is already up, onServiceConnected will not fire again, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast11106_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity classes come from a string-array resource rather than from code.
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates the check to the shared static parentChecker with the key "material".
		boolean parentReachable = parentChecker.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Adds the item only when that id is not already in the menu, so an id reachable from two
	 * branches, such as 15, appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, textId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download and play: a PendingIntent for playing this track is built with a fresh
			// request code from RequestCodes.next(), which keeps it distinct from other pending
			// intents for the same component, and is handed to the download. Without a bound cache
			// service, the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
			case 11:
				if (playlist != null) {
					final AudioItem current = playlist.getItem(currentIndex);
					if (current != null) {
						final int downloadCode = RequestCodes.next();
						PendingIntent playIntent = Podcast11106.createPlayPendingIntent(this, playlist, currentIndex, current.title, downloadCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileName(), false, true, playIntent);
						} else {
							Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
							msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
							msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
							startService(msgIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Plain download; the intent fallback carries AUTOPLAY false and no play intent.
			case 12:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileName(), false);
				} else {
					Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
					msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(msgIntent);
				}
				return true;
			// Cancel has no intent fallback, so it does nothing while the cache service is
			// unbound.
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			// Play uses the default mode from preferences, which may start a download; case 14
			// below forces streaming whatever the preference says.
			case 15:
				playEpisode(playerType);
				getActivityTitleForAnalytics();
				return true;
			case 14:
				playEpisode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			// Stop is sent only when the service holds this screen's playlist, even if it is
			// positioned on another track of that list.
			case 17:
				if (isPlaylistActive()) {
					Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP",
							null, this.getApplicationContext(), AudioService.class);
					startService(msgIntent);
				}
				return true;
			case 16:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			// Rewind seeks the service to 0 and clears the stored progress of the playlist's
			// current item, which can differ from the shown episode. The visible bar is reset only
			// when the shown episode is the one loaded in the service.
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress(current.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Delete falls back to a DELETE intent when the cache service is unbound; the DELETED
			// broadcast then updates the screen.
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileName());
				} else {
					final Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
					msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
					startService(msgIntent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls, click and context-menu wiring, the ad and the volume stream.
		// Playlist loading and the display of the episode happen in onStart, which runs after this
		// method.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11106_activity_title);

		// The stub must be inflated before the play, pause and buttons views are looked up,
		// because those views come from the episode_controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID as the inflated id, the inflated view keeps the id set in its own layout
			// instead of being renamed.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Registering for a context menu makes a long press on the play, pause or buttons view
		// open onCreateContextMenu.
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

		if (themeColor == -1) {
			themeColor = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11106");
		}

		final Intent intent;
		// The restored index stays in currentIndex; onStart uses it ahead of the intent's
		// TRACK_INDEX once it has fetched the playlist.
		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentIndex != -1) {
				this.showTrack(currentIndex);
			}
		}

		if (playlist != null && currentIndex == -1) {
			intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11106_PlaylistManager.getCurrentPlaylist();
				this.showTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Theme-derived colors are applied now; onToolbarSwatchReady applies them again when the
		// toolbar colors arrive.
		applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the menu from the shown episode's state. Without a cache service or a playlist,
		// only the header title is set. Local or already cached episodes get play, pause and stop.
		// Remote uncached ones get the download, cancel and stream entries plus pause and stop.
		// Rewind and delete are added in either case.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null) return;
		if (playlist == null) return;

		final AudioItem item = playlist.getItem(currentIndex);
		final boolean isRemote = item != null ? item.isRemote() : false;
		if (isRemote == false || audioCacheService.isCacheAvailable(getCurrentFileName()) == true) {
			// With no audio service, isPlayingCurrentTrack is false, so the condition
			// short-circuits and Play is always offered without calling the service.
			if (audioService == null) {
				if (!isPlayingCurrentTrack() || audioService.isPlaying() != true) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack() || audioService.isPlaying() != true) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying() == true) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else {
			if (downloadEnabled && isDownloadable(getCurrentFileName()) == true) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileName())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			final CacheState state = getCacheState(getCurrentFileName());
			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused; for example NONE or QUEUED allow it.
			final boolean allowStreamPlay = state != CacheState.STREAMING
					&& state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED
					&& state != CacheState.PLAYING
					&& state != CacheState.PAUSED;
			if (allowStreamPlay) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			// isPlayingCurrentTrack being true guarantees audioService is non-null for the calls
			// that follow it.
			if (isPlayingCurrentTrack() && audioService.isPlaying() == true) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered only after the bar has moved past 0.
		if (seekBar != null) {
			if (seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
		}

		if (audioCacheService.isCacheAvailable(getCurrentFileName())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to four items so onPrepareOptionsMenu and updateMenuItems can toggle
		// them later without searching the menu again.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled == true) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		// The banner is loaded again when the base class signals a delayed ad load.
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer so it no longer toggles the time view once the activity is gone.
		stopBlink();
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent == null) return;
		setIntent(intent);
		// If we were previously using a different list, replace it
		Playlist newList = Podcast11106_PlaylistManager.getCurrentPlaylist();
		if (newList != null) {
			playlist = newList;
		}
		int index = intent.getIntExtra("TRACK_INDEX", -1);
		if (index != -1) {
			showTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP",
							null, this.getApplicationContext(), AudioService.class);
					startService(msgIntent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress(current.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileName(), false);
				} else {
					Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
					msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(msgIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileName());
				} else {
					final Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
					msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
					startService(msgIntent);
				}
				return true;
			case R.id.goto_current_track:
				// The toast is reached only on the two failure paths: 0 is never shown, because
				// both paths assign a real message id.
				int errorMessageId = 0;
				// Jump to the currently playing track if we have a playlist
				if (playlist != null) {
					int currentTrackNum = playlist.getCurrentIndex();
					if (currentTrackNum != -1) {
						showTrack(currentTrackNum);
						return true;
					} else {
						errorMessageId = R.string.no_current_track;
					}
				} else {
					errorMessageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri", with each part included only when
				// present and the date included only when it parses. Example: title "Ep 5", artist
				// "Host", no album and a parseable date give "Ep 5 (Host, <short date>) <uri>".
				// Without any metadata it is "Ep 5 <uri>". Without a playlist, the activity title
				// is used instead.
				String trackInfoString = "";

				String subject = this.getTitle().toString();
				
				if (playlist != null) {
					final AudioItem current = playlist.getItem(currentIndex);
					if (current != null) {
						trackInfoString = current.title;
						final String artist = current.artist;
						final String album = current.album;
						final String date = current.date;
						final boolean hasArtist = artist != null && artist.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;
						final boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							trackInfoString += " (";
							if (hasArtist) {
								trackInfoString += artist;
								if (hasAlbum) {
									trackInfoString += (", " + album);
								}
								if (hasDate) {
									Date eventDate = DateParser.parse(date);
									if (eventDate != null) {
										trackInfoString += (", " + DateUtils.formatDateTime(this, eventDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE));
									}
								}
							} else if (hasAlbum) {
								trackInfoString += album;
								if (hasDate) {
									Date eventDate = DateParser.parse(date);
									if (eventDate != null) {
										trackInfoString += (", " + DateUtils.formatDateTime(this, eventDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE));
									}
								}
							} else if (hasDate) {
								Date eventDate = DateParser.parse(date);
								if (eventDate != null) {
									trackInfoString += DateUtils.formatDateTime(this, eventDate.getTime(), DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							trackInfoString += ")";
						}

						trackInfoString += " ";
						trackInfoString += current.uri;
					}
					// With a playlist but no item at currentIndex, the subject ends up as the
					// empty string built above.
					subject = trackInfoString;
				}

				// ACTION_SEND with text/plain lets the system offer any app that accepts shared
				// text; the subject is wrapped in the listening_to string.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));

				startActivity(sendIntent);

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to entry is shown only when the service holds the same playlist, that list has a
		// current track, and that track is not the one shown. Because playlist may be the
		// service's own copy, getCurrentIndex follows playback.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				final boolean hasList = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(hasList && currentTrack != -1 && currentTrack != currentIndex);
			} else {
				// No playlist, or no audio service
				gotoCurrentItem.setVisible(false);
			}
		}
		// Download, cancel and delete need downloads enabled and a bound cache service; download
		// and cancel also a remote item that is not yet cached, delete a cached one.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			final String file = getCurrentFileName();
			final AudioItem item = playlist.getItem(currentIndex);
			// Download and cancel require a remote item that is not yet cached. The state checks
			// then split them: for example, a remote uncached file in state QUEUED hides download
			// and shows cancel.
			final boolean isDownloadable = item != null ? item.isRemote() && !audioCacheService.isCacheAvailable(file) : false;
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFileName()));
			}
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as currentIndex.
		outState.putInt("Track", currentIndex);
	}

	/**
	 * Does nothing while the cache service is unbound, so the status text keeps its previous
	 * value.
	 */
	private void refreshCacheState(String fileName) {
		if (audioCacheService == null) return;
		CacheState state = audioCacheService.getState(fileName);
		showCacheState(state);
	}

	private void showCacheState(CacheState state) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			// STOPPED and READY clear the status line; every other state shows its label.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(state.getLabel(this));
			}
		}
	}

	@Override
	public void onStart() {
		// The steps run in this order: get the playlist, show the saved or requested track, read
		// the default play mode, bind both services, register the receivers, then refresh the seek
		// bar.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast11106_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			final int intentIndex;
			if (currentIndex != -1) {
				intentIndex = currentIndex;
			} else {
				final Intent intent = getIntent();
				// The intent's index is used only when no index was saved or shown before.
				intentIndex = intent != null ? intent.getIntExtra("TRACK_INDEX", -1) : -1;
			}
			if (intentIndex != -1) {
				showTrack(intentIndex);
			}
		}

		// Update the default play type from preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to audio service
		if (audioBound != true && audioBindRequested != true) {
			audioBindRequested = true;
			// The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed;
			// startAndBindAudio later starts it when playback begins.
			Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START",
					null, this.getApplicationContext(), AudioService.class);
			msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (cacheBound != true && cacheBindRequested != true) {
			cacheBindRequested = true;
			Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START",
					null, this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while this screen is bound.
			startService(msgIntent);
			bindService(msgIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// When already bound, onServiceConnected will not run again, so the cache files are
			// set up here instead.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11106_cache.dat");
		}

		// Receivers are registered with LocalBroadcastManager, so they see only broadcasts sent
		// inside this process.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiates a new AudioServiceReceiver
			audioServiceReceiver = new AudioServiceReceiver();
			// Registers the AudioServiceReceiver and its intent filters
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiates a new FileDownloaderReceiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
			// Registers the FileDownloaderReceiver and its intent filters
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, statusIntentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiates a new AudioCacheServiceReceiver
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			// Registers the AudioCacheServiceReceiver and its intent filters
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, statusIntentFilter);
			}
		}

		// After onStop, audioService is null here, so this only looks up the bar; the full refresh
		// happens in onServiceConnected.
		refreshSeekBar();
	}

	private void updateGotoItemVisibility() {
		// Changes the item and invalidates the menu only when visibility actually changes. It is
		// visible when the service is bound, an episode is shown, the service holds this playlist
		// and that list's current track is not the shown one.
		if (gotoCurrentItem != null) {
			final boolean isCurrentlyVisible = gotoCurrentItem.isVisible();
			final boolean shouldBeVisible = audioService != null
					&& currentIndex != -1
					&& isPlaylistActive()
					&& !isCurrentTrack();
			if (isCurrentlyVisible != shouldBeVisible) {
				gotoCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean trackActive = audioService.trackIndex == currentIndex;
			if (playlistActive && trackActive) {
				if (audioCacheService != null) {
					// The cache state is set to PAUSED before the PAUSE intent is sent, so the
					// stored status already matches when the service reports the change.
					audioCacheService.setState(getCurrentFileName(), CacheItem.CacheState.PAUSED);
				}
				Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE",
						null, this.getApplicationContext(), AudioService.class);
				startService(msgIntent);
			}
		}
	}

	private boolean isPlayingCurrentTrack() {
		// True whenever the service is positioned on the shown track in the same list, whether
		// that track is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == currentIndex;
	}

	/**
	 * Plays local files and assets directly. Plays remote files from the cache when cached.
	 * Streams uncached remote files in STREAM mode, and otherwise starts a download. Nothing
	 * happens without a playlist or a valid currentIndex.
	 */
	private void playEpisode(PlayMode playerType) {
		if (playlist == null) return;
		if (playlist.isValidIndex(currentIndex) == false) return;

        // Before choosing a path, the service is given this playlist with caching turned on, so
        // the TRACK_INDEX sent below refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

		final AudioItem item = playlist.getItem(currentIndex);
		if (item == null) return;

		// Local files and assets play directly through the service and need no cache service.
		if (item.isLocalFile() == true || item.isAsset() == true) {
			Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY",
					null, this.getApplicationContext(), AudioService.class);
			// Put in the index of the item to play
			msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentIndex);

            msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

			// Bar values are milliseconds, since showTrack sets the maximum to duration × 1000.
			// Example: a bar at 90000 sends SEEK_TO 90000 and also stores 90000 as the file's
			// progress.
			int seekPosition = getSeekPosition();
			msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			showCacheState(CacheItem.CacheState.PLAYING);
			startAndBindAudio(msgIntent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioCacheService.isCacheAvailable(item.uri)) {
				Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY",
						null, this.getApplicationContext(), AudioService.class);
				// Put in the index of the item to play
				msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentIndex);

				msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

				int seekPosition = getSeekPosition();
				msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);

				audioCacheService.setProgress(item.uri, seekPosition);
				// For a cached file, STREAMING is shown only if the service is already on this
				// file and streaming it; otherwise PLAYING.
				final CacheItem.CacheState newState = audioService != null
						&& isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isStreaming()
								? CacheItem.CacheState.STREAMING
								: CacheItem.CacheState.PLAYING;
				showCacheState(newState);
				startAndBindAudio(msgIntent);
			} else if (playerType == PlayMode.STREAM) {
				Intent msgIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY",
						null, this.getApplicationContext(), AudioService.class);
				// Put in the index of the item to play
				msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentIndex);

				msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

				int seekPosition = getSeekPosition();
				msgIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);

				audioCacheService.setProgress(item.uri, seekPosition);
				final CacheItem.CacheState newState = audioService != null
						&& isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isPlayingFromCache()
								? CacheItem.CacheState.PLAYING
								: CacheItem.CacheState.STREAMING;
				showCacheState(newState);
				startAndBindAudio(msgIntent);
			} else {

				// Download mode: nothing happens if the file is already queued, downloading,
				// downloaded or playing.
				if (isDownloadable(item.uri) == false) return;

				if (item.uri != null && item.uri.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						// The current bar position is stored before the download starts, so a
						// later play can resume from it.
						audioCacheService.setProgress(item.uri, getSeekPosition());
						if (audioCacheService.startDownload(item.uri, true) == false) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private int getSeekPosition() {
		// Returns 0 when the bar cannot be found, so playback then starts from the beginning.
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * False while the cache is unbound; states other than QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING, such as NONE, PAUSED or ERROR, count as downloadable.
	 */
	private boolean isDownloadable(String fileName) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState state = audioCacheService.getState(fileName);
		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) return false;
		return audioCacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState cacheState = audioCacheService.getState(fileName);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Returns NONE while unbound, the same value resolveState treats as "no information".
	 */
	private CacheItem.CacheState getCacheState(String fileName) {
		if (audioCacheService == null) return CacheItem.CacheState.NONE;
		return audioCacheService.getState(fileName);
	}

	private boolean isCurrentFile(String cacheName) {
		// Empty or null names never match, so broadcasts with no file name are ignored even when
		// getCurrentFileName returns "".
		return cacheName != null && cacheName.length() > 0 && cacheName.equals(getCurrentFileName());
	}

	private String getCurrentFileName() {
		// Returns "" when there is no playlist or no item at currentIndex; callers pass that
		// string to the cache service as is.
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void setCurrentTime(String timeStr) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
	}

	private void setTotalTime(String timeStr) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeStr);
		}
	}

	private boolean isCurrentTrack() {
		// Compares against the playlist's current index, which follows playback when playlist is
		// the service's copy.
		return playlist != null ? playlist.getCurrentIndex() == currentIndex : false;
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

	private void showStatus(String statusText) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(statusText);
		}
	}

	/**
	 * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but reads the state directly
	 * from the bound service; showTrack calls it so a newly shown episode reflects playback at
	 * once.
	 */
	private void syncWithService() {
		if (audioService == null) return;
		// A different track or list in the service means this episode is idle: the play button is
		// shown and blinking stops.
		if (!isPlayingCurrentTrack()) {
			updatePlayControls(false);
			stopBlink();
			return;
		}

		updatePlayControls(audioService.isPlaying());

		PlaybackState playStatus = audioService.getPlaybackState();
		if (playStatus == PlaybackState.Playing) {
			refreshSeekBar();
			startBlink();
			showCacheState(resolveState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
		} else if (playStatus == PlaybackState.Paused) {
			stopBlink();
			showCacheState(CacheItem.CacheState.PAUSED);
		} else if (playStatus == PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			showCacheState(resolveState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
		} else if (playStatus == PlaybackState.Preparing) {
			startBlink();

			if (playlist != null) {
				AudioItem item = playlist.getItem(currentIndex);
				// "Buffering" is shown only for remote episodes without a cached copy, because
				// cached playback does not need to buffer.
				if (item != null && item.isRemote() && (audioCacheService == null || audioCacheService.isCacheAvailable(item.uri) != true)) {
					showStatus(getString(R.string.buffering));
				}
			}
		} 
	}

	private void startBlink() {
		// timeCurrentView is looked up lazily by setCurrentTime, so blinking cannot start until
		// the time has been set at least once.
		if (blinker != null && timeCurrentView != null) {
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	private void updateMenuItems() {
		// Each item is changed only when its visibility differs, and the menu is invalidated once
		// at the end. The invalidation makes onPrepareOptionsMenu recompute the same items under
		// its own rules.
		boolean needInvalidate = false;

		if (audioCacheService != null && playlist != null) {
			final String file = getCurrentFileName();
			AudioItem item = playlist.getItem(currentIndex);
			final boolean isDownloadable = item != null ? item.isRemote() && !audioCacheService.isCacheAvailable(file) : false;
			if (downloadItem != null) {
				final boolean oldVisible = downloadItem.isVisible();
				final boolean newVisible = isDownloadable && isDownloadable(file);
				if (oldVisible != newVisible) {
					needInvalidate = true;
					downloadItem.setVisible(newVisible);
				}
			}
			if (cancelDownloadItem != null) {
				final boolean oldVisible = cancelDownloadItem.isVisible();
				// Here only the DOWNLOADING state counts; QUEUED does not.
				final boolean newVisible = isDownloadable && isDownloading(file);
				if (oldVisible != newVisible) {
					needInvalidate = true;
					cancelDownloadItem.setVisible(newVisible);
				}
			}
			if (deleteItem != null) {
				final boolean oldVisible = deleteItem.isVisible();
				final boolean newVisible = audioCacheService.isCacheAvailable(getCurrentFileName());
				if (oldVisible != newVisible) {
					needInvalidate = true;
					deleteItem.setVisible(newVisible);
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				needInvalidate = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				needInvalidate = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				needInvalidate = true;
				deleteItem.setVisible(false);
			}
		}

		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void restoreProgress(String fileName) {
		// Only a positive stored position is applied; 0 leaves the bar and the time text
		// unchanged.
		if (audioCacheService == null) return;

		int savedProgress = audioCacheService.getProgress(fileName);
		if (savedProgress > 0 && getSeekBar() != null) {
			seekBar.setProgress(savedProgress);
			setCurrentTime(TimeFormatter.formatTime(savedProgress));
		}
	}

	private void refreshSeekBar() {
		// Always looks the bar up again, so the field is valid after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

        if (audioService == null) return;

		boolean isCurrentList = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentItem = isCurrentList && audioService.trackIndex == currentIndex;

		// When the service is prepared on this track, its live duration and position are used, and
		// updates continue every 1000 ms while it plays. Otherwise the bar shows the stored cache
		// progress, or 0.
		if (audioService.isPrepared() == true && isCurrentItem == true) {
			// Audio player is active, so use its position and duration
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int totalTime = audioService.getDuration();
			setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Use the information we have from the cache
			AudioItem current = null;
			if (playlist != null) {
				current = playlist.getItem(currentIndex);
			}
			if (audioCacheService != null && current != null) {
				int savedProgress = audioCacheService.getProgress(current.uri);
				if (savedProgress > 0) {
					seekBar.setProgress(savedProgress);
					setCurrentTime(TimeFormatter.formatTime(savedProgress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// Reacts only to user drags. Example: a drag to 30000 while another track plays does not
		// seek the service, but it shows the new time and stores 30000 for the shown file, so the
		// next play starts there via getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) return;
				if (audioService == null) return;

				boolean isCurrentList = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentItem = isCurrentList && audioService.trackIndex == currentIndex;
				if (isCurrentItem) {
					audioService.seekTo(progress);
				}

				setCurrentTime(TimeFormatter.formatTime(progress));
				if (audioCacheService != null) {
					audioCacheService.setProgress(getCurrentFileName(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		// Shows pause only when the service is playing this exact track.
		updatePlayControls(audioService.isPlaying() && isCurrentItem == true);
	}

    /**
     * Default tint, used until applyColors replaces it.
     */
    private int iconTint = 0xDFFFFFFF;

	/**
	 * Exactly one of play and pause is visible, and a tap on buttonsView runs whichever action
	 * matches what is visible.
	 */
	private void updatePlayControls(boolean playingAudio) {
		// Update the play/pause controls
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
			buttonsView.setOnClickListener(playingAudio ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playingAudio ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingAudio ? View.VISIBLE : View.GONE);
		}
	}

	private void showTrack(int pos) {
		// An index with no item leaves everything unchanged, currentIndex included.
		if (playlist == null) return;

		final AudioItem current = playlist.getItem(pos);
		if (current != null) {
			currentIndex = pos;

			String title = current.title;

			String date = current.date;
			if (date != null && date.length() > 0) {
				Date eventDate = DateParser.parse(date);
				Date now = new Date();
				if (eventDate != null) {
					// Dates that parse are shown relative to now, at minute resolution and
					// abbreviated; unparseable dates are shown as the raw string.
					date = DateUtils.getRelativeTimeSpanString(eventDate.getTime(),
							now.getTime(), 
						DateUtils.MINUTE_IN_MILLIS, 
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
			}

			String description = current.description;

			TextView titleView = (TextView) findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(title);
			}

			titleView = (TextView) findViewById(R.id.track_text);
			if (currentIndex != -1 && playlist != null) {
				// The index is 0-based, so for example index 0 in a list of 5 passes 1 and 5 to
				// the x_of_y string.
				String trackString = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
				if (titleView != null) {
					titleView.setText(trackString);
					titleView.setVisibility(View.VISIBLE);
				}
			} else if (titleView != null) {
				titleView.setVisibility(View.GONE);
			}

			// Hide the date if empty
			titleView = (TextView) findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (titleView != null) {
					titleView.setText(date);
					titleView.setVisibility(View.VISIBLE);
				}
			} else if (titleView != null) {
				titleView.setVisibility(View.GONE);
			}

			// Description
			titleView = (TextView) findViewById(R.id.description_text);
			if (titleView != null) {
				titleView.setText(description != null ? description : getString(R.string.no_description));
			}
			
			// Show the artist info if present
			
			TextView artistHeaderView = 
					(TextView) findViewById(R.id.artist_heading);
			View artistLineView = 
					findViewById(R.id.artist_line);

			TextView artistTextView = 
					(TextView) findViewById(R.id.artist_text);
			String artistText = "";
			int contentLength = artistText != null ? artistText.length() : 0;

			// The artist heading, divider and text are shown or hidden together, depending on
			// whether artistText has content.
			if (contentLength > 0) {
				if (artistHeaderView != null) {
					artistHeaderView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(artistText);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeaderView != null) {
					artistHeaderView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			
			refreshCacheState(current.uri);
			boolean isDownloading = getCacheState(current.uri) == CacheItem.CacheState.DOWNLOADING;
			// The download bar is hidden unless a download is running; the next PROGRESS broadcast
			// makes it visible again.
			if (!isDownloading) {
				hideDownloadProgress();
			}

			// current.duration is in seconds and the bar works in milliseconds: 1800 s gives a
			// maximum of 1,800,000.
			if (current.duration > 0) {
				setTotalTime(TimeFormatter.formatSeconds(current.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(current.duration * 1000);
				}
			}
			// This must run after the maximum is set, because a SeekBar clamps progress to its
			// maximum and an older, smaller maximum would cut the restored position.
			restoreProgress(current.uri);
			updateGotoItemVisibility();
			updateMenuItems();
			// Called last so the live playback state overrides the stored progress and the cache
			// label set above.
			syncWithService();

			getActivityTitleForAnalytics();
			new StringBuilder("Podcast (").append(AppUtils.getAppName(this, themeColor)).append(")");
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

	private void resetSeekBar() {
		// Also sets the time text to "0:00" even when the bar cannot be found.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before audioCacheService is cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbind from audio & cache service
		if (audioBound == true || audioBindRequested == true) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cleared so the views are looked up again when the screen next starts.
		statusTextView = null;
		seekBar = null;
	}

	// Runs on UI thread
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null) return;
			if (audioService == null) return;
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isCurrentItem;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.trackIndex == currentIndex) {
						isCurrentItem = true;
					} else {
						isCurrentItem = false;
					}
				} else {
					isCurrentItem = false;
				}

				if (isCurrentItem) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Receive broadcasts from the audio service
	 * All broadcasts are sent only to components in this process
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles playback broadcasts. STATE_CHANGED updates the controls, blink and status only
		 * when the service reports player type 2 and its item is the shown episode; otherwise the
		 * screen is reset to the stored position with the play button showing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A block of code that's called to handle broadcasts of new intents  
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action) == true) {
				String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				if (playerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == currentIndex 
						&& item.isSameAs(playlist.getCurrentItem())) {
					// valueOf turns the broadcast state name back into a PlaybackState constant.
					updatePlayControls(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

					AudioService.PlaybackState playStatus 
							= AudioService.PlaybackState.valueOf(state);
					CacheItem.CacheState status;
					if (playStatus == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						startBlink();
						status = resolveState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
					} else if (playStatus == AudioService.PlaybackState.Paused) {
						stopBlink();
						status = CacheItem.CacheState.PAUSED;
					} else if (playStatus == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						status = resolveState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
					} else if (playStatus == AudioService.PlaybackState.Preparing) {
						// Preparing returns before showCacheState, so the buffering text set here
						// stays on screen; any unknown state also returns without changes.
						startBlink();

						if (playlist != null) {
							AudioItem current = playlist.getItem(currentIndex);
							if (current != null && current.isRemote() && (audioCacheService == null || audioCacheService.isCacheAvailable(current.uri) != true)) {
								showStatus(getString(R.string.buffering));
							}
						}
						return;
					} else {
						return;
					}

					showCacheState(status);

					// Update the go-to-current-track item
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItemVisibility();
					}
				} else {
					resetSeekBar();
					restoreProgress(getCurrentFileName());
					updatePlayControls(false);
					startBlink();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action) == true) {
				// Positions for other files are ignored; a matching one updates the bar and is
				// also stored in the cache, so it survives leaving the screen.
				String completeFileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (isCurrentFile(completeFileName)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(completeFileName, seekPosition);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action) == true) {
				// The screen follows the service to a new track only when the service plays this
				// screen's playlist.
				int newTrack = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				if (newTrack != currentIndex && isPlaylistActive()) {
					showTrack(newTrack);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action) == true) {
				// The ERROR label is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receive broadcasts from the file downloader service
	 * All broadcasts are sent only to components in this process
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles download broadcasts. Each action is first checked against the shown file, and
		 * broadcasts for other files are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A block of code that's called to handle broadcasts of new intents  
			final String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action) == true) {
				final String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileName == null || fileName.length() == 0 || fileName.equals(getCurrentFileName()) == false) return;

				final long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0L);
				final long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0L);

				// With a known total, the status shows "x of y" and the bar shows progress, hiding
				// itself once progress reaches the maximum. With an unknown total, only the
				// downloaded byte count is shown.
				if (totalBytes > 0) {
					showStatus(TimeFormatter.formatByteProgress(context,
							progressBytes,
							totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize)));
					// Converts the long byte counts into int values the ProgressBar can take,
					// using the same conversion for progress and maximum.
					int progress = TimeFormatter.toProgressValue(progressBytes);
					int max = TimeFormatter.toProgressValue(totalBytes);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
					}
				} else {
					showStatus(TimeFormatter.formatBytes(context,
							progressBytes,
							context.getString(R.string.downloading_x_bytesize)));
				}
				updateMenuItems();
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action) == true) {
				final String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileName == null || fileName.length() == 0 || fileName.equals(getCurrentFileName()) == false) return;

				showCacheState(CacheItem.CacheState.CANCELLED);
				hideDownloadProgress();
				updateMenuItems();
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action) == true) {
				final String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileName == null || fileName.length() == 0 || fileName.equals(getCurrentFileName()) == false) return;

				// A message supplied with the error is shown through the error_message string;
				// otherwise the generic ERROR label is used.
				final String messageId = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (messageId == null || messageId.length() == 0) {
					showCacheState(CacheItem.CacheState.ERROR);
				} else {
					showStatus(context.getString(R.string.error_message, messageId));
				}
				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}

	/**
	 * Receive broadcasts from the audio cache service
	 * All broadcasts are sent only to components in this process
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles cache broadcasts for the shown file and refreshes the status line and menu
		 * entries to match.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A block of code that's called to handle broadcasts of new intents  
			final String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action) == true) {
				final String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (fileName != null) {
					// Reacts only when one of the two cache files set up in onServiceConnected and
					// onStart has loaded.
					if (fileName.equals("audio_cache.dat")
							|| fileName.equals("Podcast11106_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action) == true) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) == true
					|| "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) == true) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheState(CacheItem.CacheState.DOWNLOADED);

					// The file is marked DOWNLOADED. If the service is playing or paused on this
					// track, its live position is stored with that state so playback can resume
					// from it.
					if (audioCacheService != null && playlist != null) {
						int seekPosition = -1;
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							seekPosition = audioService.getPosition();
						}
						if (seekPosition != -1) {
							audioCacheService.setProgressWithState(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action) == true) {
				// The "deleted" status stays for 4.5 seconds, then is replaced by the playback
				// state when the service is playing or paused, or by the cache's state otherwise.
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
					showStatus(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying() == true) {
										showCacheState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused() == true) {
										showCacheState(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheState(audioCacheService.getState(getCurrentFileName()));
									}
								} else if (audioCacheService != null) {
									showCacheState(audioCacheService.getState(getCurrentFileName()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The duration 1 equals Toast.LENGTH_LONG.
					Toast.makeText(Podcast11106_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							1).show();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action) == true) {
				final String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileName == null || fileName.length() == 0 || fileName.equals(getCurrentFileName()) == false) return;
				showCacheState(CacheItem.CacheState.CANCELLED);
				updateMenuItems();
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action) == true) {
				final String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileName == null || fileName.length() == 0 || fileName.equals(getCurrentFileName()) == false) return;
				final String messageId = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (messageId == null || messageId.length() == 0) {
					showCacheState(CacheItem.CacheState.ERROR);
				} else {
					showStatus(context.getString(R.string.error_message, messageId));
				}
				updateMenuItems();
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action) == true) {
				// Unlike the other cache actions, this one names the file in the FILE extra, and
				// valueOf maps the STATUS name back to a CacheState constant.
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
					String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
					if (status != null) {
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						showCacheState(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Plays with the default mode from preferences, the same as context menu id 15.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playEpisode(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on the shown track; pausePlayback checks this itself.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarFontColor
			) {
		// -1 means no color was found: the backgrounds are left alone, but applyColors still runs
		// and falls back to the theme color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			View musicControlBar = findViewById(R.id.music_controls);
			if (musicControlBar != null) {
				final LinearLayout scrollingContent = (LinearLayout)musicControlBar;
				scrollingContent.setBackgroundColor(this.toolbarColor);
			}
			final View detailsLayout = findViewById(R.id.episode_header);
			if (detailsLayout != null) {
				((LinearLayout)detailsLayout).setBackgroundColor(this.toolbarColor);
			}
		}
		applyColors(toolbarFontColor);
	}

	/**
	 * Sets the episode layout as the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
