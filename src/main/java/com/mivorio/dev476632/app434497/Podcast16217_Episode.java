/*
 * Shows one podcast episode from a loaded playlist and controls its playback and offline download
 * through two bound services, an audio player service and an audio cache service. onStart loads
 * the playlist, shows the track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters them, so the service references are
 * non-null only between those calls. User actions from the play and pause buttons, the context
 * menu and the options menu either call the bound services directly or, when a service is unbound,
 * send it a start intent. Broadcasts from the player, downloader and cache then update the seek
 * bar, status text, progress bar, buttons and menu items, mostly after matching the episode at
 * trackIndex.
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
 * Holds the state for one episode screen. trackIndex selects the item in playlist, and most
 * helpers read both, so a -1 index or a null playlist makes them fall back to an empty URI, a NONE
 * cache state or no action.
 */
public class Podcast16217_Episode extends MivorioActivity {
	/**
	 * Reacts to broadcasts from the cache service. Each branch ignores events whose URI extra
	 * differs from getCurrentUri(). That method returns "" when there is no item, and empty URIs
	 * are rejected before the comparison, so no event matches while no episode is shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED carries a cache file name rather than an episode URI, and only the two files
			// that cacheConnection activates and preloads cause a menu refresh.
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (fileName != null &&
					(fileName.equals("audio_cache.dat") || fileName.equals("Podcast16217_cache.dat"))) {
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						Podcast16217_Episode.this.hideDownloadProgress();
						Podcast16217_Episode.this.refreshMenuItems();
						Podcast16217_Episode.this.updateStatusText(CacheState.DOWNLOADED);
						// A finished download is stored with the player's current position when
						// the player is on this track (not -1), so a later play resumes there instead of at zero.
						if (audioCacheService != null && playlist != null) {
							// isCurrentTrackPlaying does not test isPlaying, so the position is
							// read whenever the service holds this playlist at this index;
							// otherwise -1 selects the plain state update.
							int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setProgressWithState(fromUri, position, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The order of preference is the player playing, then the
									// player paused, then the stored cache state; with no player
									// bound only the cache state is used. If both services are
									// gone when the runnable fires, the deleted message stays, but
									// the menu is still refreshed.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											Podcast16217_Episode.this.updateStatusText(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											Podcast16217_Episode.this.updateStatusText(CacheState.PAUSED);
										} else if (audioCacheService != null) {
											Podcast16217_Episode.this.updateStatusText(audioCacheService.getState(getCurrentUri()));
										}
									} else if (audioCacheService != null) {
										Podcast16217_Episode.this.updateStatusText(audioCacheService.getState(getCurrentUri()));
									}
									Podcast16217_Episode.this.refreshMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast16217_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG)
							.show();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				// CANCELLED resets the status label and the menu, so the Cancel item gives way to
				// Download again once canDownload allows it.
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						Podcast16217_Episode.this.updateStatusText(CacheState.CANCELLED);
						Podcast16217_Episode.this.refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty error extra is shown through the formatted error string; without one
				// the generic ERROR label is used.
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							Podcast16217_Episode.this.updateStatusText(CacheState.ERROR);
						}
						Podcast16217_Episode.this.refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries its URI in the FILE extra rather than FROM_URI. valueOf
				// needs the STATUS string to be the exact name of a CacheState constant, and
				// throws IllegalArgumentException otherwise.
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
						if (status != null) {
							CacheState state = CacheState.valueOf(status);
							Podcast16217_Episode.this.updateStatusText(state);
							Podcast16217_Episode.this.refreshMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Static, so it is shared by every instance; it gates the download entries in the context menu
	 * and the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate looks up this screen's index; it is later passed to
	 * AppUtils.getAppName in showTrack.
	 */
	int categoryId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 for none. It is set in showTrack, which
	 * only does so when the index yields an item, and in onCreate from the saved instance state.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Starts as STREAM and is replaced in every onStart by the stored preference. playEpisode uses
	 * it to choose between streaming and downloading an uncached remote episode.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private TextView statusText;
	private TextView timeCurrent, timeTotal;
	private ProgressBar downloadProgress;
	/**
	 * Visibility to apply to the time label on the next blink tick; it is flipped after each tick.
	 */
	private boolean blinkVisible;
	/**
	 * On each tick the timer alternates the current-time label between visible and invisible. It
	 * does nothing while timeCurrent has not been looked up yet.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private Podcast16217_Episode.AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private MenuItem refreshItem, downloadItem, cancelDownloadItem, deleteItem;
	private AudioService audioService;
	private View buttonsView;
	private Playlist playlist;
	/**
	 * audioBindRequested marks a bind still in flight, so that onStart and startAudioService do
	 * not bind twice before onServiceConnected sets audioBound; onStop unbinds when either flag is
	 * set.
	 */
	private boolean audioBound, audioBindRequested;
	/**
	 * The same pair of flags for the cache service, except that onStop unbinds only when
	 * cacheBound is set.
	 */
	private boolean cacheBound, cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Created with the activity on its thread; it runs the delayed status restore after a
	 * deletion.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Starting tint for icons and text. It is kept when setToolbarColor gets -1 and no toolbar
	 * theme resolves; any swatch or theme color replaces it.
	 */
	private int toolbarIconColor = -536870913;
	/**
	 * Single listener instances that updatePlayPauseButtons swaps on buttonsView, so a tap on the
	 * container plays or pauses to match the visible button.
	 */
	private Podcast16217_Episode.PlayClickListener playClickListener = new Podcast16217_Episode.PlayClickListener();
	private Podcast16217_Episode.PauseClickListener pauseClickListener = new Podcast16217_Episode.PauseClickListener();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Context menu item ids, compared only in onContextItemSelected; they are separate from the
	 * options menu resource ids.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Moves the seek bar and the time label once per second, and only while the service is on this
	 * track. It reschedules itself only while isPlaying, so pausing ends the loop and
	 * refreshProgress or a Playing broadcast starts it again. A position of zero or less shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentAudioItem = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex;
				if (isCurrentAudioItem) {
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
	 * onCreateContextMenu can reach the same id from more than one branch; the findItem check
	 * keeps each entry in the menu once.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int resId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}

	/**
	 * Returns "" whenever the playlist is null or has no item at trackIndex. Receivers and
	 * isPlayingFile reject empty URIs, so "" never matches an event.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Without a bound cache service every episode reads as NONE.
	 */
	private CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(uri);
		}
		return CacheState.NONE;
	}

	/**
	 * Looks the view up lazily; onStop clears the field, so the next call after a restart finds
	 * the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns 0 when there is no seek bar. playEpisode sends this value as the start position, in
	 * the same units the seek bar's max is set in.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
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
	 * True when the service holds this screen's playlist, whatever track it is on.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares only the playlist's own current index with the shown track; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Tests only that the service holds this playlist at trackIndex. It does not check isPlaying,
	 * so callers add that test when they need it.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
	}

	/**
	 * Matches DOWNLOADING only; a QUEUED download gives false here, unlike isQueuedOrDownloading.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(uri);
		return state == CacheState.DOWNLOADING;
	}

	/**
	 * A null or empty URI never matches, so the "" that getCurrentUri returns for a missing item
	 * cannot count as this file.
	 */
	private boolean isPlayingFile(String audioUri) {
		return audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri());
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(uri);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * Acts only when the service is on this track. The cache state is set to PAUSED first, then
	 * the PAUSE action is delivered through startService; for any other track nothing happens.
	 */
	private void pausePlayback() {
		boolean isCurrentAudioItem = audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
		if (isCurrentAudioItem) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE",
				null,
				getApplicationContext(),
				AudioService.class));
		}
	}

	/**
	 * Makes trackIndex the playlist's current index and hands the playlist to the service with
	 * player type 2 and cache use on. A local file or asset is played directly. A remote, non-live
	 * item is played from the cache, streamed in STREAM mode, or else queued for download. Live
	 * streams send no play intent. Each play intent carries the track index, player type 2 and the
	 * seek bar position, which is also stored as cache progress.
	 */
	private void playEpisode(PlayMode playerMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(trackIndex);
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY",
						null,
						getApplicationContext(),
						AudioService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					// The start point comes from the seek bar, so a position dragged while stopped
					// is where playback begins; the same value is saved for the item.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					this.updateStatusText(CacheState.PLAYING);
					startAudioService(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						// When a cached copy exists, the status reads STREAMING only if the
						// service is already on this file and reports streaming; otherwise it
						// reads PLAYING.
						if (audioCacheService.isCacheAvailable(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							CacheState newState = audioService != null &&
								isPlayingFile(audioService.getCurrentItem().uri) &&
								audioService.isStreaming() ?
								CacheState.STREAMING : CacheState.PLAYING;
							this.updateStatusText(newState);
							startAudioService(intent);
						} else if (playerMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							CacheState newState = audioService != null &&
								isPlayingFile(audioService.getCurrentItem().uri) &&
								audioService.isPlayingFromCache() ?
								CacheState.PLAYING : CacheState.STREAMING;
							this.updateStatusText(newState);
							startAudioService(intent);
						} else if (canDownload(item.uri)) {
							String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								// A download needs external storage; without it only a toast is
								// shown.
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekPosition());
									boolean downloadStarted = audioCacheService.startDownload(uri, true);
									if (!downloadStarted) {
										Toast.makeText(this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(Podcast16217_Episode.this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns false without a cache service, or when the state is QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING. NONE, CANCELLED, ERROR, STREAMING and PAUSED all allow a download.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(uri);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
			state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	/**
	 * Receives the player service. onServiceConnected reconciles this screen's playlist with the
	 * one the service holds and then refreshes the UI.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; if get() yields null, the binding is
			// not marked as done.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService != null) {
				audioBound = true;
				refreshProgress();
				// There are four cases. If the service has no playlist, this one is handed over.
				// If it holds the same one, its instance is adopted. If it holds another and is
				// idle, this one replaces it. If another playlist is preparing, playing or paused,
				// it is left alone.
				if (playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Taking the service's instance lets index changes made by the service
						// show up here.
						playlist = audioServicePlaylist;
					} else if (audioServicePlaylist.state != PlaybackState.Preparing &&
						audioServicePlaylist.state != PlaybackState.Playing &&
						audioServicePlaylist.state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Makes onPrepareOptionsMenu recompute the go-to-current-track item against
					// the now-known service.
					supportInvalidateOptionsMenu();
					// When the service is paused on this very item, the time label stops blinking.
					if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.state == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				} else {
					// With no playlist yet, the service's playlist is adopted only if it was made
					// by player type 2 and belongs to this screen by class name or owner name; the
					// screen then shows its current track.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null &&
						audioServicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
						String activityName = Podcast16217_Episode.this.getClass().getName();
						if (activityName.equals(audioServicePlaylist.activityClassName) ||
							activityName.contains(audioServicePlaylist.ownerName)) {
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears the reference so that every null check stops using the service; both flags
			// are reset in onStop.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Unlike the audio connection, cacheBound is set even if the reference turns out to be
			// null.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Activates the main cache file and preloads the podcast cache file; the LOADED
				// broadcast for either name later refreshes the menu.
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast16217_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						boolean playbackInProgress = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
						// Stored progress is restored only when the player is not on this track,
						// so it cannot overwrite the live position that refreshProgress shows.
						if (!playbackInProgress) {
							restoreDownloadProgress(item.uri);
						}
					}
					refreshMenuItems();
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
	 * Recomputes the download, cancel and delete items and invalidates the menu only when a
	 * visibility actually changed. Download needs a remote, uncached item that canDownload allows.
	 * Cancel needs the DOWNLOADING state. Delete needs a cached copy. For a remote item in state
	 * QUEUED, streamable is true but canDownload and isDownloading are both false, so Download and
	 * Cancel are both hidden. Without a cache service or a playlist, all three items are hidden.
	 */
	private void refreshMenuItems() {
		boolean changed = false;
		if (this.audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean streamable = item != null && item.isRemote() && !audioCacheService.isCacheAvailable(uri);
			if (downloadItem != null) {
				boolean space = canDownload(uri);
				boolean isVisible = downloadItem.isVisible();
				boolean newVisiblity = streamable && space;
				if (isVisible != newVisiblity) {
					downloadItem.setVisible(newVisiblity);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean isQueuedOrDownloading = streamable && this.isDownloading(uri);
				if (isVisible != isQueuedOrDownloading) {
					cancelDownloadItem.setVisible(isQueuedOrDownloading);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean isDownloaded = this.audioCacheService.isCacheAvailable(this.getCurrentUri());
				if (isVisible != isDownloaded) {
					deleteItem.setVisible(isDownloaded);
					changed = true;
				}
			}
		} else {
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
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Brings the seek bar, times and buttons in line with the player, or with the stored progress
	 * when the player is elsewhere. It does nothing without a seek bar or a bound player.
	 */
	private void refreshProgress() {
		// The view is looked up again on every call, replacing the cached field.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null && audioService != null) {
			boolean isCurrentAudioItem = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
			// With a prepared player on this track, the max comes from the service duration, the
			// position and total time are shown, and the one-second updater starts if audio is
			// playing.
			if (audioService.isPrepared() && isCurrentAudioItem) {
				this.seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				String commandStartedFormatted;
				if (seekPosition > 0) {
					this.seekBar.setProgress(seekPosition);
					commandStartedFormatted = TimeFormatter.formatTime(seekPosition);
				} else {
					this.seekBar.setProgress(0);
					commandStartedFormatted = "0:00";
				}
				this.setCurrentTime(commandStartedFormatted);
				int totalDuration = audioService.getDuration();
				this.setTotalTime(totalDuration > 0 ? TimeFormatter.formatTime(totalDuration) : "0:00");
				if (audioService.isPlaying()) {
					this.seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the stored cache progress is shown. The max and total are left as
				// showTrack set them from the item's duration.
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null) {
					int seekPosition = audioCacheService.getProgress(currentItem.uri);
					String commandStartedFormatted;
					if (seekPosition > 0) {
						this.seekBar.setProgress(seekPosition);
						commandStartedFormatted = TimeFormatter.formatTime(seekPosition);
					} else {
						this.seekBar.setProgress(0);
						commandStartedFormatted = "0:00";
					}
					this.setCurrentTime(commandStartedFormatted);
				} else {
					this.seekBar.setProgress(0);
				}
			}

			// The listener is replaced on each call. A user drag seeks the player only when it is
			// on this track, but the time label and the stored cache progress always follow, so a
			// later Play starts from the dragged point through getSeekPosition.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentAudioItem = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
						if (isCurrentAudioItem) {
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
			// The pause button shows only when the service is playing this very track.
			boolean isPlaying = audioService.isPlaying() && isCurrentAudioItem;
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Shows the stored progress; zero or less leaves the seek bar untouched, unlike
	 * refreshProgress, which resets it to 0.
	 */
	private void restoreDownloadProgress(String uri) {
		if (audioCacheService != null) {
			int reloadedPosition = audioCacheService.getProgress(uri);
			if (reloadedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(reloadedPosition);
				setCurrentTime(TimeFormatter.formatTime(reloadedPosition));
			}
		}
	}

	/**
	 * Prefers the cache's own state and uses the fallback only for NONE. For example, a DOWNLOADED
	 * episode that starts playing still reads DOWNLOADED, while an unknown one reads PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState fallbackState) {
		CacheState state = audioCacheService != null
			? audioCacheService.getState(uri)
			: CacheState.NONE;
		return state != CacheState.NONE ? state : fallbackState;
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * Writes raw text and bypasses CacheState labels; it is used for buffering, error and download
	 * byte messages.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * A foreground of -1 means no swatch color. In that case a resolved toolbar theme supplies its
	 * text color, and if no theme resolves (id 0), toolbarIconColor keeps its previous value. The
	 * chosen color tints both buttons and colors five text views.
	 */
	private void setToolbarColor(int foreground) {
		if (foreground == -1) {
			// No swatch color: derive the color from the toolbar theme, if one is set
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				foreground = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				toolbarIconColor = foreground;
			}
		} else {
			toolbarIconColor = foreground;
		}

		// Each view is looked up fresh, and these locals shadow the cached fields of the same
		// names.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarIconColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarIconColor);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(toolbarIconColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarIconColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * Shows the item at index and makes it the current episode. An index with no item leaves the
	 * screen and trackIndex unchanged. After the text fields, it recomputes status, progress,
	 * menus and player state for the new episode.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateString = "";
				// A parsable date is shown relative to now at minute resolution with abbreviated
				// units and month; a date that cannot be parsed is shown as its raw string.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						long time = date.getTime();
						long now2 = now.getTime();
						dateString = DateUtils.getRelativeTimeSpanString(time,
							now2,
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackInfo = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The position text is 1-based: trackIndex 0 in a 12-item playlist passes 1
					// and 12 to the x_of_y string.
					String trackCountText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackInfo != null) {
						trackInfo.setText(trackCountText);
						trackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}
				// artist is always "" here, so the artist heading, divider and text are always
				// hidden.
				String artist = "";
				TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				updateStatus(item.uri);
				// The progress bar stays visible only while the episode is DOWNLOADING.
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// item.duration is in seconds, while the seek bar works in thousandths: 1800 s
				// gives a max of 1800000. With no duration, the previous max and total stay.
				if (item.duration > 0) {
					this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The order matters: stored progress first, then the menus, then syncWithService,
				// which can override the display with the live player state.
				this.restoreDownloadProgress(item.uri);
				updateMenuVisibility();
				refreshMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, categoryId)).append(")");
			}
		}
	}

	/**
	 * Starts the service so it keeps running apart from this binding, then binds if not yet bound;
	 * when already bound, it only refreshes the progress display.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshProgress();
		}
	}

	/**
	 * Runs only once the time label has been looked up. The label is made visible as the starting
	 * phase.
	 */
	private void startBlinking() {
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Mirrors the player state onto this screen. If the player is on another track, only the play
	 * button shows and blinking stops. Playing refreshes the progress and blinks. Paused holds the
	 * time steady. Stopped resets the bar and blinks. Preparing blinks and shows buffering only
	 * for a remote item without a cached copy.
	 */
	private void syncWithService() {
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState playerState = audioService.getPlaybackState();
			if (playerState == PlaybackState.Playing) {
				this.refreshProgress();
				startBlinking();
				CacheState state = resolveCacheState(getCurrentUri(),
					CacheState.PLAYING);
				updateStatusText(state);
			} else if (playerState == PlaybackState.Paused) {
				stopBlinking();
				updateStatusText(CacheState.PAUSED);
			} else if (playerState == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				CacheState state = resolveCacheState(getCurrentUri(),
					CacheState.STOPPED);
				updateStatusText(state);
			} else if (playerState == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the go-to-current-track item when the service holds this playlist but the playlist's
	 * current index differs from the shown track, and invalidates the menu only on a change.
	 */
	private void updateMenuVisibility() {
		if (refreshItem != null) {
			boolean isVisible = refreshItem.isVisible();
			boolean isCurrentPlaylist = isCurrentPlaylistActive();
			boolean isNotCurrentTrack = !isCurrentTrack();
			boolean shouldBeVisible = (audioService != null) &&
				(trackIndex != -1) &&
				isCurrentPlaylist &&
				isNotCurrentTrack;
			if (isVisible != shouldBeVisible) {
				refreshItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Keeps exactly one of play and pause visible, and points the container's click at the
	 * opposite action.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing
				? pauseClickListener
				: playClickListener);

		}
		if (playButton != null) {
			int newVisibility = playing ? View.GONE : View.VISIBLE;
			playButton.setVisibility(newVisibility);
		}
		if (pauseButton != null) {
			int newVisibility = playing ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(newVisibility);
		}
	}

	/**
	 * Without a cache service the status label is left as it is.
	 */
	private void updateStatus(String uri) {
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getState(uri));
		}
	}

	/**
	 * STOPPED and READY blank the label; every other state shows its own label.
	 */
	private void updateStatusText(CacheState state) {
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish() is called before the default back handling.
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids added in onCreateContextMenu. Each download action calls the bound cache
	 * service, or, when it is unbound, starts it with an intent carrying the episode URI.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		Intent i = null;
		switch (item.getItemId()) {
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Each request gets a new code from RequestCodes.next(), passed to the
						// play intent builder as its notification id.
						int notificationId = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast16217.createPlayPendingIntent(
							this,
							playlist,
							trackIndex,
							audioItem.title,
							notificationId);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
						} else {
							// Without a bound cache service the same request is sent as a DOWNLOAD
							// start intent with the autoplay intent attached.
							i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
							i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(i);
						}
						this.getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;

			case MENU_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUri(), false);
					handled = true;
				} else {
					i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
					i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(i);
				}
				handled = true;
				break;

			// Cancel has no fallback intent; without a bound cache service it does nothing.
			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;

			case MENU_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
					startService(i);
				}
				handled = true;
				break;
			case MENU_STREAM:
				// Stream forces STREAM mode, while Play below uses the preferred mode.
				this.playEpisode(PlayMode.STREAM);
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case MENU_PLAY:
				this.playEpisode(this.playerMode);
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case MENU_PAUSE:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				handled = true;
				break;
			case MENU_STOP:
				if (isCurrentPlaylistActive()) {
					i = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				handled = true;
				break;
			case MENU_REWIND:
				// Rewind seeks the service to 0 whenever it holds this playlist. It stores 0 for
				// the playlist's current item, which may differ from the shown episode, and resets
				// the seek bar only when the service is on this track.
				if (isCurrentPlaylistActive()) {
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
							setCurrentTime("0:00");
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the view once: the controls, context menu registration, category lookup and the
		// initial track. The service bindings and receivers are left to onStart.
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast16217_activity_title);
		// Inflate the episode controls into the generic stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(playClickListener);
			// Long-pressing either button or their container opens the episode context menu built
			// in onCreateContextMenu.
			registerForContextMenu(this.playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			registerForContextMenu(this.buttonsView);
		}

		if (categoryId == -1) {
			categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16217");
		}
		if (savedInstanceState != null) {
			// Restores the index saved under "Track". showTrack runs here only if the playlist is
			// already set; otherwise onStart shows the track after loading the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// The track index from the intent is applied through showTrack only, so an index
				// with no item leaves the field at -1.
				playlist = Podcast16217_PlaylistManager.getLoadedPlaylist();
				showTrack(trackIndex);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 applies theme colors until onToolbarSwatchReady supplies swatch colors.
		this.setToolbarColor(-1);
	}

	/**
	 * Builds the episode menu only when both the cache service and the playlist are present. A
	 * remote, uncached episode offers download, cancel, stream, pause and stop; any other episode
	 * offers play, pause and stop. Rewind and delete are added in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(getCurrentUri())) {
				String uri = getCurrentUri();
				if (Podcast16217_Episode.downloadsEnabled && canDownload(uri)) {
					addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				boolean downloadStarted = isQueuedOrDownloading(uri);
				if (downloadStarted) {
					addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				CacheState state = getCacheState(uri);
				// Streaming is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED,
				// PLAYING or PAUSED; a QUEUED episode can still be streamed.
				boolean canStream = state != CacheState.STREAMING &&
					state != CacheState.DOWNLOADING &&
					state != CacheState.DOWNLOADED &&
					state != CacheState.PLAYING &&
					state != CacheState.PAUSED;
				if (canStream) {
					addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (this.isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// With no player bound, isCurrentTrackPlaying() is false, so the condition
				// short-circuits and Play is always added.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (this.isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the seek bar is past 0.
			if (seekBar != null) {
				int pos = seekBar.getProgress();
				if (pos > 0) {
					addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}
			}
			// Delete appears whenever a cached copy exists, whichever branch ran above.
			boolean isDownloaded = audioCacheService.isCacheAvailable(getCurrentUri());
			if (isDownloaded) {
				addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to four items for refreshMenuItems, updateMenuVisibility and
	 * onPrepareOptionsMenu. These stay null until the menu is inflated, and those methods skip
	 * null items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		refreshItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Replaces the stored intent so later getIntent calls see it. It adopts the loaded playlist
	 * when one exists and shows the new track only when the intent carries an index.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast16217_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Handles the toolbar actions. Rewind, stop and the download actions follow the same rules as
	 * their context menu counterparts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent i = null;
		switch (item.getItemId()) {
			case R.id.rewind:
				if (isCurrentPlaylistActive()) {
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
							setCurrentTime("0:00");
						}
					}
				}
				handled = true;
				break;
			case R.id.stop:
				if (isCurrentPlaylistActive()) {
					i = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
					startService(i);
				}
				handled = true;
				break;
			case R.id.preferences:
				i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				handled = true;
				break;
			// Builds a share text of the form "title (album, artist, date) uri". For title "Ep 1",
			// album "Show", artist "News" and a date that parses, the result is "Ep 1 (Show, News,
			// <short date>) <uri>". The date alone is written without a leading comma.
			case R.id.share:
				String message = "";
				String albumName = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String episode = audioItem.album;
						String category = audioItem.artist;
						String date = audioItem.date;
						boolean hasEpisode = episode != null && episode.length() > 0;
						boolean hasCategory = category != null && category.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasEpisode || hasCategory || hasDate) {
							title += " (";
							if (hasEpisode) {
								title += episode;
								if (hasCategory) {
									title += ", " + category;
								}
								if (hasDate) {
									Date episodeDate = DateParser.parse(date);
									if (episodeDate != null) {
										title += ", " + DateUtils.formatDateTime(this,
											episodeDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else {
								if (hasCategory) {
									title += category;
									if (hasDate) {
										Date episodeDate = DateParser.parse(date);
										if (episodeDate != null) {
											title += ", " + DateUtils.formatDateTime(this,
												episodeDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
							}
							if (hasDate && !hasEpisode && !hasCategory) {
								Date episodeDate = DateParser.parse(date);
								if (episodeDate != null) {
									title += DateUtils.formatDateTime(this,
										episodeDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
						message = title;
					}
					// Whenever a playlist is loaded, the shared text replaces the screen title,
					// and it stays "" when there is no item at trackIndex.
					albumName = message;
				}
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, albumName));
				startActivity(i);

				handled = true;
				break;
			case R.id.goto_current_track:
				// Jumps to the playlist's current index, or shows a toast when there is no current
				// track or no playlist.
				String errorMessage = null;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						errorMessage = getString(R.string.no_current_track);
					}
				} else {
					errorMessage = getString(R.string.error_no_playlist);
				}
				if (errorMessage != null) {
					Toast.makeText(this,
						errorMessage,
						Toast.LENGTH_LONG)
						.show();
				}
				handled = true;
				break;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(this.getCurrentUri(), false);
				} else {
					i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", this.getCurrentUri());
					i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					this.startService(i);
				}
				handled = true;
				break;
			case R.id.cancel_download:
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(this.getCurrentUri());
				}
				handled = true;
				break;
			case R.id.delete:
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(this.getCurrentUri());
				} else {
					this.startService(new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
						null,
						this.getApplicationContext(),
						AudioCacheService.class)
						.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", this.getCurrentUri()));
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes the item states every time the menu is prepared. Here Cancel is shown for QUEUED
	 * as well as DOWNLOADING, while refreshMenuItems shows it only for DOWNLOADING. With downloads
	 * disabled or no cache service, all three download items are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.refreshItem != null) {
			if (playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int targetTrack = playlist.getCurrentIndex();
				// Go-to-current-track appears only when the service holds this playlist and its
				// current index is a real track other than the shown one.
				this.refreshItem.setVisible(currentPlaylist &&
					targetTrack != -1 &&
					targetTrack != trackIndex);
			} else {
				this.refreshItem.setVisible(false);
			}
		}
		if (Podcast16217_Episode.downloadsEnabled && this.audioCacheService != null && playlist != null) {
			String uri = this.getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean streamable = item != null && item.isRemote() && !this.audioCacheService.isCacheAvailable(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(streamable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(streamable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(this.audioCacheService.isCacheAvailable(this.getCurrentUri()));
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
		// Saved under the same key onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist if needed and shows the track from the field or the intent. It then reads
	 * the play mode, binds both services, registers the receivers and refreshes the progress.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast16217_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			int trackIndex;
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		// The mode is read again on each start, so a preference changed elsewhere applies on
		// return.
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// The player is only bound, not started; BIND_AUTO_CREATE creates it for the binding, and
		// startAudioService starts it later on Play.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and then bound with raised importance. When it is already
		// bound, the two cache files are activated again instead.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START",
				null,
				getApplicationContext(),
				AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast16217_cache.dat");
		}

		// Each receiver is registered only if its field is null; onStop unregisters it and clears
		// the field, so registrations stay paired with starts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast16217_Episode.AudioServiceReceiver();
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
		// Binding completes asynchronously, so audioService is still null here and this call only
		// finds the seek bar again; onServiceConnected refreshes again later.
		this.refreshProgress();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the cache while the service reference is still set, before it is cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Clears the cached views so that the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16217_activity_title);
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
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBackground, int swatchForeground) {
		// -1 means the swatch has no color: the backgrounds are then left unchanged, and
		// setToolbarColor falls back to the theme color for the foreground.
		if (swatchBackground != -1) {
			toolbarColor = swatchBackground;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		this.setToolbarColor(swatchForeground);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Podcast16217_Episode.this.pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playEpisode(Podcast16217_Episode.this.playerMode);
			Podcast16217_Episode.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Reacts to broadcasts from the player service. State changes are applied only when they
	 * concern this track; positions and track changes are matched by URI and playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				// A state counts for this screen only when it comes from player type 2, the
				// playlist's current index is the shown track, and the broadcast item is the same
				// as that current item.
				boolean isCurrentAudioItem = playerType == 2 &&
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem());
				if (!isCurrentAudioItem) {
					// Another item is playing: reset the controls shown for this one
					Podcast16217_Episode.this.resetSeekBar();
					Podcast16217_Episode.this.restoreDownloadProgress(Podcast16217_Episode.this.getCurrentUri());
					Podcast16217_Episode.this.updatePlayPauseButtons(false);
					startBlinking();
					return;
				}
				// The state extra must be the exact name of a PlaybackState constant; valueOf throws
				// otherwise.
				PlaybackState playerState = PlaybackState.valueOf(state);
				Podcast16217_Episode.this.updatePlayPauseButtons(playerState == PlaybackState.Playing);
				if (playerState == PlaybackState.Playing) {
					Podcast16217_Episode.this.refreshProgress();
					Podcast16217_Episode.this.startBlinking();
					CacheState cacheState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
					Podcast16217_Episode.this.updateStatusText(cacheState);
				} else if (playerState == PlaybackState.Paused) {
					Podcast16217_Episode.this.stopBlinking();
					Podcast16217_Episode.this.updateStatusText(CacheState.PAUSED);
				} else if (playerState == PlaybackState.Stopped) {
					Podcast16217_Episode.this.resetSeekBar();
					Podcast16217_Episode.this.startBlinking();
					CacheState cacheState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
					Podcast16217_Episode.this.updateStatusText(cacheState);
				} else if (playerState == PlaybackState.Preparing) {
					Podcast16217_Episode.this.startBlinking();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				// On Playing the go-to-current-track item is recomputed, since the playlist's
				// index may have moved.
				if (playerState == PlaybackState.Playing) {
					updateMenuVisibility();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				// Only positions for this episode's URI move the seek bar, and the position is
				// also stored as cache progress.
				if (isPlayingFile(fromUri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fromUri, seekPosition);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				int intValue = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it holds this playlist; a repeat
				// of the shown index is ignored.
				if (intValue != trackIndex && isCurrentPlaylistActive()) {
					showTrack(intValue);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// The player's ERROR broadcast is not matched to a track; it sets the error label
				// whenever the player is bound.
				if (audioService != null) {
					updateStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress for this episode from the downloader's broadcasts, and clears it on
	 * cancel or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows the x-of-y text and the bar gets
						// both values converted to int by toProgressValue. The bar hides once
						// progress reaches the total, for example 20 of 20 MB.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatByteProgress(context,
								progress,
								total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
							int intProgress = TimeFormatter.toProgressValue(progress);
							int intTotal = TimeFormatter.toProgressValue(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(intTotal);
								downloadProgress.setProgress(intProgress);
								downloadProgress.setVisibility(intProgress < intTotal
									? View.VISIBLE
									: View.GONE);
							}
						} else {
							// With an unknown total (0), only the bytes received so far are shown,
							// and the bar is left as it is.
							setStatusMessage(TimeFormatter.formatBytes(context,
								progress,
								context.getString(R.string.downloading_x_bytesize)));
						}
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						Podcast16217_Episode.this.updateStatusText(CacheState.CANCELLED);
						Podcast16217_Episode.this.hideDownloadProgress();
						Podcast16217_Episode.this.refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							Podcast16217_Episode.this.updateStatusText(CacheState.ERROR);
						}
						// On cancel and on error the progress bar is hidden and the menu
						// refreshed, so Cancel disappears.
						Podcast16217_Episode.this.hideDownloadProgress();
						Podcast16217_Episode.this.refreshMenuItems();
					}
				}
			}
		}
	}
}
