/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download.
 * In onStart the activity binds an audio player service and an audio cache service, and registers
 * three local broadcast receivers that push state, position, track, download and cache events back
 * into the views; onStop undoes all of it. The playlist and trackIndex fields pick the episode on
 * screen, and most helpers compare them with the player service's playlist and track to tell
 * whether the service is on this episode or another. Play, pause, download, delete, rewind and
 * stop come from buttons, a context menu and the options menu. Most of these call a bound service
 * directly, or send a startService intent when no service is connected.
 */
package com.mivorio.dev476632.app434497;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast16207_Episode extends MivorioActivity {

	/**
	 * Shared by every instance of the activity and used only by isParentReachable, which asks it
	 * about this activity with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Gates the download entries. The context menu adds download items only while it is true, and
	 * onPrepareOptionsMenu hides the download, cancel and delete items when it is false.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Each receiver is non-null only between registration in onStart and unregistration in onStop.
	 * The null checks in onStart keep a receiver from being registered twice if onStart runs again
	 * without an onStop in between.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private ProgressBar downloadProgressBar;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	/**
	 * Starts at -1 and is filled once in onCreate from the activity index lookup. loadTrack passes
	 * it to AppUtils.getAppName.
	 */
	int analyticsId = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlButtonsView;
	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the options menu is
	 * built. Every helper that toggles them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * -1 means no episode is loaded. loadTrack sets it only after finding an item at the requested
	 * index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private Playlist playlist;

	private boolean showShareItem = true;

	/**
	 * The default play mode. onStart overwrites it from PodcastPreferences each time, so STREAM
	 * only applies before the first onStart. The play button and the context menu PLAY entry pass
	 * it to playEpisode.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only inside onServiceConnected. serviceBindRequested is set just
	 * before bindService so that onStart does not bind a second time while a connection is
	 * pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;

	/**
	 * Same two-flag scheme as the player service. The cache connection sets cacheServiceBound even
	 * when the binder yields no service, so onStop still unbinds in that case.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;

	/**
	 * Created on the thread that builds the activity. It is used to restore the status text a few
	 * seconds after a delete broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on every blink tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible;

	private int toolbarSwatchColor;
	private int controlColor = 0xDFFFFFFF;

	/**
	 * Each click listener is kept in a field so that updateControlButtons can swap the same
	 * instances onto the shared controls container as playback starts and stops.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Starts playback of the shown episode in the preferred mode. playEpisode returns early when
	 * there is no playlist or the index is invalid.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playEpisode(playerMode);

			getActivityTitleForAnalytics();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Sends a pause request only when the player service is on this playlist and this track.
	 * pausePlayback checks that itself.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Reconciles this activity's playlist with the one the player service already holds when the
	 * binding comes up.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// When the binder's reference yields no service, the method returns before setting
			// serviceBound. A later startPlayerService, which tests only serviceBound, will then
			// bind again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			// Called before the playlist reconciliation below. It draws the live position if the
			// service is already on this track, and otherwise the position saved in the cache.
			updateSeekBar();

			// There are three cases. If the service holds the same playlist, its instance is
			// adopted so that the current index and state come from the running copy. If it holds
			// a different playlist that is idle, ours replaces it. If it holds none, ours is
			// handed over without starting playback.
			if (playlist != null) {
				Playlist runningPlaylist = audioService.getPlaylist();
				if (runningPlaylist != null && runningPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(runningPlaylist)) {
						playlist = runningPlaylist;	// Adopt the playlist the service already has
					} else {
						// Don't replace the service's playlist while it is preparing, playing or paused
						if (runningPlaylist.state != PlaybackState.Preparing
						 && runningPlaylist.state != PlaybackState.Playing
						 && runningPlaylist.state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// No playlist - hand ours to the service but don't start it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// When the shown episode is the playlist's current item and the service is
					// paused on that same item, the time starts blinking at once instead of
					// waiting for the next state broadcast.
					boolean isCurrentTrack = (playlist.getCurrentIndex() == trackIndex);
					if (isCurrentTrack && audioService.state == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}

				}
			} else {
				// Without a playlist of our own, adopt the service's playlist if it belongs to this activity
				Playlist runningPlaylist = audioService.getPlaylist();
				if (runningPlaylist != null && runningPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String episodeActivityName = getClass().getName();

						if (episodeActivityName.equals(runningPlaylist.activityClassName)
						 || episodeActivityName.contains(runningPlaylist.ownerName)) {
							playlist = runningPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// A cache service can serve this screen only after both calls below. setActiveFile and
			// preloadFile pick the cache files, and onStart repeats the same pair when the service
			// is already bound.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");

				audioCacheService.preloadFile("Podcast16207_cache.dat");

				// This work needs both the cache service and a playlist. Without a playlist, the
				// status, progress and menu are refreshed later by loadTrack.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						refreshCacheStatus(currentItem.uri);	// Set the status text to reflect playable state
						// Only restore the saved position if the service isn't playing this track
						if (audioService == null
								|| (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex)) {
							 restoreSavedProgress(currentItem.uri);
						}
					}

					// Do this now that we have an audio cache to work with
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick applies the current blinkVisible value and then flips it, so visibility alternates
	 * on every run. The ticks do nothing until the current-time view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
		});

	/**
	 * Polls the service for the position while this episode plays. It reschedules itself 1000 ms
	 * later only while isPlaying is true, so a paused service gets one refresh and the loop stops.
	 * Positions of 0 or less show "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					// The progress is drawn only when the service's playlist and track match the
					// shown ones. Otherwise the bar keeps whatever saved progress it already
					// shows.
					boolean isCurrentTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
					if (isCurrentTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					// Update every 1000ms
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
			}
		}
	};

	/**
	 * Handles player-service broadcasts by action. Actions with no branch here, such as
	 * NOW_PLAYING_TEXT_CHANGED from the filter, pass through with no effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem playerItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

				// Only update the controls if the broadcast is about the track shown here
				if (playerType == 2 && playlist != null && playerItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& playerItem.isSameAs(playlist.getCurrentItem())) {
					// stateString must be the name of a PlaybackState constant. valueOf throws for
					// any other string, including null.
					updatePlaybackState(PlaybackState.valueOf(stateString));
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// This broadcast is NOT for us; reset the controls and the seekbar to the saved progress
					resetSeekBar();
					restoreSavedProgress(getCurrentUri());
					updateControlButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				String broadcastFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				// Position updates are drawn only for the shown URI. They are also written to the
				// cache so that the position survives leaving the screen.
				if (isCurrentFile(broadcastFile)) {
					int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// Save this progress in the audio cache if it has one
					if (audioCacheService != null) {
						audioCacheService.setProgress(broadcastFile, position);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrack = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				// The screen follows the service to a new track only when this playlist is the one
				// being played. The same index, or broadcasts from another playlist, leave the
				// view alone.
				if (newTrack != trackIndex && isPlaylistActive()) {
					loadTrack(newTrack);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusFromCache(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the file downloader. Every handled action first checks that the
	 * FROM_URI is non-empty and equals the shown episode's URI. DOWNLOADED is in the filter but
	 * has no branch here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", (long)0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", (long)0);
					// A total of 0 or less means the size is unknown. In that case only the byte
					// count is shown and the progress bar is left untouched.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Byte counts are longs but ProgressBar takes ints, so both go through
						// TimeFormatter.toProgressValue.
						showDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
					} else {
						setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// The menu is refreshed on every progress tick, but updateMenuItems
					// invalidates the menu only when a visibility actually changes.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					setStatusFromCache(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusFromCache(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Adds an item to group 0 with order 0 unless one with the same id is already present. This
	 * keeps a context menu that is built again from holding duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int labelStringResId) {
		// Don't add the item twice
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, labelStringResId);
		}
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
			boolean isRequiredDownloadable = (item != null) && item.isDownloadable();
			// This branch is for an item that must be downloaded and is not cached yet. The else
			// branch covers cached files and items that need no download.
			if (isRequiredDownloadable && !audioCacheService.isCacheAvailable(getCurrentUri())) {
				if (downloadsEnabled && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, DOWNLOAD_ID, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
				}

				String uri = getCurrentUri();
				CacheState uriState;
				// Streaming is offered unless the URI is already streaming, downloading,
				// downloaded, playing or paused in the cache. The assignment inside the condition
				// lets the later comparisons reuse the same state.
				boolean streamable = (null != audioCacheService)
						&& (uriState = audioCacheService.getState(uri)) != CacheState.STREAMING
						&& uriState != CacheState.DOWNLOADING
						&& uriState != CacheState.DOWNLOADED
						&& uriState != CacheState.PLAYING
						&& uriState != CacheState.PAUSED;
				if (streamable) {
					addMenuItem(menu, STREAM_ID, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
				}

				// Stop appears while the service is on this track and is either playing or paused.
				// Pause appears only while it is playing.
				if (isPlayingCurrentTrack() && (audioService.isPlaying()
						||  audioService.isPaused())) {
					addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
				}
			} else {
				// No download needed
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
					}
				} else {
					// The service is up and may or may not be playing this episode
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying()
							||  audioService.isPaused())) {
						addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind depends only on the bar's progress. A restored saved position above 0 is
			// enough to offer it, even when nothing is playing.
			if (seekBar != null) {
				// Show a rewind button if we aren't at the beginning
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);
				}
			}

			// Delete is offered whenever the file is cached, in either branch above.
			if (audioCacheService.isCacheAvailable(getCurrentUri())) {
				addMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Context menu item ids. Their values only need to be distinct within this menu, and
	 * onContextItemSelected switches on them.
	 */
	private static final int PLAY_ID = 15;
	private static final int STREAM_ID = 14;
	private static final int DOWNLOAD_AND_PLAY_ID = 11;
	private static final int DOWNLOAD_ID = 12;
	private static final int CANCEL_DOWNLOAD_ID = 13;
	private static final int REWIND_ID = 18;
	private static final int PAUSE_ID = 16;
	private static final int STOP_ID = 17;
	private static final int DELETE_ID = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case PLAY_ID:
			playEpisode(playerMode);

			getActivityTitleForAnalytics();

	        return true;
		case STREAM_ID:
			playEpisode(PlayMode.STREAM);

			getActivityTitleForAnalytics();

			return true;
		case DOWNLOAD_AND_PLAY_ID:
			if (playlist != null) {
				AudioItem localItem = playlist.getItem(trackIndex);
				if (localItem != null) {
					// The pending intent lets the cache service start playback of this track once
					// the download finishes. Each request gets a fresh request code from
					// RequestCodes.next, so pending intents from earlier requests are not reused.
					int pendingId = RequestCodes.next();
					PendingIntent pintent = Podcast16207.createPlayPendingIntent(this,
							playlist, trackIndex, localItem.title, pendingId);

					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUri(), false, true, pintent);
					} else {
						// Fallback when the cache service is not bound. The same download is
						// requested through an intent carrying the URI, AUTOPLAY set to true and
						// the pending intent.
						intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pintent);

						startService(intent);
					}

					getActivityTitleForAnalytics();
				}
			}

			return true;
		case DOWNLOAD_ID:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case CANCEL_DOWNLOAD_ID:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case REWIND_ID:
			// Rewind to the beginning
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case PAUSE_ID:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case STOP_ID:
			// Stop the player service if it is playing this playlist
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case DELETE_ID:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Looks the seek bar up lazily. onStop clears the field, so the first use after a restart
	 * finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache state of the file, using defaultState wherever the cache reports NONE or
	 * no cache service is bound. For example, with no service and a default of PLAYING, the result
	 * is PLAYING.
	 */
	private CacheState resolveCacheStatus(String filePath, CacheState defaultState) {
		CacheState cacheState = (audioCacheService != null) ?
				audioCacheService.getState(filePath) : CacheState.NONE;
		if (cacheState == CacheState.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}

	/**
	 * True when the player service holds this same playlist, whatever its track or state.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when nothing is loaded. The
	 * broadcast handlers reject empty URIs before comparing against this value.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * True for every cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
	 * CANCELLED and ERROR allow a new download. Always false without a cache service.
	 */
	private boolean isDownloadable(String fileName) {
		if (audioCacheService == null) { return false; }
		CacheState itemCacheState = audioCacheService.getState(fileName);
		return itemCacheState != CacheState.QUEUED
			&& itemCacheState != CacheState.DOWNLOADING
			&& itemCacheState != CacheState.DOWNLOADED
			&& itemCacheState != CacheState.PLAYING;
	}

	/**
	 * Only DOWNLOADING counts here. QUEUED does not, unlike in isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) { return false; }
		CacheState itemCacheState = audioCacheService.getState(fileName);
		return itemCacheState == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) { return false; }
		CacheState itemCacheState = audioCacheService.getState(fileName);
		return itemCacheState == CacheState.QUEUED
				|| itemCacheState == CacheState.DOWNLOADING;
	}

	/**
	 * The bar shows only while progressValue is below progressMax. For example, 500 of 1000 leaves
	 * it visible, and 1000 of 1000 hides it, which also covers a finished download.
	 */
	private void showDownloadProgress(int progressValue, int progressMax) {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}

		// Hide the bar once the download is complete
		if (downloadProgressBar != null) {
			downloadProgressBar.setMax(progressMax);
			downloadProgressBar.setProgress(progressValue);
			downloadProgressBar.setVisibility((progressValue < progressMax) ? View.VISIBLE : View.GONE);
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
	 * Looks up the status view lazily, because onStop clears the field. Null text views are
	 * skipped quietly.
	 */
	private void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Zeroes the bar and the time text together, so the two never disagree after a stop or after a
	 * broadcast about another episode.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The timer is stopped only once the time view has been looked up. The view is then forced
	 * visible, so a blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.stop();

			// Leave the time visible
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Shows "go to current track" when this playlist is active in the service and the shown track
	 * is not the playlist's current one. The menu is invalidated only when the visibility actually
	 * changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = (audioService != null
					&& trackIndex != -1 && isPlaylistActive()
					&& !isViewingCurrentTrack());
			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isViewingCurrentTrack() {
		return (playlist != null
				&& playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * An exact, non-empty match against the shown episode's URI. Null or empty input is never a
	 * match.
	 */
	private boolean isCurrentFile(String uri) {
		return (uri != null && uri.length() > 0
				&& uri.equals(getCurrentUri()));
	}

	/**
	 * Checks only playlist and track identity, not the playback state, so it is also true while
	 * that track is paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Maps a broadcast state onto the controls. Playing refreshes the bar and shows the cache
	 * label with PLAYING as the fallback. Paused blinks the time. Stopped zeroes the bar and falls
	 * back to STOPPED, which clears the text. Preparing shows "buffering" only for a downloadable
	 * item that is not cached yet.
	 */
	private void updatePlaybackState(PlaybackState playbackState) {
		updateControlButtons(playbackState == PlaybackState.Playing);

		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
		} else if (playbackState == PlaybackState.Paused) {
			startBlinking();	// blink the time while paused
			setStatusFromCache(CacheState.PAUSED);
		} else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
		} else if (playbackState == PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem cacheCheckItem = playlist.getItem(trackIndex);
				if (cacheCheckItem != null && cacheCheckItem.isDownloadable()
						&& (audioCacheService == null || !audioCacheService.isCacheAvailable(cacheCheckItem.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Does the same mapping as updatePlaybackState, but reads the state from the bound service.
	 * When the service is on another track, it just shows the play button and stops blinking. It
	 * does nothing while unbound.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				updateControlButtons(false);
				stopBlinking();
				return;
			}
			updateControlButtons(audioService.isPlaying());

			PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
			} else {
				if (playbackState == PlaybackState.Paused) {
					startBlinking();	// blink the time while paused
					setStatusFromCache(CacheState.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					resetSeekBar();
					stopBlinking();
					setStatusFromCache(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
				} else if (playbackState == PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem cacheCheckItem = playlist.getItem(trackIndex);
						if (cacheCheckItem != null && cacheCheckItem.isDownloadable()
									&& (audioCacheService == null || !audioCacheService.isCacheAvailable(cacheCheckItem.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Without a bound player on this track the position stays -1 and only the state is written.
	 * Nothing is written without a URI, a cache service or a playlist.
	 */
	private void writeSavedProgress(String uri, CacheState cacheState) {
		if (uri != null && audioCacheService != null && playlist != null) {
			int position = -1;
			if (isPlayingCurrentTrack()) {
				position = audioService.getPosition();
			}
			if (position != -1) {
				audioCacheService.setProgressWithState(uri, position, cacheState);
				return;
			}
			audioCacheService.setState(uri, cacheState);
		}
	}

	/**
	 * Marks the file PAUSED in the cache before sending the PAUSE intent. The service's later
	 * state broadcast then updates the buttons and blinking.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null 
				&& (playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex)) {

			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * STOPPED and READY clear the status text. Every other state shows the label that CacheState
	 * provides for it.
	 */
	private void setStatusFromCache(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED
					|| cacheState == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Unlike resolveCacheStatus, this applies no fallback. It returns NONE when no cache service
	 * is bound.
	 */
	private CacheState getCacheStatus(String fileName) {
		CacheState cacheState = (audioCacheService != null) ? audioCacheService.getState(fileName) : CacheState.NONE;
		return cacheState;
	}

	/**
	 * Does nothing without a cache service, so the previous status text stays.
	 */
	private void refreshCacheStatus(String fileName) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getState(fileName);
			setStatusFromCache(cacheState);
		}
	}

	/**
	 * Only a saved position above 0 is applied. A position of 0 leaves the bar and time text as
	 * they are instead of resetting them.
	 */
	private void restoreSavedProgress(String fileName) {
		if (audioCacheService != null) {
			int progressValue = audioCacheService.getProgress(fileName);
			if (progressValue > 0 && getSeekBar() != null) {
				seekBar.setProgress(progressValue);
				setCurrentTime(TimeFormatter.formatTime(progressValue));
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(totalTime);
		}
	}

	/**
	 * Always looks the seek bar up again. If the service is prepared and on this track, the bar
	 * takes the service's duration and position and the progress poll starts while playing.
	 * Otherwise it shows the cache's saved progress. It returns early when the bar or the service
	 * is missing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isCurrentPlaylist = (this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean isCurrentTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
		if (audioService.isPrepared()
				&& isCurrentTrack) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormatter.formatTime(duration));
			} else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater,1000);
			}
		} else {
			// With no cache service or item, only the bar is zeroed, and the time text keeps its
			// previous value.
			AudioItem currentItem = (this.playlist != null) ?
					this.playlist.getItem(trackIndex) : null;
			if (this.audioCacheService != null && currentItem != null) {
				int position = this.audioCacheService.getProgress(currentItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// A new listener is attached on every call, replacing the one before. Only user drags act.
		// A drag seeks the service only when it is on this track, but it always updates the time
		// text and the saved progress, so the next play starts from the dragged point through
		// getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && audioService != null) {
					if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.trackIndex == trackIndex)) {
						audioService.seekTo(progress);

					}
					setCurrentTime(TimeFormatter.formatTime(progress));

					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUri(), progress);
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

		// The pause button shows only while the service plays this exact track. Any other case
		// shows play.
		boolean showPause = audioService.isPlaying()
				&& isCurrentTrack;
		updateControlButtons(showPause);
	}

	/**
	 * Toggles play and pause visibility as a pair and points the shared container's click at the
	 * matching listener. For example, with showPause true, a tap anywhere on the container pauses.
	 */
	private void updateControlButtons(boolean showPause) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlButtonsView == null) {
			controlButtonsView = findViewById(R.id.buttons);
		}

		if (controlButtonsView != null) {
			controlButtonsView.setOnClickListener(
					(showPause) ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility((showPause)
					? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((showPause)
					? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Chooses how to start the shown episode. Local files and assets play at once. A downloadable,
	 * non-live item plays from cache if it is cached, streams if the mode is STREAM, and otherwise
	 * starts a download. Items that are neither local nor assets and fail the downloadable,
	 * non-live test start nothing here.
	 */
	private void playEpisode(PlayMode playerMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// This is an explicit play request, so the service takes this playlist even if it was
		// playing another one. The reconciliation in onServiceConnected avoids exactly that.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			audioService.setUseCache(true);
		}

		AudioItem localItem = playlist.getItem(trackIndex);
		if (localItem != null) {
			if (localItem.isLocalFile()
					|| localItem.isAsset()) {
				Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
				// The player starts from the bar's current position, which may be a restored or
				// dragged value. That same position is saved to the cache before the intent is
				// sent.
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);

				if (audioCacheService != null) {
					audioCacheService.setProgress(localItem.uri, seekPosition);
				}

				setStatusFromCache(CacheState.PLAYING);

				startPlayerService(intent);
			} else if (!localItem.isLiveStream() && localItem.isDownloadable()) {
				if (audioCacheService != null) {
					if (audioCacheService.isCacheAvailable(localItem.uri)) {
						Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);

						audioCacheService.setProgress(localItem.uri, seekPosition);

						// The label is STREAMING only when the service is already on this file and
						// streaming it. Otherwise it reads PLAYING, since the file is cached.
						CacheState cacheState = (audioService != null
								 && isCurrentFile(audioService.getCurrentItem().uri)
								 && audioService.isStreaming())
							? CacheState.STREAMING : CacheState.PLAYING;
						setStatusFromCache(cacheState);

						startPlayerService(intent);
					} else if (playerMode == PlayMode.STREAM) {
						Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);

						audioCacheService.setProgress(localItem.uri, seekPosition);

						// This case is the reverse: the label starts as STREAMING and changes to
						// PLAYING only when the service reports it is already playing this file
						// from cache.
						CacheState cacheState = (audioService != null
								 && isCurrentFile(audioService.getCurrentItem().uri)
								 && audioService.isPlayingFromCache())
							? CacheState.PLAYING : CacheState.STREAMING; // streaming until proven otherwise
						setStatusFromCache(cacheState);

						startPlayerService(intent);
					} else if (isDownloadable(localItem.uri)) {
						final String url = localItem.uri;
						if (url != null && url.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress(localItem.uri, getSeekPosition());
								boolean downloadCalled = audioCacheService.startDownload(url, true);
								if (!downloadCalled) {
									Toast.makeText(Podcast16207_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(Podcast16207_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					Toast.makeText(Podcast16207_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * When the service is already bound, this only refreshes the seek bar. Otherwise it binds, and
	 * onServiceConnected runs that refresh once the connection arrives.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);	// Otherwise, the service dies after unbinding

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Brings the download, cancel and delete options items up to date outside the menu preparation
	 * pass. Visibility is compared item by item, and the menu is invalidated once at the end only
	 * if something changed.
	 */
	private void updateMenuItems() {
		// Set the download item's visibility (false if the file is either already downloaded or downloading)
		// Set the cancel download item visibility (false if the file isn't downloading)
		boolean needsRefresh = false;
		// Without a cache service or a playlist, all three items are hidden.
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRequiredDownloadable = (item != null) && item.isDownloadable();
			if (isRequiredDownloadable
					&& !audioCacheService.isCacheAvailable(uri)) {
				if (downloadItem != null) {
					boolean downloadVisible = downloadItem.isVisible();
					boolean shouldShowDownload = (isRequiredDownloadable && (isDownloadable(uri)));
					if (downloadVisible != shouldShowDownload) {
						downloadItem.setVisible(shouldShowDownload);
						needsRefresh = true;
					}
				}
				if (cancelDownloadItem != null) {
					boolean cancelVisible = cancelDownloadItem.isVisible();
					boolean shouldShowCancel = (isRequiredDownloadable && isDownloading(uri));
					if (cancelVisible != shouldShowCancel) {
						cancelDownloadItem.setVisible(shouldShowCancel);
						needsRefresh = true;
					}
				}
				if (deleteItem != null) {
					boolean deleteVisible = deleteItem.isVisible();
					boolean shouldShowDelete = (isRequiredDownloadable && audioCacheService.isCacheAvailable(getCurrentUri()));
					if (deleteVisible != shouldShowDelete) {
						deleteItem.setVisible(shouldShowDelete);
						needsRefresh = true;
					}
				}
			} else {
				if (downloadItem != null) {
					if (downloadItem.isVisible()) {
						downloadItem.setVisible(false);
						needsRefresh = true;
					}
				}
				if (cancelDownloadItem != null) {
					if (cancelDownloadItem.isVisible()) {
						cancelDownloadItem.setVisible(false);
						needsRefresh = true;
					}
				}
				if (deleteItem != null) {
					boolean shouldShowDelete = audioCacheService.isCacheAvailable(getCurrentUri());
					if (deleteItem.isVisible() != shouldShowDelete) {
						deleteItem.setVisible(shouldShowDelete);
						needsRefresh = true;
					}
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needsRefresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needsRefresh = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needsRefresh = true;
				}
			}
		}
		
		if (needsRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The activity type label that this class reports for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		CharSequence activityTitle = getString(R.string.Podcast16207_activity_title);
		return activityTitle.toString();
	}

	/**
	 * The parent activity class names are read from the activity_000_classes string array
	 * resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Handles audio cache broadcasts. Every handled action other than LOADED first checks that its
	 * URI or file is non-empty and equals the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				// Reacts only to the two cache files that this activity passes to setActiveFile
				// and preloadFile.
				if (filename != null
					&& (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast16207_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					// Set the status text
					setStatusFromCache(CacheState.DOWNLOADED);

					// Save the progress as DOWNLOADED instead of DOWNLOADING
					writeSavedProgress(downloadUri, CacheState.DOWNLOADED);
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					// "Deleted" is shown first, then replaced 4500 ms later by the player's
					// PLAYING or PAUSED label. If the player is neither playing nor paused, or is
					// not bound, the cache's current state for the file is shown instead. The menu
					// is refreshed at that same time.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// Show the deleted status briefly, then restore the regular status
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusFromCache(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusFromCache(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusFromCache(audioCacheService.getState(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									setStatusFromCache(audioCacheService.getState(getCurrentUri()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast16207_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					setStatusFromCache(CacheState.CANCELLED);
					updateMenuItems(); // Buttons have to change state here.
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusFromCache(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
					if (statusString != null) {
						// statusString must be the name of a CacheState constant. valueOf throws
						// for any other value.
						CacheState cacheState = CacheState.valueOf(statusString);
						setStatusFromCache(cacheState);

						updateMenuItems();
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * A lightMutedColor of -1 means no swatch, and the backgrounds are left unchanged. The text
	 * color is always passed on, and applyControlColor handles -1 for that one.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightMutedColor, int textColor) {
		if (lightMutedColor != -1) {
			toolbarSwatchColor = lightMutedColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyControlColor(textColor);
	}

	/**
	 * Sets controlColor and then tints the play and pause icons and colors the time, status, track
	 * and date texts. With -1, the toolbar theme's text color is used. If the theme attribute does
	 * not resolve, controlColor keeps its previous value.
	 */
	private void applyControlColor(int textColor) {
		if (textColor == -1) {
			// No swatch color; fall back to the toolbar theme's text color
			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				controlColor = textColor;
			}
		} else {
			controlColor = textColor;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			// SRC_IN keeps each icon's shape and replaces its pixels with controlColor.
			playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(controlColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(controlColor);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(controlColor);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(controlColor);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(controlColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast16207_activity_title);

		// The controls layout is inflated into the stub before any control is looked up, because
		// the play, pause and container views exist only after inflation. With NO_ID as the
		// inflated id, the inflated root keeps the id from its own layout.
		ViewStub playerControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
        	playerControlsStub.setLayoutResource(R.layout.episode_controls);

            playerControlsStub.setInflatedId(View.NO_ID);
            View inflatedViewOrNull = playerControlsStub.inflate();
            if (inflatedViewOrNull == null) {
            	playerControlsStub.setVisibility(View.GONE);
            }
        }

		// The click listeners and context menu registration go on all three controls, so a long
		// press on play, pause or the container opens the same episode menu.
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
		if (controlButtonsView == null) {
			controlButtonsView = findViewById(R.id.buttons);
		}
		if (controlButtonsView != null) {
			registerForContextMenu(controlButtonsView);
		}

		if (analyticsId == -1) {
			analyticsId = AppUtils.getActivityIndex(
					this,
					"com.mivorio.dev476632.app434497.Podcast16207");
		}

		// The saved track index is restored here. loadTrack runs only if a playlist is already
		// set; otherwise onStart fetches the playlist and loads the restored index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null ) {
				// Try to get the track index passed in by the caller
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16207_PlaylistManager.getCurrentPlaylist();
				loadTrack(intentTrackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// While this screen is in front, the hardware volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Runs after the controls are inflated, so the theme-based tint reaches the views.
		// onToolbarSwatchReady may later replace it with a swatch color.
		applyControlColor(-1);
	}

	@Override
	public void onDestroy() {
		// The blink timer is stopped before the activity is torn down.
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Keeps references to the four items that the visibility helpers toggle later. The share item
	 * is either forced into the action bar with its icon or removed, depending on showShareItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					if (item != null) {
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						item.setIcon(R.drawable.ic_share_black_24dp);
					}

			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Menu actions mirror the context menu. The download and delete items fall back to
	 * startService intents when no cache service is bound, and cancel does nothing without one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;
		switch (item.getItemId()) {
		// Jumps the screen to the playlist's current index. -1 or a missing playlist shows a toast
		// instead.
		case R.id.goto_current_track:
			int currentTrack = -1;
			if (playlist != null) {
				currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				} else {
					Toast.makeText(Podcast16207_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast16207_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.rewind:
			// Rewind to the beginning
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.stop:
			// Stop the player service
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Builds the share text as the title, then any artist, album and date joined by ", "
		// inside parentheses, then the URI. For example, title "Ep 5" with artist "A", no album
		// and a date that parses gives "Ep 5 (A, <formatted date>) <uri>". A date that fails to
		// parse is left out.
		case R.id.share:
			String shareSubject = getTitle().toString();
        	String detailString = "";

            if (playlist != null) {
				AudioItem localItem = playlist.getItem(trackIndex);
				if (localItem != null) {
					String shareString = localItem.title;
					String artist = localItem.artist;
					String album = localItem.album;
					String pubDate = localItem.date;

					// Add the artist, album and/or pub date as needed
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

					if (hasArtist || hasAlbum || hasPubDate) {
						shareString += " (";
						if (hasArtist) {
							shareString += artist;
							if (hasAlbum) {
								shareString += ", " + album;
							}
							if (hasPubDate) {
		    					Date pubDateDate = DateParser.parse(pubDate);
		    					if (pubDateDate != null) {
		    						shareString += ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(),
		    								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    					}
							}
						} else if (hasAlbum) {
							shareString += album;
							if (hasPubDate) {
		    					Date pubDateDate = DateParser.parse(pubDate);
		    					if (pubDateDate != null) {
		    						shareString += ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(),
		    								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    					}
							}
						} else if (hasPubDate) {
		    				Date pubDateDate = DateParser.parse(pubDate);
		    				if (pubDateDate != null) {
				   				shareString += DateUtils.formatDateTime(this, pubDateDate.getTime(),
		    							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    				}
						}
						shareString += ")";
					}
					shareString += " ";
					shareString += localItem.uri;

					detailString = shareString;
				}
				shareSubject = detailString;
            }

			Intent emailIntent;
			emailIntent = new Intent( Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareSubject));
			intent = emailIntent;
			startActivity(intent);
	        return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Recomputes every visibility each time the menu is prepared. "Go to current track" shows only
	 * when this playlist is active in the service and its current index is valid and differs from
	 * the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				visible = (playlistIsActive && currentTrack != -1 && currentTrack != trackIndex);
			}
			gotoTrackItem.setVisible(visible);
		}

		// Set the download item's visibility (false if the file is either already downloaded or downloading)
		if (downloadsEnabled
				&& audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRequiredDownloadable = (item != null) && item.isDownloadable();
			// The same split as updateMenuItems. When a download is needed and the file is not
			// cached, download, cancel and delete depend on the cache state; otherwise download
			// and cancel hide and delete follows cache availability.
			if (isRequiredDownloadable && !audioCacheService.isCacheAvailable(uri)) {
				if (downloadItem != null) {
					boolean visible = (isRequiredDownloadable && (isDownloadable(uri)));
					downloadItem.setVisible(visible);
				}
				if (cancelDownloadItem != null) {
					boolean visible = (isRequiredDownloadable && (isQueuedOrDownloading(uri)));
					cancelDownloadItem.setVisible(visible);
				}
				if (deleteItem != null) {
					boolean visible = (isRequiredDownloadable
							&& audioCacheService.isCacheAvailable(getCurrentUri()));
					deleteItem.setVisible(visible);
				}
			} else {
				if (downloadItem != null) {
					downloadItem.setVisible(false);
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(false);
				}
				if (deleteItem != null) {
					deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentUri()));
				}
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
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Only the track index is saved. The playlist itself is fetched again from the playlist
	 * manager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Loads the item at the given index into the header, details and controls. If there is no
	 * playlist or no item at that index, nothing changes, including this.trackIndex.
	 */
	private void loadTrack(int trackIndex) {
		if (this.playlist != null) {
	        AudioItem currentItem = this.playlist.getItem(trackIndex);
	        if (currentItem != null) {
				int localItemIndex = trackIndex;
				String localItemTitle = currentItem.title;
				String localItemDescription = currentItem.description;
				String localItemDate = "";
				// A date that parses is shown as a relative span, such as "2 days ago", measured
				// from now with minute resolution. A date that does not parse is shown as its raw
				// string.
				if (currentItem.date != null && currentItem.date.length() > 0) {
					Date datePubDate = DateParser.parse(currentItem.date);
					Date currentDate = new Date();
					if (datePubDate != null) {
						localItemDate = DateUtils.getRelativeTimeSpanString(
								datePubDate.getTime(),
								currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						localItemDate = currentItem.date;	// Fall back to the unparsed string
					}
				}

				this.trackIndex = localItemIndex;
				TextView localTitleText = (TextView) findViewById(R.id.title_text);
				if (localTitleText != null) {
					localTitleText.setText(localItemTitle);
				}
				TextView localTrackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The position shown is one-based. Index 2 in a 10-item playlist passes 3 and
					// 10 to the x_of_y string.
					String trackString = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
					if (localTrackText != null) {
						localTrackText.setText(trackString);
						localTrackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (localTrackText != null) {
						localTrackText.setVisibility(View.GONE);
					}
				}
				TextView localDateText = (TextView) findViewById(R.id.date_text);
				if (localItemDate != null && localItemDate.length() > 0) {
					if (localDateText != null) {
						localDateText.setText(localItemDate);
						localDateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (localDateText != null) {
						localDateText.setVisibility(View.GONE);
					}
				}
				TextView localDescriptionText = (TextView) findViewById(R.id.description_text);
				if (localDescriptionText != null) {
					localDescriptionText.setText((localItemDescription == null)
							? getString(R.string.no_description)
							: localItemDescription);
				}

				// Show/hide the artist info as needed
				TextView localArtistTitleText = (TextView) findViewById(R.id.artist_heading);
				View localArtistLineView = findViewById(R.id.artist_line);
				TextView localArtistText = (TextView) findViewById(R.id.artist_text);

				String artist = "";
				if (artist.length() > 0) {
					if (localArtistTitleText != null) {
						localArtistTitleText.setVisibility(View.VISIBLE);
					}
					if (localArtistLineView != null) {
						localArtistLineView.setVisibility(View.VISIBLE);
					}
					if (localArtistText != null) {
						localArtistText.setText(artist);
						localArtistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (localArtistTitleText != null) {
						localArtistTitleText.setVisibility(View.GONE);
					}
					if (localArtistLineView != null) {
						localArtistLineView.setVisibility(View.GONE);
					}
					if (localArtistText != null) {
						localArtistText.setVisibility(View.GONE);
					}
				}

				// Set the status message according to the file's downloadable state
				refreshCacheStatus(currentItem.uri);

				// Hide the download progress unless a download is running
				CacheState cacheState = getCacheStatus(currentItem.uri);
				if (cacheState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The item's duration is in seconds, but the bar counts milliseconds. For example,
				// 1800 s gives a maximum of 1,800,000. The maximum is set before the saved
				// progress is restored, because a progress above the old maximum would be clamped.
				if (currentItem.duration > 0) {
					int durationSeconds = currentItem.duration;
					String duration = TimeFormatter.formatSeconds(durationSeconds);
					setTotalTime(duration);
					if (getSeekBar() != null) {
						seekBar.setMax(durationSeconds * 1000);
					}
				}
				restoreSavedProgress(currentItem.uri);

				updateGotoTrackItem();
				updateMenuItems();

				// Runs last, so a live player state on this track overrides the saved progress and
				// cache label set above.
				refreshPlaybackState();

				getActivityTitleForAnalytics();

				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, analyticsId)).append(")");
        	}
		}
	}

	/**
	 * Replaces the playlist with the manager's current one when that is non-null. The screen moves
	 * only when the intent carries a TRACK_INDEX other than -1.
	 */
	@Override
	public void onNewIntent(Intent i) {
		if (i != null) {
			setIntent(i);
			Playlist newPlaylist = Podcast16207_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}

			// Try to get the track index from the intent
			int intentTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				loadTrack(intentTrackIndex);
			}
		}
    }

	/**
	 * Loads the track first, then binds both services, then registers the receivers. A track index
	 * that is already known, including one restored from the bundle, wins over the intent's
	 * TRACK_INDEX.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast16207_PlaylistManager.getCurrentPlaylist();
		}

		// Loads the intent parameters only if there isn't a saved track
		if (playlist != null) {
			int currentEpisode = -1;
			
			if (this.trackIndex != -1) {
				currentEpisode = this.trackIndex;
				loadTrack(currentEpisode);
			} else {
				Intent intent = getIntent();
				if (intent != null ) {
					// Try to get the track index passed in by the caller
					currentEpisode = intent.getIntExtra("TRACK_INDEX", -1);
					if (currentEpisode != -1) {
						loadTrack(currentEpisode);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The player service is only bound here, which creates it if needed. startPlayerService
		// starts it for real when playback begins.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after this activity
		// unbinds. When it is already bound, the active and preloaded cache files are selected
		// again.
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setActiveFile("audio_cache.dat");

			audioCacheService.preloadFile("Podcast16207_cache.dat");
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// After onStop the player service is usually unbound at this point, so this often returns
		// early. onServiceConnected calls it again once the binding completes.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before unbinding, while audioCacheService still points at the bound instance.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// The player service is unbound even if only a bind was requested. Both flags are then
		// cleared, so the next onStart binds afresh.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;

			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;

			audioCacheService = null;
		}

		// Unregister the receivers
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

		// Release our view references
		statusText = null;
		seekBar = null;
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is requested again with the same container as in onCreate.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		// Supplies audio_episode_main as the activity's layout.
		setContentView(R.layout.audio_episode_main);
	}
}
