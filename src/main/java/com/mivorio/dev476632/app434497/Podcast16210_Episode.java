/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete its audio. The activity binds in onStart to AudioService for playback
 * and to AudioCacheService for per-URI cache state and saved positions, and releases both in
 * onStop. It also listens for local broadcasts from the player, the file downloader and the cache.
 * trackIndex picks the episode within playlist: loadTrack fills the views, then syncWithService
 * lines up buttons, seek bar and status with what the service is doing. Service state only counts
 * for this episode when the service holds the same playlist and its trackIndex equals this
 * screen's trackIndex.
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

public class Podcast16210_Episode extends MivorioActivity {

	/**
	 * Runs when the bind to AudioService completes. It makes this screen and the service agree on
	 * one playlist, then refreshes the seek bar, the menu and the blink state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands back a reference whose get() may yield null. In that case
			// serviceBound stays false and nothing else here runs.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				updateSeekBar();
				// With a playlist already loaded there are three outcomes. If the service has
				// none, it receives ours. If it holds the same playlist, we adopt its object. If
				// it holds another playlist but is not Preparing, Playing or Paused, ours replaces
				// it. A service busy with another playlist is left alone.
				if (playlist != null) {
					Playlist plist = audioService.getPlaylist();
					if (plist == null || plist.size() == 0) {
						// Hand this playlist to the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(plist)) {
						// Sharing the service's instance makes later getCurrentIndex reads reflect
						// the track the service is actually on.
						playlist = plist;
					} else if (plist.state != AudioService.PlaybackState.Preparing &&
							plist.state != AudioService.PlaybackState.Playing &&
							plist.state != AudioService.PlaybackState.Paused) {
						// Service is idle, hand this playlist to it
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilding the menu lets onPrepareOptionsMenu recompute the goto item now
					// that audioService is set.
					supportInvalidateOptionsMenu();
					// If the service is paused on the item this screen shows, the elapsed time
					// starts blinking, just as a Paused broadcast would make it do.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.isSameAs(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				} else {
					// With no playlist yet, the screen takes over the service's playlist only if
					// it is a type 2 playlist owned by this activity. Ownership matches on the
					// exact class name or on ownerName being contained in it. The screen then
					// shows the service's current track.
					Playlist plist = audioService.getPlaylist();
					if (plist != null && plist.size() > 0 && audioService.getPlayerType() == 2) {
						String cn = Podcast16210_Episode.this.getClass().getName();
						if (cn.equals(plist.activityClassName) || cn.contains(plist.ownerName)) {
							playlist = plist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing audioService makes every later check treat playback as belonging to no
			// screen until the service binds again.
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * Runs when the bind to AudioCacheService completes. It selects the cache files, then shows
	 * the cache status and saved position for the displayed track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				// Set cache file
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast16210_cache.dat");
				// Load cache info
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// The saved position is restored only when the service is not on this
						// track. Otherwise updateSeekBar drives the bar from the live player
						// position.
						updateCacheStatus(item.uri);
						boolean isPlaying = false;
						if (audioService != null) {
							Playlist p = audioService.getPlaylist();
							isPlaying = playlist.isSamePlaylist(p) && audioService.trackIndex == trackIndex;
						}
						if (!isPlaying) {
							restoreProgress(item.uri);
						}
					}
					// Menu visibility depends on cache state, which was unknown until this moment.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgressBar;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private MenuItem gotoTrackMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private MenuItem downloadMenuItem;
	private Playlist playlist;
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * -1 means not yet resolved. onCreate then looks the index up through AppUtils.
	 */
	int sectionId = -1;
	/**
	 * -1 means no episode is shown. The value is saved under "Track" across process restarts.
	 */
	private int trackIndex = -1;
	private boolean showShareMenu = true;
	/**
	 * A static switch read by onPrepareOptionsMenu and by the context menu to allow download
	 * actions at all.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	/**
	 * Flipped on every blinker tick, so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Starts as STREAM and is replaced in onStart by the mode from PodcastPreferences.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Posts the delayed status refresh that follows a cache deletion.
	 */
	private final Handler handler = new Handler();
	private View buttonsView;
	private int toolbarColor;
	/**
	 * ARGB colour used for icons and texts until the theme or the toolbar swatch supplies one.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * Plays the shown episode in the mode chosen in the preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Pauses only when the service is on this episode; otherwise the tap does nothing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * A tint of -1 means "take the text colour of the toolbar theme". If that theme attribute
	 * resolves to 0, toolbarTint keeps its previous value. Icons are recoloured with SRC_IN, so
	 * only their shape keeps its alpha and the colour is replaced.
	 */
	private void applyToolbarTint(final int tint) {
		int textTint = tint;
		if (tint == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(Podcast16210_Episode.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Podcast16210_Episode.this, toolbarTheme));
				toolbarTint = textTint;
			}
		} else {
			toolbarTint = textTint;
		}
		ImageView ibtnPlay = (ImageView) findViewById(R.id.play);
		if (ibtnPlay != null) {
			ibtnPlay.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView ibtnPause = (ImageView) findViewById(R.id.pause);
		if (ibtnPause != null) {
			ibtnPause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textCurrentTime = (TextView) findViewById(R.id.time_current);
		if (textCurrentTime != null) {
			textCurrentTime.setTextColor(toolbarTint);
		}
		TextView textStatus = (TextView) findViewById(R.id.status_text);
		if (textStatus != null) {
			textStatus.setTextColor(toolbarTint);
		}
		TextView textTotalTime = (TextView) findViewById(R.id.time_total);
		if (textTotalTime != null) {
			textTotalTime.setTextColor(toolbarTint);
		}
		TextView textTrackNumber = (TextView) findViewById(R.id.track_text);
		if (textTrackNumber != null) {
			textTrackNumber.setTextColor(toolbarTint);
		}
		TextView textDate = (TextView) findViewById(R.id.date_text);
		if (textDate != null) {
			textDate.setTextColor(toolbarTint);
		}
	}

	/**
	 * The item URI is the key for every cache-service call here. Without a playlist or valid item
	 * the method returns "", and the broadcast handlers reject empty names before comparing.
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
	 * True only when the bound service holds the same playlist and is on the same index. For
	 * example, service on index 3 while trackIndex is 3 gives true; index 4 gives false.
	 */
	private boolean isPlayingThisTrack() {
		if (audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex;
		} else {
			return false;
		}
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE command is sent, so status lookups already
	 * see the new state when the service broadcasts its change.
	 */
	private void pausePlayback() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		}
		if (isPlaying) {
			if (audioCacheService != null) {
				String filename = getCurrentFile();
				audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
			}

			Context context = getApplicationContext();
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, context, AudioService.class);
			startService(intent);
			return;
		}
	}

	/**
	 * Picks one of four paths: local or asset items play directly; cached downloads play the local
	 * copy; STREAM mode streams the remote file; any other mode downloads first when canDownload
	 * allows. Live streams and remote items that are not downloadable match no branch.
	 */
	private void playWithMode(PlayMode mode) {
		// Returns without action when there is no playlist or trackIndex is not in it.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The playlist's current index is set before it is handed to the service, so the service
		// starts on trackIndex and later isCurrentTrack checks agree.
		playlist.setCurrentIndex(trackIndex);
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
			// Local audio plays directly
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			// Playback resumes from wherever the seek bar stands. That spot is also stored in the
			// cache under the item URI, so leaving and returning restores it.
			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekTo);
			}
			updateStatus(CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
		} else if (!item.isLiveStream() && item.isDownloadable()) {
			if (audioCacheService == null) {
				// Without the cache service the app cannot tell whether a copy exists, so only a
				// toast is shown.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			} else if (audioCacheService.isCacheAvailable(item.uri)) {
				// Already cached, play the local copy
				Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress(item.uri, seekTo);
				// The label reads STREAMING when the service is already streaming this same file;
				// otherwise it reads PLAYING.
				updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
						? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
				startAudioIntent(intent);
			} else if (mode == PlayMode.STREAM) {
				// Stream from the remote source
				Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress(item.uri, seekTo);
				// The reverse case: if the service is already playing this file from cache, the
				// label reads PLAYING instead of STREAMING.
				updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
						? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
				startAudioIntent(intent);
			} else if (canDownload(item.uri)) {
				// Download first, the cache service starts playback afterwards
				String url = item.uri;
				if (url != null && url.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						// The position is stored under the same URI key the play branches use,
						// before the download request is made.
						audioCacheService.setProgress(item.uri, getSeekProgress());
						// A false return from startDownload means the request was not accepted,
						// and the user sees a toast.
						if (!audioCacheService.startDownload(url, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * startService delivers the command. If the activity is not bound yet, it also binds, and
	 * onServiceConnected refreshes the seek bar later; when already bound, the refresh happens
	 * right away.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Brings buttons, blink, seek bar and status in line with the bound service. If the service is
	 * on another track, the screen simply shows the play button without blinking.
	 */
	private void syncWithService() {
		if (audioService == null) {
			return;
		}
		if (!isPlayingThisTrack()) {
			updatePlayButtons(false);
			stopBlink();
			return;
		}
		boolean playing = audioService.isPlaying();
		updatePlayButtons(playing);
		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			String filename = getCurrentFile();
			CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
			if (audioCacheService != null) {
				cacheState = audioCacheService.getState(filename);
				// A NONE cache state means the cache has no entry for this file, so the generic
				// PLAYING label is shown instead.
				if (cacheState == CacheItem.CacheState.NONE) {
					cacheState = CacheItem.CacheState.PLAYING;
				}
			}
			updateStatus(cacheState);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			updateStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			// A stopped track goes back to 0:00 on the bar, while its status comes from the cache,
			// falling back to STOPPED.
			resetProgress();
			stopBlink();
			String filename = getCurrentFile();
			CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
			if (audioCacheService != null) {
				cacheState = audioCacheService.getState(filename);
				if (cacheState == CacheItem.CacheState.NONE) {
					cacheState = CacheItem.CacheState.STOPPED;
				}
			}
			updateStatus(cacheState);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					boolean inCache = audioCacheService != null && audioCacheService.isCacheAvailable(item.uri);
					if (!inCache) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Broadcast-driven counterpart of syncWithService. The state comes from the STATE_CHANGED
	 * extra instead of a query to the service, and resolveCacheState supplies the cache fallback.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState stateType) {
		updatePlayButtons(stateType == AudioService.PlaybackState.Playing);
		if (stateType == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
		} else if (stateType == AudioService.PlaybackState.Paused) {
			startBlink();
			updateStatus(CacheItem.CacheState.PAUSED);
		} else if (stateType == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
		} else if (stateType == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					boolean inCache = audioCacheService != null && audioCacheService.isCacheAvailable(item.uri);
					if (!inCache) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * The BlinkTimer calls this runnable repeatedly, and each call shows or hides the elapsed time
	 * according to blinkVisible before flipping it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The time view is forced back to VISIBLE, because stopping mid-cycle could otherwise leave it
	 * hidden.
	 */
	private void stopBlink() {
		if (blinker == null || timeCurrentView == null) {
			return;
		}
		blinker.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	private void startBlink() {
		if (blinker == null) {
			return;
		}
		blinker.start();
	}

	/**
	 * Uses getSeekBar, so the bar is looked up lazily; 0 is returned when the layout has no seek
	 * bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * The bar is looked up here if onStop cleared it, then both the bar and the elapsed text go
	 * back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Like the other view setters here, it finds the view on first use and does nothing if the
	 * layout lacks it.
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
	 * The cache's state wins unless it is NONE or the cache service is unbound. For example,
	 * DOWNLOADED is returned as is, while NONE with fallback STOPPED returns STOPPED.
	 */
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getState(filename);
		}
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = fallbackState;
		}
		return cacheState;
	}

	/**
	 * Exactly one of play and pause is visible. A tap on the surrounding button area is routed to
	 * the matching action, so it pauses while playing and plays otherwise.
	 */
	private void updatePlayButtons(boolean playingAudio) {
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
			// Tapping the button area pauses while playing, plays otherwise
			buttonsView.setOnClickListener(playingAudio ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playingAudio ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingAudio ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The bar stays visible only while progress is below max. For example, 40 of 100 shows the
	 * bar; 100 of 100 hides it.
	 */
	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setMax(max);
			downloadProgressBar.setProgress(progress);
			downloadProgressBar.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * If the service is on this track, the live position is saved together with the state;
	 * otherwise only the state changes. Nothing happens without a filename, a cache service or a
	 * playlist.
	 */
	private void saveDownloadedState(String filename, CacheItem.CacheState state) {
		if (filename != null && audioCacheService != null && playlist != null) {
			int position = -1;
			if (audioService != null && isPlayingThisTrack()) {
				position = audioService.getPosition();
			}
			if (position != -1) {
				audioCacheService.setProgressWithState(filename, position, state);
				return;
			}
			audioCacheService.setState(filename, state);
		}
	}

	/**
	 * The bar is looked up afresh every time because onStop clears the field. If the service is
	 * prepared on this track, bar, times and buttons follow the live player, and a progressUpdater
	 * tick is scheduled while it plays. Otherwise the bar shows the position saved in the cache
	 * for the item URI. Does nothing until the service is bound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean playingTrack = false;
		if (playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			playingTrack = playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex;
		}
		boolean playingAudio = audioService.isPrepared() && playingTrack;
		// Setup seekbar
		if (playingAudio) {
			// The bar's max and progress use the same units as getPosition and getDuration.
			// Positions typed by the user therefore go straight to seekTo.
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			String progressTime = "0:00";
			if (progress > 0) {
				seekBar.setProgress(progress);
				progressTime = TimeFormatter.formatTime(progress);
			} else {
				seekBar.setProgress(0);
				progressTime = "0:00";
			}
			setCurrentTime(progressTime);
			int duration = audioService.getDuration();
			// A duration of 0 or less shows 0:00 instead of a formatted value.
			String durationTime = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
			setTotalTime(durationTime);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);
				String progressTime;
				if (progress > 0) {
					seekBar.setProgress(progress);
					progressTime = TimeFormatter.formatTime(progress);
				} else {
					progressTime = "0:00";
					seekBar.setProgress(0);
				}
				setCurrentTime(progressTime);
			} else {
				seekBar.setProgress(0);
			}
		}
		// A fresh listener is installed on each call, so the callback always reads the current
		// fields.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user count. The service seeks only when it is on this track,
				// but the new position is always stored in the cache, and playWithMode later
				// starts from the bar's value.
				if (fromUser && audioService != null) {
					boolean playingTrack = false;
					if (playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						playingTrack = playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex;
					}
					if (playingTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCacheService != null) {
						String filename = getCurrentFile();
						audioCacheService.setProgress(filename, progress);
					}
				}
			}
		});
		updatePlayButtons(audioService.isPlaying() && playingTrack);
	}

	/**
	 * Refreshes the bar and elapsed time once a second while the service plays this track. It
	 * schedules itself again only while the service is playing, so a pause or stop ends the chain
	 * until updateSeekBar posts it anew.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				// The same playlist test is followed by an index test; a playing service on
				// another track leaves the bar alone but still keeps ticking.
				boolean playingTrack = isPlayingPlaylist();
				if (playingTrack) {
					playingTrack = audioService.trackIndex == trackIndex;
				}
				if (playingTrack) {
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Schedule next update
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Shows the raw cache state for the file with no fallback. With the cache service unbound, the
	 * status is left unchanged.
	 */
	private void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getState(filename);
			updateStatus(state);
		}
	}

	/**
	 * Null or empty names never match, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile(String filename) {
		if (filename != null && filename.length() > 0) {
			String currentFile = getCurrentFile();
			return filename.equals(currentFile);
		}
		return false;
	}

	/**
	 * Only a positive saved position is applied; 0 or less leaves the bar where it is.
	 */
	private void restoreProgress(String filename) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setStatusText(String status) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(status);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label from
	 * getLabel.
	 */
	private void updateStatus(CacheItem.CacheState state) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(state.getLabel(this));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * An index the playlist has no item for changes nothing, and the previously shown track stays.
	 * Otherwise the method sets trackIndex and fills title, position in playlist, date and
	 * description. It then refreshes cache status, duration, saved position and menus, and finally
	 * syncs with the service.
	 */
	private void loadTrack(int track) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(track);
		if (item == null) {
			return;
		}
		trackIndex = track;
		String title = item.title;
		String description = item.description;
		String dateRelative = "";
		if (item.date != null && item.date.length() > 0) {
			Date dateValue = DateParser.parse(item.date);
			Date now = new Date();
			if (dateValue != null) {
				// A parsable date becomes relative text with minute resolution and abbreviated
				// units and month. An unparsable date is shown as the raw string.
				dateRelative = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateRelative = item.date;
			}
		}
		// Load item into view
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		TextView trackView = (TextView) findViewById(R.id.track_text);
		// Track info
		String track_text = "";
		if (trackIndex != -1 && playlist != null) {
			// The position is shown one-based. For example, trackIndex 2 in a playlist of 10
			// passes 3 and 10 to the x_of_y string.
			track_text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(track_text);
				trackView.setVisibility(View.VISIBLE);
			}
		} else if (trackView != null) {
			trackView.setVisibility(View.GONE);
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateRelative != null && dateRelative.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateRelative);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if (dateView != null) {
			dateView.setVisibility(View.GONE);
		}
		TextView bodyView = (TextView) findViewById(R.id.description_text);
		if (bodyView != null) {
			if (description != null) {
				bodyView.setText(description);
			} else {
				// A missing description is replaced by a fixed placeholder string, so the body
				// never keeps the previous episode's text.
				bodyView.setText(getString(R.string.no_description));
			}
		}
		// Artist
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		String by = "";
		if (by.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText(by);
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
		// Deal with cache status
		updateCacheStatus(item.uri);
		CacheItem.CacheState cacheState = getCacheState(item.uri);
		// The download bar stays only for a file that is currently downloading. Switching to
		// another episode hides a stale bar.
		if (cacheState != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				// item.duration is multiplied by 1000 for the bar's max. For example, 90 gives a
				// max of 90000 and a total time formatted from 90 by formatSeconds.
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The saved position is restored first, and syncWithService runs last, so a service
		// playing this track overrides it with live values.
		restoreProgress(item.uri);
		// Update menu items
		updateGotoMenuItem();
		updateMenuItems();
		syncWithService();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getAppName(this, sectionId)).append(")");
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Returns NONE while the cache service is unbound, the same value the cache uses for an
	 * unknown file.
	 */
	private CacheItem.CacheState getCacheState(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getState(filename);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * Downloads are refused while unbound and for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING
	 * files. Every other state, including NONE, ERROR and CANCELLED, allows a new download.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getState(filename);
		return !(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING ||
				cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING);
	}

	private boolean isDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getState(filename);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Drives the cancel actions in the options and context menus.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getState(filename);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Recomputes download, cancel and delete visibility from the cache state of the shown file,
	 * with all three hidden while unbound or without a playlist. The menu is invalidated only when
	 * at least one item actually flips, which avoids rebuilding it on every download progress
	 * broadcast.
	 */
	private void updateMenuItems() {
		boolean menusChanged = false;
		if (audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			// Only process where the audio file is not currently cached
			AudioItem item = playlist.getItem(trackIndex);
			boolean isEnclosure = item != null && item.isDownloadable();
			// "Remote" means downloadable but not yet cached. Only remote files can be downloaded
			// or cancelled, while delete depends on a cached copy alone.
			boolean isRemote = isEnclosure && !audioCacheService.isCacheAvailable(filename);
			if (downloadMenuItem != null) {
				boolean visible = downloadMenuItem.isVisible();
				boolean visible2 = isRemote && canDownload(filename);
				if (visible != visible2) {
					downloadMenuItem.setVisible(visible2);
					menusChanged = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean visible = cancelDownloadMenuItem.isVisible();
				boolean visible2 = isRemote && isDownloading(filename);
				if (visible != visible2) {
					cancelDownloadMenuItem.setVisible(visible2);
					menusChanged = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean visible = deleteMenuItem.isVisible();
				boolean visible2 = audioCacheService.isCacheAvailable(getCurrentFile());
				if (visible != visible2) {
					deleteMenuItem.setVisible(visible2);
					menusChanged = true;
				}
			}
		} else {
			if (downloadMenuItem != null) {
				if (downloadMenuItem.isVisible()) {
					downloadMenuItem.setVisible(false);
					menusChanged = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				if (cancelDownloadMenuItem.isVisible()) {
					cancelDownloadMenuItem.setVisible(false);
					menusChanged = true;
				}
			}
			if (deleteMenuItem != null) {
				if (deleteMenuItem.isVisible()) {
					deleteMenuItem.setVisible(false);
					menusChanged = true;
				}
			}
		}
		if (menusChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Only the playlist is compared, not the track. The goto, rewind and stop actions rely on this
	 * wider test.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The goto item is visible when the service plays this playlist but on a different track than
	 * the one shown.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackMenuItem != null) {
			boolean visible = gotoTrackMenuItem.isVisible();
			boolean visible2 = audioService != null && trackIndex != -1 &&
					isPlayingPlaylist() && !isCurrentTrack();
			if (visible != visible2) {
				gotoTrackMenuItem.setVisible(visible2);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Skips ids already present, so the same action never appears twice in the context menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		// Update only if not already present
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE, id, 0, titleId);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16210_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed through to the shared ParentChecker, which decides
		// whether the parent screen can be reached.
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * Inflates the episode controls into the stub, wires play and pause, registers context menus
	 * on the controls and resolves the section index. Restoring trackIndex here lets onStart load
	 * that track once it has fetched the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast16210_activity_title);
		// Load episode controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
			// later looks up.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-press on the play, pause or button area opens the context menu built in
			// onCreateContextMenu.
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
		// Section id
		if (sectionId == -1) {
			sectionId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16210");
		}
		// Restore bundle
		if (savedInstanceState != null) {
			// Reads the same "Track" key that onSaveInstanceState writes.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// Check for missing track
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16210_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		// Load ad in activity as well
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tints the controls with the toolbar theme's text colour until a swatch colour
		// arrives.
		applyToolbarTint(-1);
	}

	/**
	 * A new intent swaps in the manager's current playlist when there is one. It loads the
	 * TRACK_INDEX extra, while -1 keeps the episode already shown.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast16210_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Loads the playlist and track first, then binds both services and registers the three
	 * receivers. The first loadTrack runs with the services possibly unbound, so the connection
	 * callbacks refresh status, progress and menus again once the binds complete.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Load current playlist
		if (playlist == null) {
			playlist = Podcast16210_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int track = -1;
			// A restored or already shown trackIndex takes priority over the launching intent's
			// extra.
			if (trackIndex != -1) {
				track = trackIndex;
				loadTrack(track);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}
		// Load player mode
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// Bind with the player service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Context context = getApplicationContext();
			Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, context, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			// The audio service is only bound here; it is started when a command goes through
			// startService.
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Start cache service
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Context context = getApplicationContext();
			Intent cacheServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, context, AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds, for example to finish a download.
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast16210_cache.dat");
		}
		// Register intent receiver
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		// File downloader receiver
		if (fileDownloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}
		}
		// Register for audio cache events
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Returns early while audioService is still null; on a first start the real refresh comes
		// from onServiceConnected.
		updateSeekBar();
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
	public void onStop() {
		super.onStop();
		// Save audio cache now in case app is killed
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// Unbind from the audio service
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		// Unbind from the audio cache service
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		// Unregister from receiver
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// Unregister from file downloader receiver
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// Unregister from audio cache receiver
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Dropping these view references makes the lazy getters and updateSeekBar look the views
		// up again after a restart.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer before the activity is torn down.
		stopBlink();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		int track = trackIndex;
		// Only the track index survives a process restart; the playlist is fetched again from
		// Podcast16210_PlaylistManager in onStart.
		savedInstanceState.putInt("Track", track);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Keep the items whose visibility changes with the track state
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		// Show share button if available
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * A background of -1 leaves the control and header backgrounds untouched. The text colour is
	 * always applied, and -1 there means the theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor) {
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(textColor);
	}

	/**
	 * Cache actions call the bound service directly or, when unbound, send the same request as an
	 * intent to AudioCacheService. Cases that build an intent get it started at the end and count
	 * as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (audioCacheService != null) {
					String filename = getCurrentFile();
					audioCacheService.cancelDownload(filename);
				}
				handled = true;
				break;
			case R.id.download:
				if (audioCacheService != null) {
					String filename = getCurrentFile();
					// The false argument downloads without autoplay, matching the AUTOPLAY false
					// extra of the unbound path.
					audioCacheService.startDownload(filename, false);
				} else {
					Context context = getApplicationContext();
					Intent cacheServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
					cacheServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					cacheServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
				handled = true;
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					String filename = getCurrentFile();
					audioCacheService.deleteCachedFile(filename);
				} else {
					Context context = getApplicationContext();
					Intent cacheServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, context, AudioCacheService.class);
					cacheServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					startService(cacheServiceIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// Jumps the screen to the playlist's current index. A toast explains a missing
				// playlist or one with no current track.
				int current = -1;
				if (playlist != null) {
					current = playlist.getCurrentIndex();
					if (current != -1) {
						loadTrack(current);
					} else {
						Context context = this;
						CharSequence text = getString(R.string.no_current_track);
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					}
				} else {
					Context context = this;
					CharSequence text = getString(R.string.error_no_playlist);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
				handled = true;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.rewind:
				// Rewind works on the service's current item, even when the screen shows another
				// track. The bar is reset only when it shows the playing track.
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				handled = true;
				break;
			case R.id.share:
				// Without a playlist the share text uses the activity title. Otherwise the text is
				// the item title, then author, album and formatted date in parentheses, then the
				// URI. For example, title "Ep 5", author "A", no album and no date gives "Ep 5 (A)
				// " followed by the URI.
				String description = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						description = audioItem.title;
						String author = audioItem.author;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasAuthor || hasAlbum || hasDate) {
							description += " (";
							if (hasAuthor) {
								description += author;
								if (hasAlbum) {
									description += ", " + album;
								}
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										description += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								description += album;
								if (hasDate) {
									Date dateValue = DateParser.parse(date);
									if (dateValue != null) {
										description += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null) {
									description += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							description += ")";
						}
						description += " ";
						description += audioItem.uri;
					}
					title = description;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			case R.id.stop:
				// Stop is sent only when the service plays this playlist, on whatever track it is.
				if (isPlayingPlaylist()) {
					Context context = getApplicationContext();
					startService(new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, context, AudioService.class));
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		if (intent != null) {
			startActivity(intent);
			handled = true;
		}
		return handled;
	}

	/**
	 * Visibility is recomputed on every menu preparation, so invalidating the menu is enough to
	 * refresh it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int track = playlist.getCurrentIndex();
				// For example, if the service plays this playlist with current index 4 while
				// trackIndex is 2, the item is visible. Index -1 or index 2 hides it.
				boolean visible = isPlaying && track != -1 && track != trackIndex;
				gotoTrackMenuItem.setVisible(visible);
			} else {
				gotoTrackMenuItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			// Only process where the audio file is not currently cached
			AudioItem item = playlist.getItem(trackIndex);
			boolean isEnclosure = item != null && item.isDownloadable();
			boolean isRemote = isEnclosure && !audioCacheService.isCacheAvailable(filename);
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(isRemote && canDownload(filename));
			}
			if (cancelDownloadMenuItem != null) {
				// The cancel item here stays visible for queued downloads as well as running ones.
				cancelDownloadMenuItem.setVisible(isRemote && isQueuedOrDownloading(filename));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFile()));
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}
		return handled | super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Adds items under ids 11 to 19, which onContextItemSelected maps to download-and-play,
	 * download, cancel, stream, play, pause, stop, rewind and delete. Nothing is added while the
	 * cache service is unbound or there is no playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// This local shadows the static field of the same name, which is why the next check
			// reads the static field through the class name.
			boolean downloadEnabled = item != null && item.isDownloadable();
			if (downloadEnabled && !audioCacheService.isCacheAvailable(getCurrentFile())) {
				if (Podcast16210_Episode.downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String filename = getCurrentFile();
				CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
				if (audioCacheService != null) {
					cacheState = audioCacheService.getState(filename);
				}
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStreamWhileDownloading = !(cacheState == CacheItem.CacheState.STREAMING || cacheState == CacheItem.CacheState.DOWNLOADING || cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.PAUSED);
				if (canStreamWhileDownloading) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered whenever the bar is past zero, even if that position is only a
			// restored one.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCacheAvailable(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases that return true skip the trailing analytics call. Stream, play and a started
	 * download-and-play break out of the switch and reach it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					// Download and play this item
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Each pending intent gets a new request code from RequestCodes.next, so
						// pending intents built for different requests stay separate. This one
						// plays trackIndex of the playlist once the download ends.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast16210.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							// Download via service directly
							String filename = getCurrentFile();
							audioCacheService.startDownload(filename, false, true, pendingIntent);
						} else {
							// Send an intent to download via service
							Context context = getApplicationContext();
							Intent cacheServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
							cacheServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
							cacheServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheServiceIntent);
						}
						// The break reaches the analytics call and the final return true; a
						// missing playlist or item returns true directly.
						break;
					}
				}
				return true;
			case 12:
				if (audioCacheService != null) {
					// Download via service directly
					String filename = getCurrentFile();
					audioCacheService.startDownload(filename, false);
				} else {
					// Send an intent to download via service
					Context context = getApplicationContext();
					Intent cacheServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
					cacheServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					cacheServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
				return true;
			case 13:
				if (audioCacheService != null) {
					String filename = getCurrentFile();
					audioCacheService.cancelDownload(filename);
				}
				return true;
			case 14:
				// Play audio now while caching if possible
				playWithMode(PlayMode.STREAM);
				break;
			case 15:
				// Play audio now
				playWithMode(playerMode);
				break;
			case 16:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlayingPlaylist()) {
					Context context = getApplicationContext();
					intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, context, AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					String filename = getCurrentFile();
					audioCacheService.deleteCachedFile(filename);
				} else {
					Context context = getApplicationContext();
					Intent cacheServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, context, AudioCacheService.class);
					cacheServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					startService(cacheServiceIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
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
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Applies player broadcasts to the screen: state changes, position updates, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				// The state counts only for player type 2 when this screen's current index is the
				// shown track and the broadcast item is the same as it. In every other case the
				// screen falls back to the cached position, a play button and no blinking.
				if (type == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					if (state == AudioService.PlaybackState.Playing) {
						// Update visibility of goto menu item
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					restoreProgress(getCurrentFile());
					updatePlayButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by file URI. The new position is shown and also
				// stored in the cache for later restores.
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing on this screen shows the now playing text
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				// The service moved to another track of this playlist, and the screen follows it.
				if (track != trackIndex && isPlayingPlaylist()) {
					loadTrack(track);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the service is bound.
				if (audioService != null) {
					updateStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress and the outcome for the file this screen displays, matched by URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0L);
					// A known total shows "x of y" text and the progress bar; a total of 0 shows
					// only the bytes received so far.
					if (totalBytes > 0) {
						setStatusText(
								TimeFormatter.formatByteProgress(context,
										progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through TimeFormatter.toProgressValue, which turns
						// the long values into the ints the ProgressBar takes.
						updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
					} else {
						setStatusText(
								TimeFormatter.formatBytes(context,
										progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					// A message from the downloader is shown in full; without one, the generic
					// ERROR label appears.
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						updateStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Updates status, progress bar and menus from cache service broadcasts that concern the shown
	 * file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (filename != null) {
					// Only loads of the two cache files selected in onStart and onServiceConnected
					// refresh the menus.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast16210_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						// Update menu items
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						// Downloaded file now available
						hideDownloadProgress();
						updateMenuItems();
						updateStatus(CacheItem.CacheState.DOWNLOADED);
						// The state is recorded with the live position when the service is on this
						// track, so the cache keeps where listening stopped.
						saveDownloadedState(filename, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						setStatusText(context.getString(R.string.status_deleted));
						// The "deleted" text stays for 4500 ms. After that the status shows
						// PLAYING or PAUSED from the service, or else the cache state of the shown
						// file, and the menus are refreshed.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatus(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											CacheItem.CacheState cacheState = audioCacheService.getState(getCurrentFile());
											updateStatus(cacheState);
										}
									} else if (audioCacheService != null) {
										CacheItem.CacheState cacheState = audioCacheService.getState(getCurrentFile());
										updateStatus(cacheState);
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast16210_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						updateStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						} else {
							updateStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
						if (status != null) {
							// STATUS must hold a CacheState constant name, because valueOf maps
							// the text back to the enum.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
							updateStatus(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
