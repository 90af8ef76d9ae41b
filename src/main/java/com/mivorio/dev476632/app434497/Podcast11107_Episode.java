/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart loads the playlist and the track, binds the audio playback
 * service and the audio cache service, and registers three local broadcast receivers; onStop
 * undoes each of these steps. The two service connections sync the activity's playlist with the
 * service's copy and restore saved progress. The receivers turn playback state, position, download
 * and cache events into updates of the seek bar, play/pause buttons, status text and menus.
 * trackIndex is the shared key: most checks compare it with the service's track index and the
 * playlist's current index to decide whether an event concerns the episode on screen.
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
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;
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
 * Activity that plays the audio associated with the podcast episode object passed to the activity.
 */
public class Podcast11107_Episode extends MivorioActivity {

	/**
	 * Static, so all instances of this screen share it; it is used only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Static switch that must be true before download entries are offered in the context menu or
	 * shown in the options menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Stays -1 until onCreate looks up this screen's index in the app's activity list; loadTrack
	 * then passes it to AppUtils.getAppName.
	 */
	int analyticsId = -1;
	/**
	 * Position of the shown episode in playlist, or -1 while no track is loaded. loadTrack sets it
	 * only after the item is found, and onCreate restores it from the saved state.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Mode used by the play button and the context play entry. onStart replaces it each time with
	 * the default from PodcastPreferences.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Set when a bind is requested and cleared only in onStop. Without it, a second onStart could
	 * bind again while the first connection is still pending.
	 */
	private boolean serviceConnecting;
	/**
	 * True only between a successful onServiceConnected and a disconnect or onStop.
	 */
	private boolean serviceBound;
	/**
	 * Playback service instance. It is null until the connection callback delivers it and null
	 * again after a disconnect or onStop, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart registers
	 * a receiver only when its field is null, and onStop unregisters it and clears the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Keeps onStart from starting and binding the cache service a second time before its
	 * connection arrives. onStop resets it only when the service was bound.
	 */
	private boolean cacheServiceStarted;
	private boolean cacheServiceBound;
	/**
	 * Cache service instance. Like audioService, it is null outside a live binding, and every
	 * cache-dependent helper falls back when it is null.
	 */
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Playlist of episodes. It can be swapped for the audio service's own instance when both
	 * describe the same playlist, so later checks see the service's current index.
	 */
	private Playlist playlist;
	/**
	 * Swatch color from the base class, applied to the control strip and the episode header.
	 */
	private int toolbarColor;
	/**
	 * Flipped on each blink tick to alternate the current-time text between invisible and visible.
	 */
	private boolean blinkVisible = true;

	/**
	 * These menu items are captured in onCreateOptionsMenu. They stay null until the options menu
	 * exists, and the update methods skip them until then.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Used in the main layout
	private ProgressBar downloadProgress;
	/**
	 * The view lookups below are cached lazily and looked up again while null. onStop clears
	 * statusText and seekBar, so code that reads these fields directly must check for null.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Used only to delay restoring the status text after a delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starting tint for icons and texts. applyToolbarColor replaces it with the theme color or the
	 * swatch tint.
	 */
	private int iconTint = -536870913;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return  false;
	}

	/**
	 * Title reported to analytics; the click and context handlers also call it.
	 */
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11107_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Looks up the seek bar on first use and keeps it in the field. It returns null when the
	 * layout has no seekbar view, and callers then use the field only after a non-null check.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache service's state for the file wins over the supplied default. NONE, or having no
	 * bound cache service, falls back to the default. Example: DOWNLOADING stays DOWNLOADING,
	 * while NONE with the default PLAYING gives PLAYING.
	 */
	private CacheItem.CacheState resolveItemState(String itemFile, CacheItem.CacheState defaultState) {

		CacheItem.CacheState state = audioCacheService != null ?
				audioCacheService.getState(itemFile) : CacheItem.CacheState.NONE;

		return state != CacheItem.CacheState.NONE  ? state : defaultState;
	}

	/**
	 * Gets the toolbar palette from the base class.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int iconTintColor) {
		// A color of -1 leaves the control strip and header uncolored, but the tint still goes on
		// to applyToolbarColor.
		if(color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			controls = (LinearLayout)findViewById(R.id.episode_header);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(iconTintColor);
	}

	/**
	 * Resolves the tint first. For -1, the text color of the theme referenced by toolbar_theme is
	 * used, and the current tint is kept when that attribute resolves to 0. Any other value is
	 * used as given. The tint then goes to the play and pause icons and to the time, status, track
	 * and date texts.
	 */
	private void applyToolbarColor(int iconTintColor) {
		if(iconTintColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				iconTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else {
			iconTint = iconTintColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null) {
			// SRC_IN keeps the icon's shape but paints it fully in the tint color.
			playButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(iconTint);
		}
		timeView = (TextView)findViewById(R.id.status_text);
		if(timeView != null) {
			timeView.setTextColor(iconTint);
		}
		timeView = (TextView)findViewById(R.id.time_total);
		if(timeView != null) {
			timeView.setTextColor(iconTint);
		}
		timeView = (TextView)findViewById(R.id.track_text);
		if(timeView != null) {
			timeView.setTextColor(iconTint);
		}
		timeView = (TextView)findViewById(R.id.date_text);
		if(timeView != null) {
			timeView.setTextColor(iconTint);
		}
	}

	// Connection to the audio playback service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The binder holds a reference to the service that can already be cleared; in that case
		// the connection is not marked bound. After the seek bar is refreshed, playlists are
		// reconciled. With a local playlist, the service gets it, adopts it, or keeps its own.
		// Without one, the service's playlist is adopted when it belongs to this screen.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// A cleared reference leaves serviceBound false, so onStop still unbinds through
			// serviceConnecting.
			if(audioService == null) {
				return;
			}
			serviceBound = true;

			// Update the widget part of the layout
			setupSeekBar();

			// Sync our playlist & trackIndex with the service
			if (playlist != null) {
				// Transfer the playlist to the service
				// But don't send any transport commands
				Playlist currentlyPreared = audioService.getPlaylist();
				// The service has nothing queued, so it takes this playlist. No play command is
				// sent; playback starts only from startPlayback.
				if (currentlyPreared == null || currentlyPreared.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentlyPreared)) {
					// Use the service's copy of the same playlist
					playlist = currentlyPreared;
				} else {
					// A different playlist replaces the service's only when that playlist is idle.
					// This way, audio that is preparing, playing or paused elsewhere is not
					// interrupted just by opening this screen.
					if (currentlyPreared.state != AudioService.PlaybackState.Preparing
							&& currentlyPreared.state != AudioService.PlaybackState.Playing
							&& currentlyPreared.state != AudioService.PlaybackState.Paused) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Invalidating the menu reruns onPrepareOptionsMenu, so the go-to-current-track
				// item reflects the service that was just reached.
				supportInvalidateOptionsMenu();
				// When the service is paused on this very episode, the time text stops blinking
				// and shows the paused position steadily.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem localItem = playlist.getCurrentItem();

					if (localItem != null && localItem.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// With no local playlist, the service's playlist is taken only when it is
				// non-empty and of player type 2.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
					String clazz = Podcast11107_Episode.this.getClass().getName();
					// Ownership is matched either by exact class name or by the class name
					// containing the playlist's owner name.
					if (clazz.equals(serviceList.activityClassName) || clazz.contains(serviceList.ownerName)) {
						// Sync the Activity with the service
						playlist = serviceList;
						// Loading the service's current index shows the episode it is working on.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// The system calls this when the service process goes away. Clearing audioService sends
		// all later checks down their no-service branches until onStart binds again.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Once bound, the cache service is pointed at the shared cache file and this screen's file
		// is preloaded. Then the status, saved position and menus for the shown episode are
		// refreshed.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11107_cache.dat");
				if (playlist != null) {
					// Make sure the progress and status are up-to-date.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// The cache state of the episode becomes the status label, for example a
						// download still in progress.
						updateStatus(item.uri);

						// Only restore the saved progress when the service isn't on this item
						boolean playServiceOnItem = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;

						// While the playback service plays this episode, its live position is the
						// truth; the saved cache position would move the seek bar backwards or
						// forwards.
						if (!playServiceOnItem) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		// Clearing the reference makes isDownloadable, isDownloading and related helpers return
		// their no-cache results.
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Starting the service keeps it running after onStop unbinds, so playback continues off
	 * screen. The intent also delivers the PLAY command with its extras.
	 */
	private void startAndBindAudioService(Intent intentToFire) {
		startService(intentToFire);
		// A bind is requested only once; when already bound, only the seek bar is refreshed,
		// because startService has delivered the new command.
		if (!serviceBound) {
			serviceConnecting = true;
			bindService(intentToFire, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Adds a menu item to a context menu when the id is not found.
	 * This method prevents the same menu item from being added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		MenuItem downloadAndPlayItem = menu.findItem(id);

		if (downloadAndPlayItem == null) {
			downloadAndPlayItem = menu.add(Menu.NONE, id, Menu.NONE, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its own label. The text
	 * view is looked up on first use.
	 */
	private void setStatusState(CacheItem.CacheState state) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Plays the current episode.
	 * Local or directly playable items are played as they are.
	 * Downloadable items are played from the cache when they are cached; otherwise they are
	 * streamed or downloaded, depending on the play mode.
	 */
	private void startPlayback(PlayMode playMode) {
		// Without a playlist or a valid index for trackIndex, nothing is started.
		if(playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Unlike the connection callback, this replaces the service's playlist unconditionally. It
		// happens before the PLAY intent so that TRACK_INDEX refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}

		// Get the item to be played

		AudioItem item = playlist.getItem(trackIndex);
		if(item == null) {
			return;
		}

		// Local files and assets need neither cache nor network, so they are played directly with
		// the seek bar position.
		if (item.isLocalFile() || item.isAsset()) {
			Intent configureIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			// This needs to be done to be sure we supply the seek position to the service
			int seekTo = getSeekPosition();
			// The seek bar holds milliseconds; the same value is also saved as the cache progress
			// for this uri.
			configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekTo);
			}
			setStatusState(CacheItem.CacheState.PLAYING);
			startAndBindAudioService(configureIntent);
		} else if (!item.isLiveStream() && item.isDownloadable()) {
			// Downloadable items need the cache service to choose between cached copy, stream and
			// download. Without it, only a toast is shown.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			// Play the cached copy
			if (audioCacheService.isCacheAvailable(item.uri)) {
				// Cached copy available: played through the service, resuming at the current seek
				// bar position.
				Intent configureIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
				configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
				// This needs to be done to be sure we supply the seek position to the service
				int seekTo = getSeekPosition();
				configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress(item.uri, seekTo);
				// The label is STREAMING only when the service is already on this file and
				// streaming it; otherwise it is PLAYING.
				CacheItem.CacheState newState = audioService != null &&
						isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
						CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
				setStatusState(newState);
				startAndBindAudioService(configureIntent);
			} else {
				// Either stream the item or download it
				if(playMode == PlayMode.STREAM) {
					// STREAM mode plays from the network through the service, still saving the
					// seek position so the next session can resume there.
					Intent configureIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					// This needs to be done to be sure we supply the seek position to the service
					int seekTo = getSeekPosition();
					configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);
					// The inverse check: the label is PLAYING only when the service already plays
					// this file from cache, and STREAMING otherwise.
					CacheItem.CacheState newState = audioService != null &&
							isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
							CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
					setStatusState(newState);
					startAndBindAudioService(configureIntent);
					return;
				}
				else if(isDownloadable(item.uri)) {
					// Download mode starts a download only when the state allows one, that is,
					// when the item is not queued, downloading, downloaded or playing. The seek
					// position is saved first so playback after the download can resume there.
					String fromUri = item.uri;
					if (fromUri != null && fromUri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setProgress(item.uri, getSeekPosition());
							// A false result from startDownload means the download was not queued;
							// the user sees an error toast.
							if(!audioCacheService.startDownload(fromUri, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play or pause and points a click on the whole buttons container to the
	 * matching action: pause while playing, play otherwise.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			View.OnClickListener clickListener = isPlaying ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(clickListener);
		}
		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An item can be downloaded if it is not queued, not downloading, not downloaded
	 * and not playing.
	 */
	private boolean isDownloadable(String url) {
		// Can't download anything if there's no cache service
		if(audioCacheService == null) {
			return false;
		}
		// Without a cache service the method returns false. Any other state than these four, for
		// example NONE or CANCELLED, counts as downloadable.
		CacheItem.CacheState state = audioCacheService.getState(url);
		return state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Display the episode with the specified index in the current playlist.
	 * This method loads all the episode data and displays the episode information
	 * in the various TextViews in the UI.
	 */
	private void loadTrack(int index) {
		// An index with no item in the playlist leaves trackIndex and the whole display unchanged.
		if(playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if(item == null) {
			return;
		}

		// trackIndex changes only after the item is confirmed, so all later lookups by trackIndex
		// find this item.
		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String pubDate = "";
		// An empty or missing date hides the date line further down.
		if(item.date != null && item.date.length() > 0) {
			// Try to parse the publication date and put it into a readable form
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if(date != null) {
				// Renders the date relative to now with minute resolution and abbreviated units
				// and months.
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				// A date the parser rejects is shown exactly as it came.
				pubDate = item.date;
			}
		}

		// Update the header section
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if(titleView != null) {
			titleView.setText(title);
		}

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		String trackText = "";
		if(trackIndex != -1 && playlist != null) {
			// The position is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
			// x_of_y string.
			trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else if(trackTextView != null) {
			trackTextView.setVisibility(View.GONE);
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		// The date view is hidden when there is no text for it rather than left showing the
		// previous episode's date.
		if(pubDate == null || pubDate.length() <= 0) {
			if(dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		else {
			if(dateTextView != null) {
				dateTextView.setText(pubDate);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if(descriptionView != null) {
			// A null description shows the no_description string instead.
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);
		}

		// Supplemental artist data
		String artist = "";
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		// The artist heading, divider line and text are shown or hidden together.
		if(artist.length() > 0) {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if(artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if(artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		// Update the status based on the cache state
		updateStatus(item.uri);

		// In case this track was previously downloading
		if(getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			// The download bar stays only while this episode is downloading, so a bar left over
			// from the previous episode is hidden.
			hideDownloadProgress();
		}

		// The duration is treated as seconds, while the seek bar works in milliseconds. For
		// example, 90 gives a total time from formatSeconds(90) and a seek bar maximum of 90000.
		if (item.duration > 0) {
			String durationText = TimeFormatter.formatSeconds(item.duration);
			setTotalTime(durationText);
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The saved position is applied after the maximum is set, so a restored progress beyond
		// the old maximum is not clipped.
		restoreProgress(item.uri);
		updateGotoMenuItem();
		updateMenuItems();

		// Sync the play / pause buttons with the current state of the audio service
		syncPlaybackState();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getAppName(this, analyticsId)).append(")");
	}

	/**
	 * Helper method for determining if the activity's playlist is the same as the audio service's playlist
	 */
	private boolean isPlaylistActive() {
		// Used to decide whether this screen may send commands that act on the service's current
		// track.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks the cache to see if the specified file is currently downloading
	 */
	private boolean isDownloading(String fileRef) {
		if(audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(fileRef);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Checks whether the playlist's current index is the track shown by this activity.
	 */
	private boolean isOnCurrentTrack() {
		// True when the playlist's current index is the shown track. It is used with
		// isPlaylistActive to decide whether the go-to-current-track item makes sense.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Compares the supplied file with the uri of the episode shown by this activity.
	 */
	private boolean isCurrentFile(String uri) {
		// An empty or null uri never matches, so events without a file name are ignored.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
	}

	/**
	 * True for QUEUED or DOWNLOADING, and false without a cache service. The cancel entries in the
	 * context and options menus use this.
	 */
	private boolean isQueuedOrDownloading(String fileRef) {
		// Can't download anything if there's no cache service
		if(audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(fileRef);
		return state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds this playlist and is on the shown track, whatever its playback
	 * state.
	 */
	private boolean isCurrentlyLoaded() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.trackIndex == trackIndex);
	}

	/**
	 * Pauses only when the service is on this episode of this playlist. The cache is marked PAUSED
	 * before the PAUSE command goes to the service.
	 */
	private void pausePlayback() {
		if (audioService != null && isPlaylistActive() && playlist != null && audioService.trackIndex == trackIndex) {
			if(audioCacheService != null) {
				String fileName = getCurrentFile();
				audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
			}
			Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(i);
		}
	}

	private void setStatusMessage(String msg) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(msg);
		}
	}

	/**
	 * Returns milliseconds from the seek bar, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns the uri of the shown episode. Without a playlist or item it returns an empty string,
	 * which isCurrentFile never matches.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Falls back to NONE without a cache service.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		if(audioCacheService != null) {
			return audioCacheService.getState(uri);
		}

		return CacheItem.CacheState.NONE;
	}

	/**
	 * Shows the cache state of the specified item in the status text.
	 */
	private void updateStatus(String uri) {
		// Without a cache service the status text is left unchanged.
		if(audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getState(uri);
			setStatusState(cacheState);
		}
	}

	/**
	 * The download bar is visible while progress is below max and hidden when progress reaches it.
	 * For example, 40 of 100 shows the bar and 100 of 100 hides it.
	 */
	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved position is applied. Zero, or having no cache service, leaves the seek
	 * bar and time text as they are.
	 */
	private void restoreProgress(String uri) {
		if(audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if(progress > 0) {
				// Restore the last saved position for this uri
				if(getSeekBar() != null) {
					seekBar.setProgress(progress);
					String progressText = TimeFormatter.formatTime(progress);
					setCurrentTime(progressText);
				}
			}
		}
	}

	/**
	 * Shows only the goToCurrentTrackItem based on whether we're on the current playlist and not on
	 * the playlist's current index.
	 */
	private void updateGotoMenuItem() {
		// The item is null until onCreateOptionsMenu has run.
		if(goToCurrentTrackItem == null) {
			return;
		}
		boolean isGotoVisible = goToCurrentTrackItem.isVisible();
		boolean makeGotoVisible = audioService != null
				&& trackIndex != -1
				&& isPlaylistActive()
				&& !isOnCurrentTrack();

		// The menu is invalidated only on a real change, so frequent calls from loadTrack and
		// state broadcasts do not rebuild the menu each time.
		if(isGotoVisible != makeGotoVisible) {
			goToCurrentTrackItem.setVisible(makeGotoVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Display the supplied text in the text view with the R.id.time_total text view id
	 */
	private void setTotalTime(String timeText) {
		if(timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if(timeTotalText != null) {
			timeTotalText.setText(timeText);
		}
	}

	/**
	 * Make sure the menu reflects the correct state both for the contents of the menu item,
	 * and whether the menu should be visible at all
	 */
	private void updateMenuItems() {
		// Collects visibility changes and invalidates the menu once at the end. Download needs a
		// downloadable, uncached item in a state that allows download; cancel needs DOWNLOADING;
		// delete needs a cached copy.
		boolean requestRefresh = false;
		if(audioCacheService != null && playlist != null) {
			String fileRef = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			// Anything already cached can only be deleted, not downloaded or cancelled.
			boolean isDownloadableViaService = item != null && item.isDownloadable() &&
					!audioCacheService.isCacheAvailable(fileRef);
			if (downloadItem != null) {
				boolean isDownloadVisible = downloadItem.isVisible();
				boolean makeDownloadVisible = isDownloadableViaService && isDownloadable(fileRef);
				if (isDownloadVisible != makeDownloadVisible) {
					downloadItem.setVisible(makeDownloadVisible);
					requestRefresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isCancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean makeCancelDownloadVisible = isDownloadableViaService && isDownloading(fileRef);
				if (isCancelDownloadVisible != makeCancelDownloadVisible) {
					cancelDownloadItem.setVisible(makeCancelDownloadVisible);
					requestRefresh = true;
				}
			}
			if (deleteItem != null) {
				boolean isDeleteVisible = deleteItem.isVisible();
				boolean makeDeleteVisible = audioCacheService.isCacheAvailable(getCurrentFile());
				if (isDeleteVisible != makeDeleteVisible) {
					deleteItem.setVisible(makeDeleteVisible);
					requestRefresh = true;
				}
			}
		}
		else {
			// Without a cache service or playlist, all three cache actions are hidden.
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				requestRefresh = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				requestRefresh = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				requestRefresh = true;
			}
		}
		// A single invalidation covers all three items.
		if(requestRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String timeText) {
		if(timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentText != null) {
			timeCurrentText.setText(timeText);
		}
	}

	/**
	 * Changes the buttons and state text based on the status of the audio playback
	 */
	private void syncPlaybackState() {
		// Nothing is synced until the playback service is bound; the connection callback calls
		// setupSeekBar instead.
		if(audioService == null) {
			return;
		}
		// When the service is on another playlist or track, this screen shows play and does not
		// blink.
		if (!isCurrentlyLoaded()) {
			updateControlButtons(false);
			stopBlink();
			return;
		}

		// The buttons follow the service's isPlaying even when the state below is Preparing.
		updateControlButtons(audioService.isPlaying());

		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		CacheItem.CacheState newCacheState = null;
		// While playing, the status comes from the cache state with PLAYING as the default, so
		// labels such as STREAMING or DOWNLOADING still appear.
		if (playbackState == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			startBlink();
			String currentFile = getCurrentFile();
			newCacheState = resolveItemState(currentFile, CacheItem.CacheState.PLAYING);
		}
		else {
			// While paused, the time text stays steady and the status reads PAUSED.
			if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlink();
				newCacheState = CacheItem.CacheState.PAUSED;
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				// Stopped resets the position to 0:00, blinks the time, and shows the cache state
				// with STOPPED as the default.
				resetProgress();
				startBlink();
				String currentFile = getCurrentFile();
				newCacheState = resolveItemState(currentFile, CacheItem.CacheState.STOPPED);
			}
			else if(playbackState == AudioService.PlaybackState.Preparing) {
				// Preparing leaves the status as is, except for items that must be fetched over
				// the network (downloadable and not cached), which show buffering.
				newCacheState = null;
				startBlink();
				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isDownloadable()
							&& (audioCacheService == null || !audioCacheService.isCacheAvailable(currentItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		if(newCacheState != null) {
			setStatusState(newCacheState);
		}
	}

	/**
	 * Resets both the seek bar and the time text; a missing seek bar still gets the text reset.
	 */
	private void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Posts itself every second while the service plays. It copies the service position into the
	 * seek bar and time text only when the service is on this track. The loop ends once playback
	 * pauses or stops, or when onStop has cleared seekBar or audioService.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// The paused state still gets one final position update before the loop ends.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

				boolean onSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean onThisTrack = onSamePlaylist && (audioService.trackIndex == trackIndex);

				if (onThisTrack) {
					int position = audioService.getPosition();
					// A position of 0 or less shows 0:00 instead of a formatted time.
					if(position > 0) {
						seekBar.setProgress(position);
						String msg = TimeFormatter.formatTime(position);
						setCurrentTime(msg);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Re-posting only while playing means a pause stops the loop, and the next Playing
				// state starts it again through setupSeekBar.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again instead of using getSeekBar, because onStop clears the field. It
	 * needs both the seek bar and the playback service; otherwise it returns without installing
	 * the listener.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean onSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean onThisTrack = onSamePlaylist && (audioService.trackIndex == trackIndex);

		// With the service prepared on this track, the seek bar's range and position come from the
		// service. Otherwise they come from the cache's saved position for the episode.
		if (audioService.isPrepared() && onThisTrack) {
			// The service's duration replaces the maximum that loadTrack derived from the item's
			// duration.
			seekBar.setMax(audioService.getDuration());
			int seekPos = audioService.getPosition();
			if(seekPos > 0) {
				seekBar.setProgress(seekPos);
				String msg = TimeFormatter.formatTime(seekPos);
				setCurrentTime(msg);
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			String durationMsg = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
			setTotalTime(durationMsg);

			if (audioService.isPlaying()) {
				// Starts the once-a-second loop only while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Not on this track: the saved position from the cache is shown, so the user sees
			// where the next play resumes.
			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && item != null) {
				int seekPos = audioCacheService.getProgress(item.uri);
				if(seekPos > 0) {
					// Restore the last saved position for this file
					seekBar.setProgress(seekPos);
					String msg = TimeFormatter.formatTime(seekPos);
					setCurrentTime(msg);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// Without a cache service or item the bar resets to 0, but the time text is left
				// as it was.
				seekBar.setProgress(0);
			}
		}

		// Only user drags act on the seek bar. The service seeks only when it is on this track,
		// but the time text and the saved cache progress update in any case. getSeekPosition then
		// hands the chosen position to the next startPlayback.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean onSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean onThisTrack = onSamePlaylist && (audioService.trackIndex == trackIndex);

					if (onThisTrack) {
						audioService.seekTo(progress);
					}
					String msg = TimeFormatter.formatTime(progress);
					setCurrentTime(msg);
					// Store the current progress with the audio cache service
					if(audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updateControlButtons(audioService.isPlaying() && onThisTrack);
	}

	/**
	 * Stops the blink timer; the time text keeps whatever visibility it last had.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Each tick flips the current-time text between invisible and visible. Nothing happens until
	 * that text view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if(timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.INVISIBLE : View.VISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Blinking starts only after timeCurrentText has been looked up by setCurrentTime. The text is
	 * made visible at the start so each blink begins from a shown state.
	 */
	private void startBlink() {
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the local broadcast manager used by onStart and onStop, inflates the control
		// strip, wires the buttons, and reads the track from the saved state or the intent.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11107_activity_title);

		// The stub receives the episode_controls layout. NO_ID leaves the inflated root with the
		// id from its own layout instead of replacing it with the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View audioControls = stub.inflate();
			if(audioControls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu gives a long press on the play button access to the
			// download, stream, stop and rewind actions.
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The index is looked up only once, while it is still -1.
		if(analyticsId == -1) {
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11107");
		}

		if (savedInstanceState != null) {
			// Read the trackIndex from the bundle
			trackIndex = savedInstanceState.getInt("Track");
			// After a lifecycle event like screen rotation, we can make sure the UI is set up with the correct info
			// by just reloading the current track.
			if(playlist != null && trackIndex != -1) {
				// This reload only takes effect when a playlist is already present; otherwise
				// onStart loads the track from the restored index.
				loadTrack(trackIndex);
			}
		}
		// On first creation with a playlist but no track, the intent's TRACK_INDEX chooses the
		// episode.
		if ((playlist != null) && (trackIndex == -1)) {
			Intent i = getIntent();
			if (i != null) {
				int track = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11107_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		// Loads a banner into the content ad container; onDelayedAdLoad repeats this call.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Set volume control to the playback stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The theme tint is applied right away, before any toolbar swatch arrives.
		applyToolbarColor(-1);
	}

	/**
	 * Play uses the current default mode, which onStart reads from the preferences.
	 */
	private final class PlayClickListener implements ImageButton.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause acts only when the service is on this episode; see pausePlayback.
	 */
	private final class PauseClickListener implements ImageButton.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * The listeners are created with the activity, so onCreate and updateControlButtons can attach
	 * them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();


	/**
	 * Builds the long-press menu for the shown episode. Without a cache service or playlist it has
	 * only the header. The ids 11 to 19 are the ones that onContextItemSelected handles.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null) {
			return;
		}

		// The title is set even when no entries follow.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Show a download button or stream button if the file isn't cached
		if (audioCacheService != null && playlist != null) {
			// A downloadable episode without a cached copy gets download, cancel and stream
			// entries according to its cache state. Other episodes get plain play, pause and stop
			// entries.
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isCacheAvailable(getCurrentFile()) ) {
				// The download entries require the static flag and a cache state that allows a
				// download.
				if (downloadEnabled && isDownloadable(getCurrentFile())) {
					// Allow the user to download this item and play it once downloaded
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				// Cancel is offered for both QUEUED and DOWNLOADING.
				if(isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String fileUri = getCurrentFile();
				CacheItem.CacheState cacheState = audioCacheService != null ?
						audioCacheService.getState(fileUri) : CacheItem.CacheState.NONE;
				// Stream is offered unless the episode is already streaming, downloading,
				// downloaded, playing or paused.
				boolean isStreamable = (cacheState != CacheItem.CacheState.STREAMING &&
						cacheState != CacheItem.CacheState.DOWNLOADING &&
						cacheState != CacheItem.CacheState.DOWNLOADED &&
						cacheState != CacheItem.CacheState.PLAYING &&
						cacheState != CacheItem.CacheState.PAUSED);
				if(isStreamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// Pause and stop appear only when the service is on this track.
				if ((isCurrentlyLoaded()) && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if ((isCurrentlyLoaded()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With a bound service, play is offered unless the service is already playing this
				// track.
				if (audioService != null) {
					if (!isCurrentlyLoaded() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentlyLoaded() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentlyLoaded() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// Without a service isCurrentlyLoaded is false, so play is added here.
					if (!isCurrentlyLoaded() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind is offered only when the seek bar is past the start.
			if((seekBar != null) && (seekBar.getProgress() > 0))
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever a cached copy exists, whichever branch ran above.
			if (audioCacheService.isCacheAvailable(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Inflates the options menu and keeps the four items that other methods toggle.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keeping these references lets updateMenuItems and updateGotoMenuItem change visibility
		// without waiting for the next menu creation.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Share is pinned to the action bar with its icon when enabled and removed from the menu
		// otherwise.
		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs on every invalidation and recomputes all four items from the current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				// Example: the service runs this playlist at index 3 while the screen shows index
				// 1, so the item is visible, and selecting it loads track 3.
				goToCurrentTrackItem.setVisible(onSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Unlike updateMenuItems, this also requires downloadEnabled, and cancel is shown for
		// QUEUED as well as DOWNLOADING.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileRef = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			boolean isDownloadableViaService = item != null && item.isDownloadable()
					&& !audioCacheService.isCacheAvailable(fileRef);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadableViaService && isDownloadable(fileRef));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadableViaService && isQueuedOrDownloading(fileRef));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCacheAvailable(fileRef));
			}
		}
		else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Jumps to the playlist's current index, or shows a toast when there is none or no
			// playlist exists.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentPlaying = playlist.getCurrentIndex();
					if (currentPlaying != -1) {
						loadTrack(currentPlaying);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			// Without a bound cache service, a DOWNLOAD intent starts the service with the uri and
			// autoplay off.
			case R.id.download:
				if(audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else {
					Intent service = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					service.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(service);
				}
				return true;

			// Cancel needs the bound service; without it the selection is consumed and nothing
			// happens.
			case R.id.cancel_download:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Delete falls back to a DELETE intent when no cache service is bound.
			case R.id.delete:
				if(audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					Intent service = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					startService(service);
				}
				return true;

			// The share text is the episode title, then the author, subtitle and formatted date in
			// parentheses (whichever are present, separated by commas), a space and the episode
			// uri. For example, with an author and a parseable date but no subtitle, the
			// parentheses hold the author, a comma and the date.
			case R.id.share: {
				String shareText = "";
				String title = getTitle().toString();
				if(playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if(episode != null) {
						title = episode.title;
						String author = episode.author;
						String subtitle = episode.album;
						String pubDate = episode.date;

						// Empty strings count as missing, so they never produce stray commas.
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						if(hasAuthor || hasSubtitle || hasPubDate) {
							title += " (";

							if(hasAuthor) {
								title += author;

								if(hasSubtitle) {
									title += ", " + subtitle;
								}
								if(hasPubDate) {
									// A date the parser rejects is left out of the parentheses;
									// the other parts stay.
									Date parsed = DateParser.parse(pubDate);
									if(parsed != null) {
										title += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if(hasSubtitle) {
								// We know there's no author
								title += subtitle;
								if(hasPubDate) {
									Date parsed = DateParser.parse(pubDate);
									if(parsed != null) {
										title += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if(hasPubDate) {
								// We know there is no author or subtitle
								Date parsed = DateParser.parse(pubDate);
								if(parsed != null) {
									title += DateUtils.formatDateTime(this, parsed.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						shareText = title + episode.uri;
					}
					title = shareText;
				}
				// The text is wrapped in the listening_to string and sent as a plain-text share.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				Intent intent = share;
				startActivity(intent);
				return true;
			}

			case R.id.preferences: {
				Intent settings = new Intent(this, PodcastPreferences.class);
				startActivity(settings);
				return true;
			}

			// Works only when the service holds this playlist. It seeks to 0 and clears the saved
			// progress of the playlist's current item. The seek bar is reset only when the service
			// is on the shown track.
			case R.id.rewind:
				if(isPlaylistActive()) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentlyLoaded()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					return true;
				}
				return true;

			// Stop goes to the service as an intent, and only while it runs this playlist.
			case R.id.stop:
				if(isPlaylistActive()) {
					Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
					return true;
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the long-press menu ids. Stream, play, and download-and-play with an item break out
	 * to the analytics call below; the other cases return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: {
				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem != null) {

						// The system treats PendingIntents with equal intents and equal request
						// codes as one, so each download-and-play takes a new code from
						// RequestCodes.
						int requestCode = RequestCodes.next();
						// The pending intent plays this track once the download finishes; it goes
						// to the cache service directly or inside the DOWNLOAD intent.
						PendingIntent pendingIntent = Podcast11107.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

						if(audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
						}
						else {
							Intent service = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
							service.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
							service.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(service);
						}
						break;
					}
				}
				return true;
			}

			case 12: {
				if(audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else {
					Intent service = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					service.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(service);
				}
				return true;
			}

			case 13:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// Stream ignores the preferred mode and always streams when the item has no cached
			// copy.
			case 14:
				startPlayback(PlayMode.STREAM);
				break;

			// Play uses the preferred mode, like the play button.
			case 15:
				startPlayback(playbackMode);
				break;

			// Pause is sent only when the service is on this track.
			case 16:
				if (isCurrentlyLoaded()) {
					pausePlayback();
				}
				return true;
			// Stop is sent only when the service runs this playlist.
			case 17:
				if (isPlaylistActive()) {
					Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
					return true;
				}
				return true;

			// Same rewind steps as the options menu.
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentlyLoaded()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					return true;
				}
				return true;

			// Delete, with the DELETE intent as a fallback when no cache service is bound.
			case 19:
				if(audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else {
					Intent service = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					startService(service);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// Reached only by the cases that break out of the switch.
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Reloads the banner when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the blink timer so it does not keep toggling a view of a destroyed screen.
	 */
	@Override
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	/**
	 * Parent screens are read from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The reachability check uses the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Only trackIndex is saved; the playlist itself is fetched again from the playlist manager in
	 * onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Store the trackIndex, which is all we need to sync the trackIndex up with the playlist
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Fetches the shared playlist if none is held and shows the track, then reads the play mode,
	 * binds both services and registers the receivers. The parts that need the services finish in
	 * the connection callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The playlist manager's current playlist is used only when the activity holds none.
		if (playlist == null) {
			playlist = Podcast11107_PlaylistManager.getCurrentPlaylist();
		}

		// A known trackIndex wins; otherwise the intent's TRACK_INDEX is used when present.
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent i = getIntent();
				if (i != null) {
					int track = i.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		// Reading the mode here picks up preference changes made while the screen was stopped.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceConnecting) {
			// Binding does not start the service; the play, pause and stop commands reach it
			// through startService.
			serviceConnecting = true;

			Intent configureIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
			configureIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(configureIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind the audio cache service
		if(!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is both started and bound. When it is still bound from before,
			// only the active and preloaded files are set again.
			cacheServiceStarted = true;
			Intent startIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);

			// Create the connection to the service.
			// Things will be initialized after the service is bound.
			Intent service = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(service, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceBound && audioCacheService != null){
			// Runs only while a cache binding survived, because onStop clears the binding.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11107_cache.dat");
		}

		// Make sure we have receivers set up for events from the audio service
		if (audioServiceReceiver == null) {
			// All three receivers use the local broadcast manager, so only broadcasts sent inside
			// this app reach them.
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if(audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// Before the audio service has connected, this returns early; the connection callback
		// calls it again.
		setupSeekBar();
	}

	/**
	 * Handles a relaunch of this screen with a new intent. It adopts the manager's current
	 * playlist when there is one and loads the intent's track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// Use the updated global playlist
			Playlist updatedPlaylist = Podcast11107_PlaylistManager.getCurrentPlaylist();
			if (updatedPlaylist != null) {
				playlist = updatedPlaylist;
			}
			// The local variable hides the field; loadTrack sets the field itself.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Saves the cache, unbinds both services, unregisters the receivers and drops the view
	 * references, in that order.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The cache is asked to persist before the binding and the reference are cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// serviceConnecting also covers a bind whose connection never arrived, so that bind is
		// released too.
		if (serviceBound || serviceConnecting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceConnecting = false;
			audioService = null;
		}

		// cacheServiceStarted is reset together with the binding, so the next onStart starts and
		// binds the cache service again.
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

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

		// Clean up references to the various UI controls
		statusText = null;
		// Clearing seekBar ends the progress loop at its next tick and makes setupSeekBar look the
		// view up again.
		seekBar = null;
	}

	/**
	 * Turns playback service broadcasts into updates of this screen, acting only on events that
	 * concern the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// State events count only when they come from player type 2, the playlist's current
			// index is this track, and the incoming item is that current item.
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int incomingPlayerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem incomingItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

				boolean matchesCurrent = (incomingPlayerType == 2)
						&& playlist != null && incomingItem != null
						&& playlist.getCurrentIndex() == trackIndex && incomingItem.isSameAs(playlist.getCurrentItem());

				// Any other source resets the screen to the saved position, with play shown and
				// the time blinking.
				if (!matchesCurrent) {
					resetProgress();
					restoreProgress(getCurrentFile());
					updateControlButtons(false);
					startBlink();
					return;
				}

				// valueOf throws for a null or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				// The buttons follow the broadcast state, and the branches below mirror
				// syncPlaybackState.
				updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
				if (playbackState == AudioService.PlaybackState.Playing) {
					setupSeekBar();
					startBlink();
					String fileUri = getCurrentFile();
					CacheItem.CacheState newState = resolveItemState(fileUri, CacheItem.CacheState.PLAYING);
					setStatusState(newState);
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					stopBlink();
					setStatusState(CacheItem.CacheState.PAUSED);
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetProgress();
					startBlink();
					String fileUri = getCurrentFile();
					CacheItem.CacheState newState = resolveItemState(fileUri, CacheItem.CacheState.STOPPED);
					setStatusState(newState);
				} else if(playbackState == AudioService.PlaybackState.Preparing) {
					startBlink();
					if(playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null && currentItem.isDownloadable()
								&& (audioCacheService == null || !audioCacheService.isCacheAvailable(currentItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
					// Preparing returns before the menu check below, which runs only when playback
					// has started.
					return;
				}

				// The menu check runs only when the state is Playing.
				if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
					// Only check the action bar when playback starts.
					// No need to do this for every single event.
					updateGotoMenuItem();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only for the shown episode's file. They move the seek bar
				// and are saved to the cache so a later session resumes there.
				String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if(isCurrentFile(file)) {
					int newPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(newPosition);
						String msg = TimeFormatter.formatTime(newPosition);
						setCurrentTime(msg);
					}
					// Propagate the current seekbar position to the AudioCacheService for saving
					if(audioCacheService != null) {
						audioCacheService.setProgress(file, newPosition);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text isn't shown on this screen
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				// A track change is followed only while the service runs this playlist and the
				// index differs from the shown one.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				if(newTrackIndex != trackIndex && isPlaylistActive()) {
					// Load the new track's info into the display
					loadTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// Errors change the status only while a playback service is bound.
				if(audioService == null) {
					return;
				}

				CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;

				setStatusState(cacheState);
			}
		}
	}

	/**
	 * Turns cache broadcasts into status and menu updates. Each branch handles one action, acts
	 * only on the shown episode's uri (or, for LOADED, on one of this screen's two cache files),
	 * and returns.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A LOADED event for either of the two files set up in the cache connection refreshes
			// the menus; any other file name is ignored.
			if("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if(filename != null) {
					// Only react to the cache files used by this screen
					if(filename.equals("audio_cache.dat")) {
					}
					else if(filename.equals("Podcast11107_cache.dat")) {
					}
					else {
						return;
					}

					updateMenuItems();
				}
				return;
			}

			// A download start for the shown episode refreshes the download and cancel items.
			if("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						(fileUri.equals(getCurrentFile()))) {
					updateMenuItems();
				}
				return;
			}

			// A finished or already-cached download hides the bar, refreshes the menus and marks
			// the episode DOWNLOADED.
			if("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						(fileUri.equals(getCurrentFile()))) {

					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheItem.CacheState.DOWNLOADED);
					// The DOWNLOADED state is stored with the live position when the service is on
					// this track, and alone otherwise.
					if(fileUri != null && audioCacheService != null) {
						// Cache the latest seek position with the updated state
						if(playlist != null) {
							// Without a bound audio service on this track there is no position, so
							// only the DOWNLOADED state is stored.
							int position = isCurrentlyLoaded() ? audioService.getPosition() : -1;
							if(position != -1) {
								audioCacheService.setProgressWithState(fileUri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setState(fileUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
				return;
			}

			// After a delete, the deleted message is shown and a toast appears. 4500 ms later the
			// status goes back to the playback state, or to the cache state when nothing plays or
			// pauses.
			if("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						(fileUri.equals(getCurrentFile()))) {

					setStatusMessage(context.getString(R.string.status_deleted));
					// The delayed task reads the services at run time, so a disconnect during the
					// delay only narrows which state is shown.
					if(handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Show the deleted message for a moment, then return back to the default
								if(audioService != null) {
									if(audioService.isPlaying()) {
										setStatusState(CacheItem.CacheState.PLAYING);
									}
									else if(audioService.isPaused()) {
										setStatusState(CacheItem.CacheState.PAUSED);
									}
									else if(audioCacheService != null) {
										setStatusState(audioCacheService.getState(getCurrentFile()));
									}
								}
								else if(audioCacheService != null) {
									setStatusState(audioCacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast11107_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
				return;
			}

			// A cancelled download sets CANCELLED and refreshes the menus, so download is offered
			// again.
			if("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						(fileUri.equals(getCurrentFile()))) {

					setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
				return;
			}

			// A non-empty error message is shown through the error_message string; otherwise the
			// ERROR label is shown.
			if("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						(fileUri.equals(getCurrentFile()))) {

					String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(message);
					}
					else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
				return;
			}

			// Status changes carry the file under the FILE extra, unlike the other branches, which
			// use FROM_URI.
			if("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if(fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFile())) {
						String statusValue = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
						if (statusValue != null) {
							// valueOf throws for an unknown state name.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);
							setStatusState(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles download progress, cancellation and errors from the file downloader, only for the
	 * shown episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With a known total size, both the status text and the progress bar are updated. With
			// a total of 0 or less, only the bytes read so far appear as text, and the bar is left
			// untouched.
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

					long bytesRead = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
					long bytesSize = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

					if (bytesSize > 0) {
						String progressText = TimeFormatter.formatByteProgress(context, bytesRead, bytesSize, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressText);
						updateDownloadProgress(TimeFormatter.toProgressValue(bytesRead), TimeFormatter.toProgressValue(bytesSize));
					} else {
						String progressText = TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressText);
					}
					updateMenuItems();
				}
				return;
			}

			// A cancellation hides the bar and refreshes the menus.
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}

			// Errors show their message when one is given, and the ERROR label otherwise; the bar
			// is hidden in both cases.
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(message);
					}
					else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}
		}
	}
}
