/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download.
 * In onStart it takes the last playlist from Podcast16213_PlaylistManager, renders the chosen
 * track, binds to an audio playback service and an audio cache service, and registers three local
 * broadcast receivers; onStop undoes each of these. Buttons, the options menu and a context menu
 * turn user actions into calls on the bound services, or into service intents when the cache
 * service is not bound. Broadcasts from the services then update the play/pause buttons, seek bar,
 * status text and menu items, each filtered to the shown track through trackIndex and
 * getCurrentUrl.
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

import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import java.util.Date;

/**
 * Most state here is nullable and filled lazily: views are looked up on first use and services
 * exist only while bound, so nearly every method checks for null before acting, and the same UI
 * can be refreshed from several paths in any order.
 */
public class Podcast16213_Episode extends MivorioActivity {
	/**
	 * Shared by every instance; when false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items and the context menu leaves out both download entries.
	 */
	private static boolean canDownload = true;
	/**
	 * Static helper shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	protected ImageButton playButton;
	protected ImageButton pauseButton;
	protected View buttonsView;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Set as soon as bindService is requested, before the connection callback runs; together with
	 * serviceBound it stops onStart and startAudioService from binding twice, and onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBinding;
	/**
	 * True only after onServiceConnected obtained a non-null AudioService from the binder.
	 */
	private boolean serviceBound;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Same role as serviceBinding but for the cache service: set when the bind is requested in
	 * onStart and cleared in onStop.
	 */
	private boolean cacheBindRequested;
	/**
	 * Set in the cache connection callback even if the binder's reference yields null, so
	 * audioCacheService must still be null-checked.
	 */
	private boolean cacheBound;

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; showTrack passes it
	 * to AppUtils.getAppName.
	 */
	int analyticsId = -1;

	/**
	 * Flipped on each tick of blinkTimer to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	private Playlist playlist;
	/**
	 * Index of the episode shown on screen, which can differ from the track the service plays;
	 * compare with playlist.getCurrentIndex() or audioService.trackIndex. It is saved in
	 * onSaveInstanceState.
	 */
	private int trackIndex = -1; // -1 signifies no track
	/**
	 * Overwritten by applyTintColor when a color is passed in or the toolbar theme resolves to a
	 * nonzero id; otherwise it keeps this initial value.
	 */
	private int tintColor = -536870913;
	private int toolbarColor;

	private boolean showShareOption = true;

	/**
	 * Reloaded from PodcastPreferences in every onStart; used by the play button and the CM_PLAY
	 * context item.
	 */
	private PlayMode defaultPlayMode = PlayMode.STREAM;

	/**
	 * Runs the delayed status reset posted after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Bundle key under which trackIndex survives recreation.
	 */
	private static final String SAVE_INSTANCE_KEY_TRACK = "Track";

	/**
	 * Context-menu item ids, handled in onContextItemSelected and kept apart from the R.id
	 * options-menu ids handled in onOptionsItemSelected.
	 */
	private static final int CM_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL_DOWNLOAD = 13;
	private static final int CM_STREAM = 14;
	private static final int CM_PLAY = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_REWIND = 18;
	private static final int CM_DELETE = 19;

	@Override
	protected boolean isParentReachable() {
		// Delegates the up-navigation check to the shared helper with the key "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Looks the seek bar up once and caches it; onStop clears the field, so the next call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Prefers a meaningful cache state over the caller's fallback: if the cache service reports
	 * anything but NONE it wins, otherwise defaultState is returned. For example, while playing a
	 * downloaded file the status reads DOWNLOADED, while for an unknown file, or with the cache
	 * unbound, it reads PLAYING.
	 */
	private CacheState resolveCacheState(String fileName, CacheState defaultState) {
		CacheState state;
		if (audioCacheService != null) {
			state = audioCacheService.getState(fileName);
		} else {
			state = CacheState.NONE;
		}
		if (state != CacheState.NONE) {
			return state;
		}

		return defaultState;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16213_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
		// A primaryColor of -1 means no swatch color, so the controls bar and header keep their
		// layout backgrounds.
		if (primaryColor != -1) {
			// Match the controls bar and header to the toolbar color
			toolbarColor = primaryColor;

			LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsBar != null) {
				musicControlsBar.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerBar = (LinearLayout) findViewById(R.id.episode_header);
			if (headerBar != null) {
				headerBar.setBackgroundColor(toolbarColor);
			}
		}

		// bodyTextColor may also be -1, in which case applyTintColor falls back to the toolbar
		// theme's text color.
		applyTintColor(bodyTextColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * Resolves the tint and applies it to the play/pause icons and the time, status, track and
	 * date texts. A value of -1 triggers a lookup of the toolbar_theme attribute; if that resolves
	 * to 0, tintColor stays unchanged and the previous color is applied again.
	 */
	private void applyTintColor(int defaultTintColor) {
		if (defaultTintColor == -1) {
			// No color given, take it from the toolbar theme
			int themeResID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResID != 0) {
				defaultTintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResID));
				tintColor = defaultTintColor;
			}
		} else {
			tintColor = defaultTintColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN replaces the icon's own color with tintColor while keeping its alpha shape.
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(tintColor);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}

		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(tintColor);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * On connect, reconciles this screen's playlist with the one the service holds, then refreshes
	 * the seek bar, menu and blink state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder's reference may yield null; the method then returns early with
			// serviceBound still false and audioService null.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			updateSeekBar(); // update the seekBar to match the service's state
			if (playlist != null) {
				Playlist currentServicePlaylist = audioService.getPlaylist();
				// Four cases follow: the service has no playlist, so this one is armed; it holds
				// the same playlist, so the service's instance is adopted to share its current
				// index and state; it holds a different idle playlist, which is replaced; or a
				// different playlist is preparing, playing or paused and is left alone.
				if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
					// there is no current active playlist, arm the selected one.
					audioService.setPlaylist(playlist);
					// The same player type value 2 is sent in every PLAY intent built here and is
					// checked on incoming STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentServicePlaylist)) {
					// The selected playlist is the same as the service's playlist, use that one
					playlist = currentServicePlaylist;
				} else if (currentServicePlaylist.state != AudioService.PlaybackState.Preparing
						&& currentServicePlaylist.state != AudioService.PlaybackState.Playing
						&& currentServicePlaylist.state != AudioService.PlaybackState.Paused) {
					// Only arm the service when it is not active, otherwise the current track would be interrupted
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu(); // refresh the action bar menu
				if (audioService != null) {
					// Blinking resumes only when the shown track is the playlist's current track,
					// the service is paused, and the service's current item matches it, so
					// returning to a paused episode shows its time blinking.
					if (playlist.getCurrentIndex() == trackIndex) {
						if ((audioService.state == AudioService.PlaybackState.Paused)) {    // We are paused
							AudioItem plItem = playlist.getCurrentItem();
							if (plItem != null) {
								if (plItem.isSameAs(audioService.getCurrentItem())) {
									startBlink();
								}
							}
						}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist only for
				// player type 2 and only when the playlist was created by this activity class or
				// names an owner contained in its class name.
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist != null && playingPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String currentActivity = getClass().getName();
					if (currentActivity.equals(playingPlaylist.activityClassName) || currentActivity.contains(playingPlaylist.ownerName)) {
						// the service holds an active playlist that belongs to this screen
						playlist = playingPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing audioService makes the null checks across the class skip service calls
			// until a new connection arrives.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The reference can be null here; cacheBound is still set so onStop unbinds.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null) {
				// The same two calls are repeated in onStart when the cache service is already
				// bound.
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast16213_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Status text comes from the cache before any progress is restored.
						refreshCacheStatus(item.uri);

						// Update the progress ONLY if a stream is not actively playing this track.
						boolean showingPlaylist = false;
						if (playlist != null && audioService != null) {
							showingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						}

						// When the service is on this playlist and track, updateSeekBar drives the
						// bar from the live position, so the saved cache progress is applied only
						// otherwise.
						if (!showingPlaylist) {
							restoreDownloadProgress(item.uri);
						}
					}
					// Called whenever a playlist exists, even if the track index has no item, so
					// the menu items are hidden in that case.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Starts the service before binding so it keeps running after this screen unbinds; when
	 * already bound only the seek bar is refreshed.
	 */
	private void startAudioService(Intent serviceRequest) {
		startService(serviceRequest);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceRequest, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Receives playback broadcasts from the audio service and mirrors them on screen for the shown
	 * track only.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String currentPlaybackState = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				// Acts only when player type is 2, the playlist's current index equals the shown
				// track, and the broadcast item matches that current item; any other STATE_CHANGED
				// resets the controls to idle and restores the saved position instead.
				if (playerType == 2 &&
						playlist != null &&
						item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the name of a PlaybackState constant, since valueOf
					// throws for a missing or unknown name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(currentPlaybackState);
					// The pause button shows only in the Playing state; every other state shows
					// play.
					setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing); // Show the pause/stop button
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar(); // update the seekBar to match the service's state
						stopBlink();
						// Shows the cache state if it is more specific, otherwise PLAYING.
						setStatusText(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						// A paused track makes the current time blink.
						startBlink();
						setStatusText(CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						// Stopped moves the seek bar back to zero before the status is updated.
						resetSeekBar();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();

						// If the file is NOT cached let the user know we are buffering
						// otherwise they will not know the service is preparing.
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null) {
								// Buffering is reported only for remote items that are not cached,
								// since a cached file plays without a network wait.
								if (playlistItem.isRemote()) {
									boolean cached = false;
									if (audioCacheService != null) {
										cached = audioCacheService.isCacheAvailable(playlistItem.uri);
									}
									if (!cached) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// When playing, the goto-current-track item may need to appear or hide.
					if (AudioService.PlaybackState.valueOf(currentPlaybackState) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Broadcasts for another player type, playlist or track put the controls back
					// to idle and show this track's saved position.
					resetSeekBar();
					restoreDownloadProgress(getCurrentUrl());
					setPlayPauseVisible(false); // Hide the pause/stop button
					stopBlink();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				String audioFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				// Only positions for the shown URL are applied; each one is also stored in the
				// cache so restoreDownloadProgress and updateSeekBar can show it later.
				if (isPlayingUrl(audioFile)) {
					int seekPos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						// Seek positions are in milliseconds, matching the seek bar max set in
						// showTrack and updateSeekBar.
						setTimeCurrent(TimeFormatter.formatTime(seekPos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioFile, seekPos);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text is not shown on this screen
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to a new track only while the service plays this
				// screen's playlist; a missing extra gives -1, which showTrack ignores because
				// getItem returns null.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives downloader broadcasts; only PROGRESS, CANCELLED and ERROR are handled, each for the
	 * shown URL only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				// Empty or missing URIs and broadcasts for other episodes are ignored.
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
				// With a known total the status reads as progress of total and the progress bar is
				// updated; with an unknown total of 0 only the bytes so far are shown.
				if (totalBytes > 0) {
					String message = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusMessage(message);
					// ProgressBar takes int values, so both byte counts go through the same
					// TimeFormatter conversion.
					int position = TimeFormatter.toProgressValue(progressBytes);
					int total = TimeFormatter.toProgressValue(totalBytes);

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(total);
						downloadProgress.setProgress(position);
						// The bar hides once position reaches total, for example 5000 of 5000
						// gives GONE.
						downloadProgress.setVisibility(position < total ? View.VISIBLE : View.GONE);
					}
				} else {
					String message = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
					setStatusMessage(message);
				}
				updateDownloadMenuItems();
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				setStatusText(CacheState.CANCELLED);
				hideDownloadProgress();
				updateDownloadMenuItems();
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					// A non-empty error message is shown verbatim inside the error_message string;
					// otherwise the generic ERROR label is used.
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					setStatusText(CacheState.ERROR);
				}
				hideDownloadProgress();
				updateDownloadMenuItems();
			}
		}
	}

	/**
	 * Receives audio cache broadcasts and keeps the status text, progress bar and download/delete
	 * menu items in step with the shown URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files named in the cache connection callback trigger a
					// menu refresh.
					if ("audio_cache.dat".equals(fileName) ||
							"Podcast16213_cache.dat".equals(fileName)) {

						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				updateDownloadMenuItems();
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				hideDownloadProgress();
				updateDownloadMenuItems();

				// DOWNLOADED and ALREADY_IN_CACHE are treated alike: progress hidden, menu
				// refreshed, status DOWNLOADED.
				setStatusText(CacheState.DOWNLOADED);

				if (audioCacheService != null) {
					if (playlist != null) {
						// -1 stands for "no position known", used when the audio service is not
						// bound or not on this track. A known position is saved together with the DOWNLOADED state, so
						// the resume point is not lost when the state changes.
						int seekPos = -1;

						// Keep the playback position along with the new state
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							seekPos = audioService.getPosition();
						}

						if (seekPos != -1) {
							audioCacheService.setProgressWithState(fromUri, seekPos, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}

				// The deleted message stays for 4.5 seconds, after which the status returns to
				// PLAYING, PAUSED or the cache state, in that order of preference.
				setStatusMessage(context.getString(R.string.status_deleted));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() { // return the status message to the current state
							if (audioService != null) {
								if (audioService.isPlaying()) {
									setStatusText(CacheState.PLAYING);
								} else if (audioService.isPaused()) {
									setStatusText(CacheState.PAUSED);
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getState(getCurrentUrl()));
								}
							} else if (audioCacheService != null) {
								setStatusText(audioCacheService.getState(getCurrentUrl()));
							}

							updateDownloadMenuItems();
						}
					}, 4500L);
				}

				// The toast uses the activity as context so it shows over this screen.
				Toast.makeText(Podcast16213_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				setStatusText(CacheState.CANCELLED);
				updateDownloadMenuItems();
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					setStatusText(CacheState.ERROR);
				}
				updateDownloadMenuItems();
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				String currentState = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
				if (currentState != null) {
					// The STATUS extra must be a CacheState constant name, or valueOf throws.
					CacheState state = CacheState.valueOf(currentState);
					setStatusText(state);
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the download, cancel and delete items in sync outside of menu preparation. Each item
	 * changes only if its visibility differs, and the menu is invalidated only when something
	 * changed. Example: a remote, uncached track in state DOWNLOADING hides download
	 * (isDownloadable is false), shows cancel and hides delete.
	 */
	private void updateDownloadMenuItems() {
		boolean changed = false;

		// With the cache unbound or no playlist, all three items are hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		} else {
			String fileName = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);

			// The download and cancel items require a remote track that is not yet in the cache,
			// the delete item a cached track. Local tracks never show them.
			boolean downloadVisible = false;
			if (item != null) {
				if (item.isRemote() && !audioCacheService.isCacheAvailable(fileName)) {
					downloadVisible = true;
				}
			}

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean showDownloadItem = downloadVisible && isDownloadable(fileName);
				if (visible != showDownloadItem) {
					downloadItem.setVisible(showDownloadItem);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Here only the DOWNLOADING state shows the cancel item.
				boolean showDownloadItem = downloadVisible && isDownloading(fileName);
				if (visible != showDownloadItem) {
					cancelDownloadItem.setVisible(showDownloadItem);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete follows the cache availability alone, so it shows for cached remote
				// tracks too.
				boolean showDownloadItem = audioCacheService.isCacheAvailable(getCurrentUrl());
				if (visible != showDownloadItem) {
					deleteItem.setVisible(showDownloadItem);
					changed = true;
				}
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * False while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getState(fileName);
		return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
	}

	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		return audioCacheService.getState(fileName) == CacheState.DOWNLOADING;
	}

	/**
	 * False while the cache is unbound; otherwise true for any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean isDownloadable(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getState(fileName);

		return !(state == CacheState.QUEUED ||
				state == CacheState.DOWNLOADING ||
				state == CacheState.DOWNLOADED ||
				state == CacheState.PLAYING);
	}

	/**
	 * Looks the status view up lazily; onStop clears it so a restart finds it again.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Looks the progress bar up lazily, like setStatusMessage does for the status view.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the playback position saved in the cache for this file; a position of 0 or less leaves
	 * the seek bar and time text untouched rather than resetting them.
	 */
	private void restoreDownloadProgress(String fileName) {
		if (audioCacheService != null) {
			// Restore the progress position for this item. If one is not present nothing restores.
			int position = audioCacheService.getProgress(fileName);

			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * Does nothing while the cache is unbound, so the previous status text remains.
	 */
	private void refreshCacheStatus(String fileName) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(fileName);
			setStatusText(state);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void setStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Switches between the play and the pause button.
	 *
	 * @param visible if true the Play button will be hidden and the pause button will be visible.
	 */
	private void setPlayPauseVisible(boolean visible) {
		// Also routes taps on the whole buttons area: to pause while the pause button is shown, to
		// play otherwise.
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
			buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True when the service holds the same playlist, whatever track it is on and whether or not it
	 * is playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True when the playlist's current index is the shown track.
	 */
	private boolean isAtCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Context menus are built on each long press, and this guard keeps an id from being added
	 * twice in one build.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * True whenever the service holds this playlist on the shown track, whether playing, paused or
	 * stopped; callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Compares only with the shown URL; null or empty input is false, and when no track is shown
	 * getCurrentUrl returns an empty string that no non-empty url equals.
	 */
	private boolean isPlayingUrl(String url) {
		if (url != null && url.length() > 0) {
			String current = getCurrentUrl();
			if (url.equals(current)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Plays the shown track in the mode chosen in preferences.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(defaultPlayMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Pauses only when the service is on this playlist and track.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Renders the item at index and makes it the shown track; an index without an item, including
	 * -1, leaves trackIndex and the screen unchanged.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// Set before the UI work because getCurrentUrl, the status helpers and the menu refresh
		// all read trackIndex.
		trackIndex = index;

		// Setup the UI with this track

		String title = item.title;
		String description = item.description;

		String published = "";
		if (item.date != null && item.date.length() > 0) {
			// A parseable date is shown as an abbreviated span relative to now at minute
			// granularity; an unparseable one is shown as the raw string.
			Date pubDate = DateParser.parse(item.date);
			Date now = new Date();

			if (pubDate != null) {
				CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				published = relativeTime.toString();
			} else {
				published = item.date;
			}
		}

		String artist = "";

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Track numbers are shown 1-based, so index 2 in a 10-item playlist reads as 3 of 10.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (published != null && published.length() > 0) {
			if (dateView != null) {
				dateView.setText(published);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}

		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
			// A null description shows the no_description string instead.
			descriptionView.setText(description == null ? getString(R.string.no_description) : description);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		refreshCacheStatus(item.uri);

		// The download progress bar stays visible only while this file is downloading.
		CacheState cacheState = getCacheState(item.uri);
		if (cacheState != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		int songDuration = item.duration;
		// Item duration is in seconds while the seek bar works in milliseconds, so 90 seconds
		// gives a max of 90000; a duration of 0 or less leaves both untouched.
		if (songDuration > 0) {
			setTimeTotal(TimeFormatter.formatSeconds(songDuration));

			// initialize the seek bar here
			if (getSeekBar() != null) {
				seekBar.setMax(songDuration * 1000);
			}
		}
		// Restore the progress position for this item. If one is not present nothing restores.
		restoreDownloadProgress(item.uri);

		// The menu and the play/pause state are refreshed last, after trackIndex and the views
		// match the new item.
		updateGotoTrackItem();
		updateDownloadMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getAppName(this, analyticsId)).append(")");
	}

	private void setTimeCurrent(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * The seek bar position is where playback resumes, passed as SEEK_TO in each PLAY intent; 0
	 * when the bar is not found.
	 */
	private int getSeekPosition() {
		int seekPos = 0;
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}

		return seekPos;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; the broadcast
	 * filters compare incoming URIs against this value.
	 */
	private String getCurrentUrl() {
		String fileName = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				fileName = item.uri;
			}
		}

		return fileName;
	}

	/**
	 * NONE while the cache is unbound.
	 */
	private CacheState getCacheState(String fileName) {
		if (audioCacheService == null) {
			return CacheState.NONE;
		}

		CacheState state = audioCacheService.getState(fileName);
		return state;
	}

	/**
	 * Reads the playback state from the bound service and applies it the way AudioServiceReceiver
	 * applies STATE_CHANGED; when the service is on another track the controls are shown idle.
	 */
	private void syncWithService() {
		if (audioService == null) {
			return;
		}
		if (!isCurrentTrackPlaying()) {
			setPlayPauseVisible(false);
			stopBlink();
			return;
		}

		setPlayPauseVisible(audioService.isPlaying());
		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			setStatusText(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlink();
			setStatusText(CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();
			setStatusText(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlink();

			// If the file is NOT cached let the user know we are buffering
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null && playlistItem.isRemote()
						&& (audioCacheService == null || !audioCacheService.isCacheAvailable(playlistItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Chooses how to play the shown track: local files and assets play directly; live streams and
	 * non-remote items are skipped; remote items need the cache, then play from cache if
	 * available, stream in STREAM mode, or otherwise start a download. Each path records the seek
	 * bar position in the cache first.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Arms the bound service with this playlist before the PLAY intent, so its TRACK_INDEX
		// refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocalFile() || item.isAsset()) {
			// Local items are played directly
			Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			// The position is both sent to the service and stored in the cache, so the cached
			// progress matches where playback resumes.
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			setStatusText(CacheState.PLAYING);
			startAudioService(serviceIntent);
			return;
		}

		if (item.isLiveStream() || !item.isRemote()) {
			return;
		}

		if (audioCacheService == null) {
			// Remote playback needs the cache service for every remaining path, so without it only
			// a toast is shown.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// Check if a cached version of this file is already present
		if (audioCacheService.isCacheAvailable(item.uri)) {
			Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// The status reads STREAMING only when the service is already on this URL and
			// streaming; otherwise PLAYING.
			setStatusText(audioService != null && isPlayingUrl(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
			startAudioService(serviceIntent);
			return;
		}

		if (playMode == PlayMode.STREAM) {
			Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// The status reads PLAYING when the service already plays this URL from cache;
			// otherwise STREAMING.
			setStatusText(audioService != null && isPlayingUrl(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
			startAudioService(serviceIntent);
			return;
		}

		// Otherwise download the file first and let the cache start playback
		if (isDownloadable(item.uri)) {
			String url = item.uri;
			if (url != null && url.length() > 0) {
				// Downloads need external storage; without it only a toast is shown.
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(item.uri, getSeekPosition());
					// A false return means the cache service did not start the download, reported
					// by a toast.
					if (!audioCacheService.startDownload(url, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Records PAUSED in the cache before sending PAUSE, so later status lookups for this URL
	 * report it.
	 */
	private void pausePlayback() {
		if (isCurrentTrackPlaying()) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUrl(), CacheState.PAUSED);
			}

			// Pause playback
			Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// References to the four items are kept so updateDownloadMenuItems and updateGotoTrackItem
		// can toggle them outside menu preparation.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Set an icon in the ActionBar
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto is shown only when the service plays this playlist and its current index is set and
		// differs from the shown track.
		if (gotoCurrentTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlayingTrack = playlist.getCurrentIndex();
				visible = isPlaylistPlaying && (currentPlayingTrack != -1) && (currentPlayingTrack != trackIndex);
			}

			gotoCurrentTrackItem.setVisible(visible);
		}

		if (canDownload && audioCacheService != null && playlist != null) {
			String fileName = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadVisible = false;
			if (item != null) {
				if (item.isRemote() && !audioCacheService.isCacheAvailable(fileName)) {
					downloadVisible = true;
				}
			}

			if (downloadItem != null) {
				boolean showDownloadItem = downloadVisible && isDownloadable(fileName);
				downloadItem.setVisible(showDownloadItem);
			}
			if (cancelDownloadItem != null) {
				// Unlike updateDownloadMenuItems, the cancel item here also shows for a QUEUED
				// download.
				boolean showCancelDownloadItem = downloadVisible && isQueuedOrDownloading(fileName);
				cancelDownloadItem.setVisible(showCancelDownloadItem);
			}
			if (deleteItem != null) {
				boolean showDownloadItem = audioCacheService.isCacheAvailable(getCurrentUrl());
				deleteItem.setVisible(showDownloadItem);
			}
		} else {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast16213_activity_title);

		// The music_controls stub is inflated with episode_controls; with NO_ID the inflated root
		// keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);

			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause start with click listeners and context menus, so a long press on either
		// opens the menu built in onCreateContextMenu.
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

		// Resolved once per instance.
		if (analyticsId == -1) {
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16213");
		}

		// The restored index is displayed in onStart once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(SAVE_INSTANCE_KEY_TRACK);
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16213_PlaylistManager.getLastPlaylist();
				showTrack(trackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyTintColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// A remote, uncached track gets download, cancel and stream options; otherwise the
			// track is local or cached and gets play instead.
			if (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(getCurrentUrl())) {
				if (canDownload && isDownloadable(getCurrentUrl())) {
					addMenuItem(menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				String fileName = getCurrentUrl();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState state = audioCacheService.getState(fileName);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canStream = state != CacheState.STREAMING &&
							state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED &&
							state != CacheState.PLAYING &&
							state != CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, CM_STREAM, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying()) {
						addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
					}
				}

				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
					}
				}
			} else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying()) {
							addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
						}
					}

					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
						}
					}
				}
			}

			// Rewind appears only once the seek bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CM_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete appears for any cached file in either branch above.
			if (audioCacheService.isCacheAvailable(getCurrentUrl())) {
				addMenuItem(menu, CM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent serviceIntent;
		switch (item.getItemId()) {
			case CM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						// A fresh request code keeps this autoplay PendingIntent from matching an
						// existing one with the same intent.
						int pendingIntentId = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast16213.buildPlayPendingIntent(this, playlist, trackIndex, item1.title, pendingIntentId);

						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUrl(), false, true, autoPlayIntent);
						} else {
							serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
							serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(serviceIntent);
						}
						// break leads to the common tail; when the playlist or item is missing,
						// the case returns true without downloading.
						break;
					}
				}
				return true;
			case CM_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				} else {
					serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			case CM_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case CM_STREAM:
				// Forces streaming regardless of the default play mode.
				playTrack(PlayMode.STREAM);
				break;
			case CM_PLAY:
				playTrack(defaultPlayMode);
				break;
			case CM_PAUSE:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case CM_STOP:
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);

					startService(stopIntent);
				}
				return true;
			case CM_REWIND:
				if (isPlaylistPlaying()) {
					// Rewind seeks the service to 0, zeroes the cached progress of the service's
					// current item, and resets the bar only when that item is the shown track.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setTimeCurrent("0:00");
						}
					}
				}
				return true;
			case CM_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// Reached from the break paths of the download-and-play, stream and play cases.
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the track index is saved; the playlist is fetched again from
		// Podcast16213_PlaylistManager in onStart.
		outState.putInt(SAVE_INSTANCE_KEY_TRACK, trackIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();

		// A playlist already held, for example one adopted from the service, is kept; otherwise
		// the last one from the playlist manager is used.
		if (playlist == null) {
			playlist = Podcast16213_PlaylistManager.getLastPlaylist();
		}
		if (playlist != null) {
			// The saved or current index is shown again; otherwise the TRACK_INDEX extra of the
			// launching intent is used.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			// Bind to the audio service; it is started on the first play request
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, with BIND_IMPORTANT raising its priority
		// while this screen is bound to it.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheBound) {
				if (audioCacheService != null) {
					audioCacheService.setActiveFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast16213_cache.dat");
				}
			}
		}

		// Each receiver is registered once per start because onStop unregisters it and sets the
		// field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Register localized broadcast receiver
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				// Register localized broadcast receiver
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				// Register localized broadcast receiver
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Does nothing yet if the audio service is still binding; onServiceConnected calls it
		// again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is asked to save while the service reference is still available, before
		// unbinding clears it.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinding also covers a bind that was requested but not yet connected.
		if (serviceBound || serviceBinding) {
			// Unbind from the service.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		// Drops the cached views so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink before the activity is torn down.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Sets the activity intent
		if (intent != null) {
			// Replaces the activity intent so later reads of TRACK_INDEX, as in onStart, see the
			// new value.
			setIntent(intent);

			// The last playlist from the manager replaces the current one only when it exists.
			Playlist lastPlaylist = Podcast16213_PlaylistManager.getLastPlaylist();
			if (lastPlaylist != null) {
				playlist = lastPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serviceIntent;
		switch (item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				} else {
					serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
				return true;
			case R.id.share: {
				String extraText = "";
				// Without a playlist the shared text is the activity title; with a playlist but no
				// item at trackIndex it becomes empty.
				String message = getTitle().toString();

				// Build a more detailed status message
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						String trackName = item1.title;
						String artist = item1.artist;
						String album = item1.album;
						String pubDate = item1.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

						// Details are added in parentheses in the order artist, album and date,
						// comma separated; e.g. title Ep 5 with artist A and album B gives Ep 5
						// (A, B) followed by a space and the item URI. An unparseable date is left
						// out.
						if (hasArtist || hasAlbum || hasPubDate) {
							trackName += " (";
							if (hasArtist) {
								trackName += artist;
								if (hasAlbum) {
									trackName += ", " + album;
								}

								if (hasPubDate) {
									Date pubDateObj = DateParser.parse(pubDate);
									if (pubDateObj != null) {
										trackName += ", " + DateUtils.formatDateTime(this, pubDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								trackName += album;

								if (hasPubDate) {
									Date pubDateObj = DateParser.parse(pubDate);
									if (pubDateObj != null) {
										trackName += ", " + DateUtils.formatDateTime(this, pubDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date pubDateObj = DateParser.parse(pubDate);
								if (pubDateObj != null) {
									trackName += DateUtils.formatDateTime(this, pubDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							trackName += ")";
						}

						extraText = trackName + " ";

						extraText += item1.uri;
					}
					message = extraText;
				}

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");

				// The text is wrapped in the listening_to string and sent to any app that accepts
				// plain text.
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, message)); // Prefilled message.
				startActivity(sendIntent);
				return true;
			}
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current index; -1 means none is set and a toast is
					// shown.
					int currentPlayingTrack = playlist.getCurrentIndex();
					if (currentPlayingTrack != -1) {
						showTrack(currentPlayingTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;
			case R.id.rewind:
				// Same rewind steps as the CM_REWIND context item.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setTimeCurrent("0:00");
						}
					}
				}

				return true;
			case R.id.stop:
				// STOP is sent only while the service holds this playlist.
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Looks the seek bar up again on every call and syncs it with the service. When the service is
	 * prepared on this playlist and track, max, position and total time come from the service in
	 * milliseconds and the once-a-second updater starts if playing; otherwise the cached progress
	 * is shown. Nothing happens while the service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null) {
			boolean showingPlaylist = false;
			if (playlist != null && audioService != null) {
				showingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			}

			boolean prepared = audioService.isPrepared() && showingPlaylist;

			if (prepared) {
				// Max is replaced by the player's duration, overriding the item duration set in
				// showTrack.
				seekBar.setMax(audioService.getDuration()); // sync the total position of the player

				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTimeTotal(TimeFormatter.formatTime(duration));
				} else {
					setTimeTotal("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000); // kickoff the automatic updater
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				// Without the cache or an item, only the bar is zeroed and the time text keeps its
				// value.
				if (audioCacheService != null && item != null) {
					int seekPosition = audioCacheService.getProgress(item.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A fresh listener replaces the old one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// update the seek position when user drags the seek needle.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// User drags seek the service only when it is on this track, but the time text
					// and cached progress update in either case, so a later play starts from the
					// dragged position.
					if (fromUser && audioService != null) {
						if (playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						setTimeCurrent(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause is shown only when the service plays the shown track.
			setPlayPauseVisible(audioService.isPlaying() && showingPlaylist); // Show the pause/stop button
		}

	}

	/**
	 * Shows goto-current-track while the service plays this playlist on another track, and
	 * invalidates the menu only on a change.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean currentVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistPlaying() && !isAtCurrentTrack()) {
					newVisible = true;
				}
			}
			if (currentVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu(); // refresh the action bar menu
			}
		}
	}

	/**
	 * The timer is created with the activity, so the null check guards only against field order
	 * during construction.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Only acts once timeCurrent has been looked up, and leaves the time visible after
		// stopping.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A timer that makes the current time blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time if blinkVisible is set and hides it otherwise, then flips
			// the flag; the tick rate is set by BlinkTimer.
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the bar and time text to zero, for example when playback stops.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Copies the service position onto the bar while it plays the shown track and reposts itself
	 * every second while playing; once paused or stopped it runs at most once more and then stops
	 * posting.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean showingPlaylist = false;
				if (playlist != null && audioService != null) {
					showingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				}

				if (showingPlaylist) {
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000); // Repeat again in a second.
				}
			}
		}
	};

}
