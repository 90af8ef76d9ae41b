/*
 * Shows one episode from a shared playlist and controls its playback and offline caching. In
 * onStart the activity binds to the audio playback service and the audio cache service and
 * registers three local broadcast receivers, and onStop undoes all of that. The receivers turn
 * service broadcasts into updates of the play and pause buttons, seek bar, time texts, status
 * text, download progress bar and menu items. The shown episode is trackIndex within playlist, and
 * most actions first check that the audio service holds the same playlist and index. showTrack
 * fills the views for one index, and playTrack plays, streams or downloads that item depending on
 * its kind, its cache state and the play mode.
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

public class Podcast11114_Episode extends MivorioActivity {

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; it is then only used
	 * to build a title string in showTrack.
	 */
	int podcastId = -1;
	
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. Only showTrack changes it,
	 * and only after the playlist returns an item for the new index. It is saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;

	/**
	 * Receives audio service broadcasts through the LocalBroadcastManager. It is registered in
	 * onStart and unregistered in onStop, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				// The playback state is applied only when the broadcast is for player type 2, the
				// playlist's current index is the shown track, and the broadcast item matches that
				// current item. Any other broadcast is treated as being about another track, and
				// the else branch shows this track as idle.
				if (playerType == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// The state extra must be the exact name of a PlaybackState constant, because
					// Enum.valueOf throws for a missing or unknown name.
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);
					if (audioState == AudioService.PlaybackState.Playing) {
						// Start playing
						updateSeekBar();
						// startPulse stops the blinker and leaves the current time visible, so the
						// time stays steady while playing. The Paused branch uses stopPulse, which
						// makes it blink.
						startPulse();
						// resolveCacheStatus shows the cache's own state, for example DOWNLOADED,
						// and falls back to PLAYING only when the cache reports NONE or is
						// unbound.
						CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
						setStatusText(status);
					} else if (audioState == AudioService.PlaybackState.Paused) {
						// Paused
						stopPulse();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (audioState == AudioService.PlaybackState.Stopped) {
						// Stopped
						resetSeekBar();
						startPulse();
						CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
						setStatusText(status);
					} else if (audioState == AudioService.PlaybackState.Preparing) {
						// Preparing
						startPulse();
						// A remote item with no cached copy has to buffer from the network while
						// preparing. Local or cached items keep their previous status text.
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote()) {
									if (cacheService == null ||
											!cacheService.isCacheAvailable(item.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// The goto-track menu item is only refreshed when playback starts. The other
					// states leave its visibility as it was.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackMenu();
					}
				} else {
					// Not the right item
					resetSeekBar();
					// The saved position of the shown track is read from the cache and shown on
					// the seek bar, and the buttons go back to play.
					restoreDownloadProgress(getCurrentFileUrl());
					updatePlayPauseButtons(false);
					startPulse();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				// Positions for any other file are dropped. isCurrentFile also rejects an empty
				// name, so a broadcast without a file cannot match a track that has no URL.
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						// Each position tick is also written to the cache record.
						// restoreDownloadProgress and updateSeekBar read it back later, when this
						// track is not loaded in the service.
						cacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				// This local variable shadows the field, so the comparison goes through the
				// qualified outer this. The screen only follows track changes while the service is
				// playing this playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast11114_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// Errors are only shown while the audio service is bound. An error that arrives
				// before the connection completes is ignored.
				if (audioService == null) {
					return;
				} else {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Receives per-URL download broadcasts. The same filter and lifecycle as the audio receiver
	 * apply, and each branch acts only on the shown track's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				// The non-empty check matters because getCurrentFileUrl returns an empty string
				// when no item is shown, and an empty extra would otherwise match it.
				if (uri != null && uri.length() > 0 &&
					uri.equals(getCurrentFileUrl())) {
					long bytesDownloaded = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
					
					// When the total size is unknown (zero or less), only the downloaded byte
					// count is shown and the progress bar is left as it is.
					if (totalBytes > 0) {
						String message = TimeFormatter.formatByteProgress(context, bytesDownloaded, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);
						// Both counts pass through the same conversion, so the bar's max and its
						// progress use one scale. The bar is hidden as soon as progress reaches
						// max; for example, equal converted values give GONE.
						int downloadedKb = TimeFormatter.toProgressValue(bytesDownloaded);
						int totalKb = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(downloadedKb);
							downloadProgress.setVisibility(downloadedKb < totalKb ? View.VISIBLE : View.GONE);
						}						
					} else {
						String message = TimeFormatter.formatBytes(context, bytesDownloaded,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}
					// The download may have changed which of download, cancel and delete apply.
					// updateCacheMenuItems only invalidates the menu when a visibility actually
					// flips.
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
					uri.equals(getCurrentFileUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
					uri.equals(getCurrentFileUrl())) {
					// An error text from the broadcast is shown inside the error_message format.
					// Without one, the generic ERROR label is used.
					String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();					
				}
			}
		}
	}

	/**
	 * The view fields below are looked up lazily with findViewById on first use. onStop clears
	 * statusText and seekBar, so they are looked up again after a restart.
	 */
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * STOPPED and READY blank the status line. Every other state shows its own label from
	 * CacheItem.CacheState.getLabel.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}//setStatusText

	/**
	 * Shows a free-form message, such as download progress or an error, in the same text view that
	 * setStatusText uses.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private ImageButton playButton;

	/**
	 * Starts the shown track using playMode, which onStart reads from the podcast preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {

		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	};

	private ImageButton pauseButton;

	final class PauseClickListener implements View.OnClickListener {

		public void onClick(View v) {
			pausePlayback();
		}
	};
	
	private View buttonsView;

	/**
	 * audioService is non-null only between onServiceConnected and onStop or a disconnect.
	 * audioStarting marks a bind that was requested but has not connected yet, so onStart does not
	 * bind twice and onStop still unbinds.
	 */
	private AudioService audioService;
	private boolean audioBound;
	private boolean audioStarting;
	/**
	 * Comes from the playlist manager or from the audio service. onServiceConnected may swap it
	 * for the service's own instance, so that both sides share current index and state.
	 */
	private Playlist playlist;
	private boolean showShareItem = true;

	/**
	 * Starts as STREAM and is replaced with the preferred default in each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Static, so the value is shared by every instance of this activity. It gates the download
	 * entries in both the context menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private LocalBroadcastManager localBroadcast;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * cacheStarted is set when the start and bind intents are sent and cleared only in onStop
	 * after a successful bind. It keeps onStart from binding again while a bind is pending.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheStarted;

	/**
	 * Receives cache service broadcasts. Apart from LOADED, every branch acts only when the URL or
	 * file extra equals the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (filename != null) {
					// A finished load of either cache file this screen selects can change which
					// cached entries exist, so the menu visibility is recomputed.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast11114_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						if (cacheService != null && playlist != null) {
							// -1 remains when no audio service is bound on this track. In that case
							// the item is marked DOWNLOADED without touching its saved position.
							int progressMilliseconds = -1;
							// The live position is used only when the service holds this playlist
							// and track, so a running playback keeps its place in the downloaded
							// record.
							if (isCurrentTrackPlaying()) {
								progressMilliseconds = audioService.getPosition();
							}
							// -1 stays when the track is not loaded in the service. In that case
							// only the state changes and the saved position is kept.
							if (progressMilliseconds != -1) {
								cacheService.setProgressWithState(url, progressMilliseconds, CacheItem.CacheState.DOWNLOADED);
							} else {
								cacheService.setState(url, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						// The deleted message stays for 4500 ms. After that the status is rebuilt
						// from the playback state, or from the cache state when nothing plays or
						// pauses.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The Runnable reads the fields when it runs, and either
									// service may have been unbound by then. That is why each
									// service is null-checked again here.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										} else {
											if (cacheService != null) {
												setStatusText(cacheService.getState(getCurrentFileUrl()));
											}
										}
									} else {
										if (cacheService != null) {
											setStatusText(cacheService.getState(getCurrentFileUrl()));
										}
									}
									updateCacheMenuItems();
								}
							}, 4500);
						}
						// The toast is shown at once, while the status line switches back only
						// after the delay.
						Toast.makeText(Podcast11114_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateCacheMenuItems();
					}
				}				
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI"); 
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileUrl())) {
						String statusText = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
						if (statusText != null) {
							// The status extra must name a CacheItem.CacheState constant exactly,
							// or valueOf throws.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
							setStatusText(status);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	private AudioCacheServiceReceiver cacheReceiver;
	
	private int toolbarColor;

    final private Handler handler = new Handler();

    private int tintColor = 0xDFFFFFFF;

    private MenuItem gotoTrackItem;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Connection to the audio playback service. It is bound from onStart without starting the
	 * service, and from startAndBindAudio after starting it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference whose get() can return null. In that case the method
			// returns early and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			updateSeekBar();

			if (playlist != null) {
				// Get service playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// Reconciles the two playlists. When the service has none, it is given ours. When
				// both are the same list, ours is replaced by the service's instance. When they
				// differ, ours replaces the service's list only if that list is not preparing,
				// playing or paused, so playback of another list goes on.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// empty list in service, set the playlist in the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// The playlist match failed and there is another playlist
						// However is the audio service playing it?
						AudioService.PlaybackState status = servicePlaylist.state;
						if (status != AudioService.PlaybackState.Preparing
								&& status != AudioService.PlaybackState.Playing
								&& status != AudioService.PlaybackState.Paused) {
							// Not playing, reset the playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// Now that a service is bound, onPrepareOptionsMenu can work out the goto-track
				// item.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// When the service is paused on this track, stopPulse starts the blinking that
					// the Paused state uses elsewhere.
					if (playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							stopPulse();
						}
					}
				}
			} else {
				// Get service playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity takes the service's list only when the
				// player type is 2 and the list's owner matches this class by full name, or the
				// class name contains ownerName. It then shows the service's current track.
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String myActivityName = Podcast11114_Episode.this.getClass().getName();
                        if (myActivityName.equals(servicePlaylist.activityClassName)
                                || myActivityName.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
				}
			}
		}

		// Called when the service process goes away. audioStarting is not touched here; onStop
		// still unbinds because audioBound or audioStarting may be set.
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to the audio cache service, which onStart both starts and binds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// cacheBound becomes true even when the reference is null. onStop then still unbinds,
			// and all later uses check cacheService for null.
			cacheBound = true;
			if (cacheService != null) {
				// Selects the cache file this screen writes to and preloads the second file.
				// onStart repeats both calls when it finds the service already bound.
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast11114_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						// When the track is loaded in the audio service, updateSeekBar shows the
						// live position, so the saved one is only restored when it is not.
						if (!isCurrentTrackPlaying()) {
							restoreDownloadProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters here: the controls stub is inflated before the play, pause and buttons
		// views are looked up, because those views come from the inflated layout.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11114_activity_title);

		// Inflate the episode controls into the view stub
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.episode_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id given in its own layout.
			vs.setInflatedId(-1);
			View view = vs.inflate();
			if (view == null) {
				vs.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play, pause and buttons views means a long press opens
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

		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11114");
		}

		// Restore instance state
		if (savedInstanceState != null) {
			// When playlist is still null here, showing the track is left to onStart, which reuses
			// the restored trackIndex.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			// If we did not find the track index perhaps the new intent will
			Intent intent = getIntent();
			if (intent != null) {
				// If the launching intent has no index, showTrack gets -1, the playlist returns no
				// item, and nothing is shown.
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11114_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Applies the theme's default tint at once; onToolbarSwatchReady may replace it later.
		applyToolbarTint(-1);
	}
	
	/**
	 * A toolbar color of -1 leaves the controls and header backgrounds unchanged. The tint is
	 * always reapplied, and -1 there means the theme's default.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}		
		}
		applyToolbarTint(tintColor);
	}	
	
	/**
	 * With -1, the tint is the text color of the toolbar theme. If that theme attribute does not
	 * resolve (0), the previous tintColor is kept, which at first is the field's initial value.
	 */
	private void applyToolbarTint(int tintColor) {
        if (tintColor == -1) {
            // Compute the default tint color
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.tintColor = tintColor;
        }
        // The play and pause buttons are ImageButtons, so they can be cast to ImageView to get the
        // SRC_IN color filter.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.tintColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.tintColor);
        }
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.tintColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }		
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Toggles the current time text so that it blinks
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it, so the current time alternates
			// between visible and invisible. startPulse forces it back to visible when blinking
			// stops.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Moves the seek bar along with the playback position once a second while playing
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				// The seek bar only moves when the service is on this playlist and track. The loop
				// re-posts itself while the service is playing, even if it plays another track,
				// and ends once playback pauses or stops.
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex) {
					int positionMilliseconds = audioService.getPosition();
					// A position of zero or less is shown as 0:00 rather than formatted.
					if (positionMilliseconds > 0) {
						seekBar.setProgress(positionMilliseconds);
						setCurrentTime(TimeFormatter.formatTime(positionMilliseconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// The loop is posted on the seek bar. Because onStop sets seekBar to null, the
					// next tick fails the first check and the loop ends.
					seekBar.postDelayed(Podcast11114_Episode.this.positionUpdater, 1000 /* 1s */);
				}
			}
		}
	};

	private boolean blinkVisible;

	/**
	 * Looks up the seek bar lazily and keeps it in the field. Callers must check for null, because
	 * the layout may lack it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Playlist and index are replaced separately. A null manager playlist keeps the current one,
	 * and a missing index (-1) keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast11114_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Only the current time is reset to 0:00. The total time text is left as it is.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		String totalTime = "0:00";
		setCurrentTime(totalTime);
	}

	/**
	 * Starts the blinking of the current time. The Paused state uses it here and in the receivers.
	 */
	private void stopPulse() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops blinking and forces the time visible, so a blink cannot leave it hidden. Nothing
	 * happens until currentTimeText has been looked up.
	 */
	private void startPulse() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always looks up the seek bar again and needs a bound audio service. When the service has
	 * prepared this track, max, position and total time come from the service in milliseconds and
	 * the position loop starts. Otherwise the saved position from the cache is shown.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isThisTrack = isThisPlaylist && (audioService.trackIndex == trackIndex);
		
		if (audioService.isPrepared() && isThisTrack) {
			seekBar.setMax(audioService.getDuration());
			String currentTimeDisplayString;
			int currentPositionMilliseconds = audioService.getPosition();
			if (currentPositionMilliseconds > 0) {
				seekBar.setProgress(currentPositionMilliseconds);
				currentTimeDisplayString = TimeFormatter.formatTime(currentPositionMilliseconds);
			} else {
				seekBar.setProgress(0);
				currentTimeDisplayString = "0:00";
			}
			setCurrentTime(currentTimeDisplayString);

			String totalTimeDisplayString;
			int durationMilliseconds = audioService.getDuration();
			if (durationMilliseconds > 0) {
				totalTimeDisplayString = TimeFormatter.formatTime(durationMilliseconds);
			} else {
				totalTimeDisplayString = "0:00";
			}
			setTotalTime(totalTimeDisplayString);

			if (audioService.isPlaying()) {
				// Starts the once-a-second position loop. While paused no tick is posted.
				seekBar.postDelayed(positionUpdater, 1000 /* 1s */);
			}
		} else {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			// When the track is not loaded in the service, the position saved in the cache record
			// is shown, so a later play resumes from it through getSeekPosition.
			if (cacheService != null && item != null) {
				int positionMilliseconds = cacheService.getProgress(item.uri);
				String currentPositionText;
				if (positionMilliseconds > 0) {
					seekBar.setProgress(positionMilliseconds);
					currentPositionText = TimeFormatter.formatTime(positionMilliseconds);
				} else {
					seekBar.setProgress(0);
					currentPositionText = "0:00";
				}
				setCurrentTime(currentPositionText);
			} else {
				seekBar.setProgress(0);
			}
		}

		// The listener is set again on every call. Only user drags are handled: they seek the
		// service when it is on this track, and always save the position to the cache.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && audioService != null) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (cacheService != null) {
						cacheService.setProgress(getCurrentFileUrl(), progress);
					}
				}
			}
		});

		// Pause shows only when the service is playing this exact track; otherwise play shows.
		updatePlayPauseButtons(audioService.isPlaying() && isThisTrack);
	}	

	private void setCurrentTime(String currentTimeDisplayString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTimeDisplayString);
		}
	}

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Hides the download progress bar, looking it up lazily; it stays hidden until the next
	 * progress broadcast.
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
	 * Restores the saved playback position in milliseconds from the cache record. A saved value of
	 * zero or less leaves the seek bar and time unchanged.
	 */
	private void restoreDownloadProgress(String filename) {
		if (cacheService != null) {
			int progressMilliseconds = cacheService.getProgress(filename);
			if (progressMilliseconds > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progressMilliseconds);
					String currentTimeDisplayString = TimeFormatter.formatTime(progressMilliseconds);
					setCurrentTime(currentTimeDisplayString);
				}
			}
		}
	}

	/**
	 * Does nothing while the cache service is unbound, so the previous status text stays.
	 */
	private void refreshCacheStatus(String filename) {
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getState(filename);
			setStatusText(status);
		}
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex.
	 */
	private String getCurrentFileUrl() {
		AudioItem item;
		if (playlist == null) {
			item = null;
		} else {
			item = playlist.getItem(trackIndex);
		}
		return (item == null) ? "" : item.uri;
	}

	/**
	 * Reads the seek bar progress, which is in milliseconds because its max is set from a duration
	 * in milliseconds. Returns 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		return (getSeekBar() == null) ? 0 : seekBar.getProgress();
	}

	/**
	 * Acts only when this track is loaded in the service. The cache is marked PAUSED first, and
	 * then the PAUSE action goes to the service through startService.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex) {

			if (cacheService != null) {
				cacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			}

			Intent musicIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(musicIntent);
		}
	}

	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String filename) {
		if (cacheService != null) {
			return cacheService.getState(filename);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	private boolean isCurrentFile(String f) {
		return f != null && f.length() > 0 && f.equals(getCurrentFileUrl());
	}

	/**
	 * True whenever the service holds this playlist at the shown index, also when it is paused or
	 * stopped. Callers add isPlaying or isPaused where they need more.
	 */
	private boolean isCurrentTrackPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
	}

	/**
	 * Compares only against the playlist's own current index and does not need the audio service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * False while the file is queued, downloading, already downloaded or playing, and also when
	 * the cache is unbound. Any other state, for example NONE or CANCELLED, allows a download.
	 */
	private boolean isDownloadable(String filename) {
		if (cacheService == null) {
			return false;
		} else {
			CacheItem.CacheState status = cacheService.getState(filename);
			return (status != CacheItem.CacheState.QUEUED &&
					status != CacheItem.CacheState.DOWNLOADING &&
					status != CacheItem.CacheState.DOWNLOADED &&
					status != CacheItem.CacheState.PLAYING);
		}
	}

	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null) {
			return false;
		} else {
			CacheItem.CacheState status = cacheService.getState(filename);
			return (status == CacheItem.CacheState.QUEUED ||
					status == CacheItem.CacheState.DOWNLOADING);
		}
	}

	private boolean isDownloading(String filename) {
		if (cacheService == null) {
			return false;
		} else {
			CacheItem.CacheState status = cacheService.getState(filename);
			return (status == CacheItem.CacheState.DOWNLOADING);
		}
	}

	/**
	 * Sets each item's visibility only when it changes, and invalidates the menu at most once per
	 * call. Without a cache service or playlist, all three items are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean menuChanged = false;
		if (cacheService != null && playlist != null) {
			String filename = getCurrentFileUrl();

			AudioItem item = playlist.getItem(trackIndex);

			// Only remote files not yet in the cache count. The delete item requires a cached file
			// instead.
			boolean isDownloadable = item != null && item.isRemote() &&
				!cacheService.isCacheAvailable(filename);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && isDownloadable(filename);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = isDownloadable && isDownloading(filename);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete shows whenever a cached copy exists, whatever state the cache reports.
				boolean newVisible = cacheService.isCacheAvailable(getCurrentFileUrl());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
		} else {			
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
			
		}
		
		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * The item shows when the service is bound, a track is shown, the service holds this playlist,
	 * and the playlist's current index differs from the shown one.
	 */
	private void updateGotoTrackMenu() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
					isPlaylistActive() && !isCurrentTrack();
			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * An index with no item leaves the screen and trackIndex unchanged. Otherwise the index is
	 * taken and every field of the view is filled from the item.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(newTrackIndex);
		if (item == null) {
			return;
		}

		trackIndex = newTrackIndex;

		String title = item.title;
		String description = item.description;
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			// A parsable date becomes a relative span measured from now, with minutes as the
			// smallest unit and abbreviated forms. An unparsable date is shown as its raw text.
			Date itemDate = DateParser.parse(item.date);
			Date now = new Date();
			if (itemDate != null) {
				date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}
		// artist is empty here, so the branch below hides the artist heading, divider and text.
		String artist = "";

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);			
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			int amountOfTracks = playlist.size();
			// Uses a 1-based position. For example, trackIndex 0 in a playlist of 5 fills x_of_y
			// with 1 and 5.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, amountOfTracks);
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}			
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			// Only null is replaced by the no_description text; an empty description is shown
			// empty.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistNameText = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistNameText != null) {
				artistNameText.setText(artist);
				artistNameText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistNameText != null) {
				artistNameText.setVisibility(View.GONE);
			}
		}

		refreshCacheStatus(item.uri);

		// The progress bar stays visible only while this file is downloading.
		if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// item.duration is in seconds and the seek bar works in milliseconds. For example, 90
		// gives a max of 90000. A duration of zero or less keeps the earlier max and total time.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// This runs after setMax, so a saved position is not clipped to the max left over from the
		// previous track.
		restoreDownloadProgress(item.uri);

		updateGotoTrackMenu();
		updateCacheMenuItems();
		syncPlaybackUi();
		getActivityTitleForAnalytics();
		String analyticsTitle = "Podcast (" + AppUtils.getAppName(this, podcastId) + ")";
	}

	private void setTotalTime(String totalTimeDisplayString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTimeDisplayString);
		}
	}

	/**
	 * Shows play or pause, never both, and points the click listener of the whole buttons area at
	 * the matching action.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns silently when no valid track is shown. The playlist goes to the service first, so
	 * the PLAY intent's track index refers to this list. Local files and assets play directly,
	 * live streams do nothing, and remote items need the cache service.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item;
		Intent musicIntent;
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}

		item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocalFile() || item.isAsset()) {
				musicIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				musicIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
				musicIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
				// Playback starts where the seek bar shows. The same position is saved to the
				// cache record.
				int position = getSeekPosition();
				musicIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO",
						position);
				if (cacheService != null) {
					cacheService.setProgress(item.uri, position);
				}
				setStatusText(CacheItem.CacheState.PLAYING);
				startAndBindAudio(musicIntent);
            } else if (item.isLiveStream()) {
                // do nothing
            } else if (item.isRemote()) {
                if (cacheService != null) {
                    if (cacheService.isCacheAvailable(item.uri)) {
                        musicIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        musicIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                        musicIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        musicIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO",
                                position);
                        cacheService.setProgress(item.uri, position);
                        CacheItem.CacheState status;
                        // A cached file shows PLAYING, unless the service already has this file
                        // loaded and reports that it is streaming it.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                            if (audioService.isStreaming()) {
                                status = CacheItem.CacheState.STREAMING;
                            } else {
                                status = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            status = CacheItem.CacheState.PLAYING;
                        }
                        setStatusText(status);
                        startAndBindAudio(musicIntent);
                    } else {
                        // A remote file that is not cached is streamed in STREAM mode. In any
                        // other mode a download starts, and this path does not start playback.
                        if (playMode == PlayMode.STREAM) {
                            musicIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            musicIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                            musicIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            musicIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO",
                                    position);
                            cacheService.setProgress(item.uri, position);
                            CacheItem.CacheState status;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                // Even in stream mode the status is PLAYING when the service
                                // reports that it plays this file from the cache.
                                if (audioService.isPlayingFromCache()) {
                                    status = CacheItem.CacheState.PLAYING;
                                } else {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                            } else {
                                status = CacheItem.CacheState.STREAMING;
                            }
                            setStatusText(status);
                            startAndBindAudio(musicIntent);
                        } else {
                            // A download starts only when the cache state allows one, the URI is
                            // non-empty, and external storage is available. Each failure shows a
                            // toast.
                            if (isDownloadable(item.uri)) {
                                String fileUrl = item.uri;
                                if (fileUrl == null || fileUrl.length() <= 0) {
                                    // do nothing
                                } else if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(item.uri, getSeekPosition());
                                    if (!cacheService.startDownload(fileUrl, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
		}
	}

	/**
	 * startService keeps the audio service running beyond the binding. The bind is only requested
	 * once; while bound, the seek bar is refreshed at once, and otherwise onServiceConnected
	 * refreshes it.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!audioBound) {
            audioStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
			updateSeekBar();
		}
	}

	/**
	 * True when the service is bound and holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds the long-press menu. Ids 11 to 19 are handled in onContextItemSelected. The header is
	 * set even when a service or the playlist is missing, but then no items are added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null || playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		// The first branch covers remote files not yet cached and offers download, cancel and
		// stream. The second covers local or already cached files and offers play.
		boolean isDownloadable = item != null && item.isRemote() && !cacheService.isCacheAvailable(getCurrentFileUrl());
		if (isDownloadable) {
			if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUrl())) {
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			CacheItem.CacheState state = getCacheStatus(getCurrentFileUrl());
			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			boolean canStreamNow = state != CacheItem.CacheState.STREAMING &&
					state != CacheItem.CacheState.DOWNLOADING &&
					state != CacheItem.CacheState.DOWNLOADED &&
					state != CacheItem.CacheState.PLAYING &&
					state != CacheItem.CacheState.PAUSED;
			if (canStreamNow) {
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}	
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// With no audio service, isCurrentTrackPlaying is false, so play is always offered
			// here.
			if (audioService == null) {
				if (!isCurrentTrackPlaying() || (audioService != null && !audioService.isPlaying())) {
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackPlaying() || (audioService != null && !audioService.isPlaying())) {
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}				
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		// Rewind is offered only when the seek bar is past zero.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete is offered whenever a cached copy exists, in both branches.
		if (cacheService.isCacheAvailable(getCurrentFileUrl())) {
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Skips an id that is already in the menu, so no entry appears twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResId);
		}
	}

	/**
	 * Ids 11, 14 and 15 break to the trailing analytics call. The other handled ids return true
	 * directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 14: {
			playTrack(PlayMode.STREAM);
			break;
		}
		
		case 15: {
			playTrack(playMode);
			break;
		}
		
		case 16: {
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		}

		case 17: {
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}

		// Rewinds whatever track the service is on, and resets the saved position of the
		// playlist's current item. The seek bar is reset only when that is the shown track.
		case 18: {
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem playItem = playlist.getCurrentItem();
					if (playItem != null) {
						cacheService.setProgress(playItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					String currentPositionDisplayString = "0:00";
					setCurrentTime(currentPositionDisplayString);
				}
			}
			return true;
		}

		case 11: {
			if (playlist == null) {
				return true;
			}
			AudioItem episodeItem = playlist.getItem(trackIndex);
			if (episodeItem == null) {
				return true;
			}

			// A fresh request code keeps this PendingIntent from overwriting one made earlier. The
			// cache service fires it when the download finishes, so playback starts then.
			int requestCode = RequestCodes.next();
			PendingIntent autoplayIntent = Podcast11114.buildPlayPendingIntent(this,
					playlist, trackIndex, episodeItem.title, requestCode);
			if (cacheService != null) {
				cacheService.startDownload(getCurrentFileUrl(), false, true,
						autoplayIntent);
			} else {
				// When the cache service is unbound, the same request goes as an intent with
				// extras, which also starts the service.
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoplayIntent);
				startService(intent);
			}
			break;
		}
		
		case 12: {
			if (cacheService != null) {
				cacheService.startDownload(getCurrentFileUrl(), false);
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		
		case 13: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		}
		
		case 19: {
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		}

		default: {
			return super.onContextItemSelected(item);
		}
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Brings buttons, blinking and status in line with the service's current state. It uses the
	 * same cases as the STATE_CHANGED broadcast, but reads the state directly from the bound
	 * service. Without a bound service it does nothing.
	 */
	private void syncPlaybackUi() {
		if (audioService == null) {
			return;
		}
		// When the service is on another track or playlist, this screen shows play, with a steady
		// time.
		if (!isCurrentTrackPlaying()) {
			updatePlayPauseButtons(false);
			startPulse();
			return;
		}
		
		updatePlayPauseButtons(audioService.isPlaying());
		
		AudioService.PlaybackState state = audioService.getPlaybackState();
		
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startPulse();
			CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
			setStatusText(status);
		}

		else if (state == AudioService.PlaybackState.Paused) {
			stopPulse();
			setStatusText(CacheItem.CacheState.PAUSED);
		}

		else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startPulse();
			CacheItem.CacheState status = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
			setStatusText(status);
		}

		else if (state == AudioService.PlaybackState.Preparing) {
			startPulse();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						boolean cacheAvailable = cacheService != null &&
												 cacheService.isCacheAvailable(item.uri);
						if (!cacheAvailable) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * A NONE or unknown cache state yields defaultValue, and any other state wins. For example,
	 * DOWNLOADED with default PLAYING gives DOWNLOADED, and NONE with default STOPPED gives
	 * STOPPED.
	 */
	private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState defaultValue) {
		CacheItem.CacheState cacheItemState = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			cacheItemState = cacheService.getState(filename);
		}
		if (cacheItemState == CacheItem.CacheState.NONE) {
			return defaultValue;
		} else {
			return cacheItemState;
		}
	}

	/**
	 * The steps run in this order: load the playlist, show the track, read the play mode, bind the
	 * audio service, start and bind the cache service, register the three receivers, and refresh
	 * the seek bar. The last step does nothing until the audio service is bound.
	 */
	@Override
	public void onStart() {

		super.onStart();

		if (playlist == null) {
			playlist = Podcast11114_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int newTrackIndex;
			if (trackIndex != -1) {
				newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}			
			}
		}

		// Read on every start, so a changed preference applies after returning from the
		// preferences screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here, with BIND_AUTO_CREATE creating it when needed. It
		// is started explicitly only when a track is played.
		if (!audioBound && !audioStarting) {
			audioStarting = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds.
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast11114_cache.dat");
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {			
				localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcast.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Shows the live or saved position at once when the service is already bound; otherwise
		// onServiceConnected does this.
		updateSeekBar();
	}

	@Override
	public void onStop() {

		super.onStop();

		// The cache is saved before cacheService is cleared below.
		AudioCacheService.requestSaveCache(this, cacheService);

		// Also unbinds a bind that has not connected yet, since bindService already registered the
		// connection.
		if (audioBound || audioStarting) {
			unbindService(audioConnection);
			audioBound = false;
            audioStarting = false;
            audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		// The receivers are removed so no broadcast touches views while the activity is stopped.
		// onStart registers new ones.
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clears the cached views so that they are looked up again, and so the position loop ends
		// at its next tick.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Stops the blinker before the activity goes away.
		startPulse();
		super.onDestroy();
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items, so the update methods can
	 * change their visibility later. The share item is pinned to the toolbar with its icon when
	 * sharing is shown.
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

		boolean showTab = super.onCreateOptionsMenu(inflater, menu, true);
		return showTab;
	}

	/**
	 * Share and preferences build an intent and break to startActivity. Every other handled item
	 * returns true directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		AudioItem audioItem;
		String embedHtml;
		String title;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}

			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
						return true;
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			// Builds the shared text as title, optional details in parentheses, and then the URI.
			// For example, album A, artist B and a parsable date give "T (A, B, date) uri", and no
			// details give "T uri". With a playlist but no item, the shared title is empty.
			case R.id.share: {
				embedHtml = "";
				title = getTitle().toString();
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						embedHtml = audioItem.title;
						String album = audioItem.album;
						String artist = audioItem.artist;
						String date = audioItem.date;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasAlbum || hasArtist || hasDate) {
							embedHtml += " (";
							if (hasAlbum) {
								embedHtml += album;
								if (hasArtist) {
									embedHtml += ", " + artist;
								}
								if (hasDate) {
									Date embedDate = DateParser.parse(date);
									if (embedDate != null) {
										embedHtml += ", " + DateUtils.formatDateTime(this, embedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasArtist) {
								embedHtml += artist;
								if (hasDate) {
									Date embedDate = DateParser.parse(date);
									if (embedDate != null) {
										embedHtml += ", " + DateUtils.formatDateTime(this, embedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date embedDate = DateParser.parse(date);
								if (embedDate != null) {
									embedHtml += DateUtils.formatDateTime(this, embedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							embedHtml += ")";
						}
						embedHtml += " ";
						embedHtml += audioItem.uri;
					}
					title = embedHtml;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(
                        R.string.listening_to, title));
				break;
			}

			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			
			// Does the same as the rewind entry of the context menu.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem playItem = playlist.getCurrentItem();
						if (playItem != null) {
							cacheService.setProgress(playItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						String currentPositionDisplayString = "0:00";
						setCurrentTime(currentPositionDisplayString);
					}
				}
				return true;
			}

			case R.id.download: {
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(intent);
				}			
				return true;
			}

			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}

			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileUrl());
				} else {
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			}

			default: {
                return super.onOptionsItemSelected(item);
            }
		}
		startActivity(intent);
		return true;
	}//onOptionsItemSelected

	/**
	 * Recomputes all item visibility every time the menu is prepared. The download entries also
	 * depend on downloadsEnabled, and cancel shows while the file is queued or downloading.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistActive &&
						currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String filename = getCurrentFileUrl();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() &&
				!cacheService.isCacheAvailable(filename);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentFileUrl()));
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

		boolean showTab = super.onPrepareOptionsMenu(menu);
		return showTab;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The saved index is read back in onCreate. onRestoreInstanceState adds nothing beyond the
	 * default.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns the activity title string; PlayClickListener, showTrack and onContextItemSelected
	 * call it and discard the result.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11114_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Loads the banner into the content ad layout again when the base class signals a delayed ad
	 * load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adViewLayout);
	}
}
