/*
 * Shows one podcast episode from a playlist and drives its playback through two bound services: an
 * audio service that plays the tracks and an audio cache service that stores downloads, saved
 * positions and per-file states. onStart loads the playlist, shows a track, binds both services
 * and registers local broadcast receivers for the audio service, the cache service and the file
 * downloader. onStop undoes all of that. The service connection callbacks reconcile this screen's
 * playlist with the one the audio service holds. Every receiver, click and menu handler then works
 * on the shared fields playlist, trackIndex, audioService and audioCacheService, and refreshes the
 * play/pause buttons, seek bar, status text and menu items from them.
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

public class Podcast16233_Episode extends MivorioActivity {
	/**
	 * Static, so every instance shares it. When it is false, the context menu offers no download
	 * entries, and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means the index has not been looked up yet. onCreate fills it through
	 * AppUtils.getActivityIndex, and showTrack passes it to AppUtils.getAppName.
	 */
	int fallbackTitleId = -1;
	
	// UI references
	private MenuItem gotoCurrentTrackItem = null;
	/**
	 * Null until onCreateOptionsMenu stores it. refreshMenuItems and onPrepareOptionsMenu then
	 * toggle its visibility for the shown track's cache state.
	 */
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;
	/**
	 * Each view reference below is looked up on first use by its helper. onStop clears statusText
	 * and seekBar so they are found again after a restart.
	 */
	private ProgressBar downloadProgress = null;
	private SeekBar seekBar = null;
	private TextView currentTimeView = null;
	private TextView totalTimeView = null;
	private TextView statusText = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView = null;
	
	// Toolbar color handling
	private int swatchColor;
	/**
	 * Starting colour for the control tints; applyToolbarColor replaces it with the theme or
	 * swatch text colour.
	 */
	private int toolbarColor = 0xDFFFFFFF;

	// Current playlist and track
	private Playlist playlist = null;
	/**
	 * Index of the shown track within playlist; -1 means no track is shown. showTrack sets it only
	 * after it finds a valid item at the requested index.
	 */
	private int trackIndex = -1;

	/**
	 * Read by onCreateOptionsMenu: when true, the share item is pinned to the action bar, and when
	 * false, it is removed.
	 */
	private boolean shareEnabled = true;

	// Audio service binding
	private boolean audioBound = false;
	/**
	 * True from a bindService call until onStop. onStart then does not bind a second time, and
	 * onStop still unbinds a connection that has not reported back yet.
	 */
	private boolean audioBinding = false;
	private AudioService audioService = null;
	private AudioServiceReceiver audioServiceReceiver = null;

	// Audio cache service binding
	private boolean cacheBound = false;
	/**
	 * Set when onStart starts and binds the cache service and cleared in onStop. This keeps
	 * onStart from starting it twice before the connection arrives.
	 */
	private boolean cacheStarted = false;
	private AudioCacheService audioCacheService = null;
	private AudioCacheServiceReceiver audioCacheServiceReceiver = null;

	// File downloader receiver
	private FileDownloaderReceiver fileDownloaderReceiver = null;

	// Play mode
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Obtained in onCreate; all three receivers are registered and unregistered through it, so
	 * they only hear broadcasts sent within this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Flipped by each blink tick; it decides whether the next tick shows or hides the current
	 * time.
	 */
	private boolean blinkOn;

	/**
	 * Main-thread handler used for the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Kept as fields so updatePlayPauseVisibility can swap the same instances onto the buttons
	 * container without allocating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	//----------------------------------------------------------------------------------------------
	// Context menu constants
	//----------------------------------------------------------------------------------------------
	private static final int CM_PLAY = 15;
	/**
	 * Context menu item ids. onContextItemSelected dispatches on them, and addMenuItem uses them
	 * to avoid duplicates, so each value must be unique among them.
	 */
	private static final int CM_STREAM = 14;
	private static final int CM_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL_DOWNLOAD = 13;
	private static final int CM_DELETE = 19;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_REWIND = 18;
	
	//----------------------------------------------------------------------------------------------
	// Audio service binding
	//----------------------------------------------------------------------------------------------
	// Event handler for monitoring audio service binding
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder's service reference can yield null. The method then returns early with
			// audioBound left false, and later calls still see audioService as null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;

			// Syncs the seek bar first, so position and duration reflect the service even if the
			// playlist checks below do not touch the controls.
			syncSeekBar();
			
			// Assign current playlist and check for resume state
			if (playlist != null) {
				// An empty or missing service playlist is simply replaced by this screen's
				// playlist. A different, non-empty one is replaced only when the service is not
				// preparing, playing or paused, so other audio already under way is not cut off.
				Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // If the activity and audio service don't have the same playlist
                    if (!playlist.isSamePlaylist(audioPlaylist)) {
                    	// If the audio service is not playing something,
                    	// then assign this activity's playlist to the service
                    	if (audioPlaylist.state != AudioService.PlaybackState.Preparing &&
                    			audioPlaylist.state != AudioService.PlaybackState.Playing &&
                    			audioPlaylist.state != AudioService.PlaybackState.Paused) {
                    		// Player type 2 is the value this screen's receivers and restore path
                    		// check for, so it must be set whenever the playlist is handed over.
                    		audioService.setPlaylist(playlist);
                    		audioService.playerType = 2;
                    	}
                    }
                    // Playlists from activity and service are the same
                    else {
                    	// Assign the playlist from the service, for any state changes,
                    	// such as currently playing status
                    	playlist = audioPlaylist;
                    }
                }
                // Nothing in the service playlist
                else {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
                }
    			// Forces onPrepareOptionsMenu to run again, so the go-to-current item is
    			// recomputed against the newly bound service.
    			supportInvalidateOptionsMenu();
    			
    			if (audioService != null) {
    				// Resumes the blinking time when the service is paused on exactly the track
    				// shown here, matched both by index and by item.
    				if (playlist.getCurrentIndex() == trackIndex) {
    					if (audioService.state ==
    							AudioService.PlaybackState.Paused) {
    						AudioItem currentItem = playlist.getCurrentItem();
    			            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
    			            	startBlink();
    			            }
    					}
    				}
    			}
			}
			// If the playlist is not set, restore it from the service
			else {
                Playlist audioPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // is non-empty, carries player type 2, and names this class or an owner contained
                // in this class name. It then shows the service's current track.
                if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                	String activityClassName = getClass().getName();
                	// If the service playlist is intended for this class
                	if (activityClassName.equals(audioPlaylist.activityClassName) ||
                			activityClassName.contains(audioPlaylist.ownerName)) {
                		playlist = audioPlaylist;
                		showTrack(playlist.getCurrentIndex());
                	}
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioBinding is left as is, so onStop still unbinds the connection after an
			// unexpected disconnect.
			audioBound = false;
			audioService = null;
		}
	};
	
	/**
	 * startService keeps playback alive after this activity unbinds. Binding is needed only once,
	 * because an already bound connection will not call onServiceConnected again; in that case the
	 * seek bar is synced directly.
	 */
	private void startAudioService(Intent intent) {
		// Start and bind the audio service, so that it continues
		// to play, after this activity closes
		startService(intent);
		if (!audioBound) {
			audioBinding = true;
			bindService(intent,
					audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncSeekBar();
		}
	}

	//----------------------------------------------------------------------------------------------
	// Audio cache service binding
	//----------------------------------------------------------------------------------------------
	// Event handler for monitoring audio cache service binding
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// cacheBound is set even when the reference comes back null, so onStop still unbinds;
			// the body below runs only for a live service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Activates the shared cache file and preloads this podcast's own cache file. A
				// LOADED broadcast for either file name later refreshes the menu items.
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast16233_cache.dat");
				if (playlist != null) {
	    			AudioItem track = playlist.getItem(trackIndex);
	    			if (track != null) {
	    				// Shows the cache state of the displayed track as soon as the cache
	    				// becomes reachable.
	    				refreshStatusFor(track.uri);
	    				// Only restore progress
	    				// when service and screen are tracking different tracks
	    				boolean matchingIndexAndPlayer =
	    						audioService != null &&
	    						playlist.isSamePlaylist(audioService.getPlaylist()) &&
	    						audioService.trackIndex == trackIndex;
	    				// When the audio service is already on this track, syncSeekBar and
	    				// progressUpdater show its live position. Only otherwise is the position
	    				// saved in the cache restored onto the seek bar.
	    				if (!matchingIndexAndPlayer) {
	    					restoreProgress(track.uri);
	    				}
	    			}
	    			refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	//----------------------------------------------------------------------------------------------
	// Blinking time
	//----------------------------------------------------------------------------------------------
	// Toggles the current time on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkOn starts false, so the first tick hides the time, the second shows it, and so
			// on. stopBlink makes the time visible again when blinking ends.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	//----------------------------------------------------------------------------------------------
	// Progress updating
	//----------------------------------------------------------------------------------------------
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates the bar only while the service is playing or paused on this same playlist
			// and track. It reschedules itself every 1000 ms only while playing, so pausing or
			// stopping ends the loop until syncSeekBar posts it again.
			if (seekBar != null) {
				if (audioService != null &&
						(audioService.isPlaying() ||
								audioService.isPaused())) {
					if (playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex) {
		    			int progress = audioService.getPosition();
		    			if (progress > 0) {
		    				seekBar.setProgress(progress);
		    				setCurrentTime(TimeFormatter.formatTime(progress));
		    			}
		    			else {
		    				seekBar.setProgress(0);
		    				setCurrentTime("0:00");
		    			}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	// Events
	//----------------------------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the broadcast action. Each branch ignores broadcasts that concern a
			// track other than the one shown.
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String stateText =
						intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra(
						"com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				// The state change is applied to the controls only when it comes from player type
				// 2, carries an item, and the playlist's current index is the shown track with the
				// broadcast item matching that track.
				if (playerType == 2 &&
						playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must hold the exact name of a PlaybackState constant,
					// because Enum.valueOf throws for a null or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					updatePlayPauseVisibility(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						stopBlink();
						// A known cache state such as DOWNLOADED is shown in preference to the
						// plain PLAYING label.
						showCacheState(resolveCacheState(getCurrentUri(),
								CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						showCacheState(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						showCacheState(
								resolveCacheState(getCurrentUri(),
										CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								// "Buffering" is shown only for a remote item that has no cached
								// copy; a local or cached file starts without it.
								if (item.isRemote() && !(audioCacheService != null &&
										audioCacheService.isCacheAvailable(item.uri))) {
									setStatusText(
											getString(R.string.buffering));
								}
							}
						}
					}
					// The go-to-current item is recomputed only when playback actually starts.
					if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				}
				// State change of a track that this screen does not show
				else {
					// The change concerns another track, so the bar is zeroed and then refilled
					// with this track's saved position. The play button is shown and blinking
					// stops.
					resetSeekBar();
					restoreProgress(getCurrentUri());
					updatePlayPauseVisibility(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				// Only position updates for the shown file are applied. The position is also
				// written to the cache so it survives leaving the screen.
				if (isCurrentFile(uri)) {
					int progress = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, progress);
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				// The local variable shadows the field, so the comparison uses the qualified
				// field.
				int trackIndex = intent.getIntExtra(
						"com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when that track differs from the shown
				// one, the service holds this playlist, and it is player type 2. isPlaylistActive
				// runs first and guarantees audioService is non-null before getPlayerType is
				// called.
				if (trackIndex != Podcast16233_Episode.this.trackIndex &&
						isPlaylistActive() && audioService.getPlayerType() == 2) {
					showTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the audio service is bound.
				if (audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Reacts only when the loaded file is one of the two cache files set in the cache
			// connection or onStart.
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (fileName != null && (
						fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast16233_cache.dat"))) {
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Each branch below compares the broadcast's source URI with getCurrentUri. That
				// method returns an empty string when nothing is shown, and the length check keeps
				// an empty URI from ever matching.
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					// Both a finished download and a file that was already cached end the progress
					// display and switch the menu from download to delete.
					hideDownloadProgress();
					refreshMenuItems();
					showCacheState(CacheItem.CacheState.DOWNLOADED);
					// Save the current position with the downloaded state
				    if (fromUri != null) {
				    	if (audioCacheService != null && playlist != null) {
					        // -1 means no player is bound on this track. In that case only the
					        // DOWNLOADED state is stored, and the saved position is left untouched.
					        int progress = isPlayingThisTrack() ? audioService.getPosition() : -1;
							// Example: if this track is playing at 42000, the cache stores
							// DOWNLOADED together with 42000 as the position.
							if (progress != -1) {
								audioCacheService.setProgressWithState(
										fromUri, progress,
										CacheItem.CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setState(fromUri,
										CacheItem.CacheState.DOWNLOADED);
							}
				        }
				    }
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					// The "deleted" text is shown at once and stays for 4500 ms. The runnable
					// below then replaces it with the live playback state, or with the cache state
					// when nothing is playing, and refreshes the menu.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						final Runnable postDeleteRefresh = new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										showCacheState(CacheItem.CacheState.PAUSED);
									}
									else {
										if (audioCacheService != null) {
											showCacheState(
													audioCacheService.getState(
															getCurrentUri()));
										}
									}
								}
								else if (audioCacheService != null) {
									showCacheState(
											audioCacheService.getState(
													getCurrentUri()));
								}
								refreshMenuItems();
							}
						};
						// The runnable reads the service fields when it runs, not when it is
						// posted, so it works with whatever is bound after the delay.
						handler.postDelayed(postDeleteRefresh, 4500);
					}
					Toast.makeText(Podcast16233_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					// Cancellation from the cache service shows the CANCELLED label and brings the
					// download menu item back.
					showCacheState(CacheItem.CacheState.CANCELLED);
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					// A non-empty error message is shown inside the error_message format.
					// Otherwise the generic ERROR label is used.
					String errorText = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (errorText != null && errorText.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorText));
					}
					else {
						showCacheState(
								CacheItem.CacheState.ERROR);
					}
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file in the FILE extra rather than FROM_URI.
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (fileName != null &&
						fileName.length() > 0 &&
						fileName.equals(getCurrentUri())) {
					String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
					if (stateName != null) {
						// STATUS must be an exact CacheState constant name, because valueOf throws
						// for any other text.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
						showCacheState(state);
						refreshMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles progress, cancellation and errors from the file downloader, but only for the shown
	 * track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
					// A positive total means the size is known, so text and bar show "x of y".
					// With a total of 0 the branch below shows only the bytes received so far.
					if (total > 0) {
						setStatusText(
								TimeFormatter.formatByteProgress(context, progress, total,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts are converted with the same TimeFormatter method, so
						// max and progress stay on one scale for the ProgressBar's int range.
						int progressKiBs = TimeFormatter.toProgressValue(progress);
						int totalKiBs = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKiBs);
							downloadProgress.setProgress(progressKiBs);
							// The bar hides once progress reaches the total. For example, equal
							// converted values of 2048 and 2048 make it GONE.
							downloadProgress.setVisibility(progressKiBs < totalKiBs ?
									View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusText(
								TimeFormatter.formatBytes(context, progress,
										context.getString(R.string.downloading_x_bytesize)));
					}
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri())) {
					String errorText = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (errorText != null && errorText.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorText));
					}
					else {
						showCacheState(
								CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					refreshMenuItems();
				}
			}
		}
	}

	// Cache state of the file, or the fallback when the cache knows nothing of it
	private CacheItem.CacheState resolveCacheState(String uri,
			CacheItem.CacheState fallbackState) {
		// Example: with the cache service unbound the state is NONE, so the fallback is returned.
		// A DOWNLOADED file returns DOWNLOADED whatever fallback is passed.
		CacheItem.CacheState state = audioCacheService != null ?
				audioCacheService.getState(uri) :
				CacheItem.CacheState.NONE;
		return state != CacheItem.CacheState.NONE ? state : fallbackState;
	}

	// Applies the toolbar text color to the controls; -1 takes it from the toolbar theme
	private void applyToolbarColor(int navigationColor) {
		// -1 means take the text colour of the toolbar theme. Any other value, such as the swatch
		// text colour, is used as given.
		if (navigationColor != -1) {
			toolbarColor = navigationColor;
		}
		else {
			int resId =
					ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// A resource id of 0 means the theme attribute did not resolve, and toolbarColor keeps
			// its previous value.
			if (resId != 0) {
				int foregroundColor =
						ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
				toolbarColor = foregroundColor;
			}
		}
		ImageView playView =
				(ImageView)findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps the icon's shape and replaces its colour with toolbarColor.
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView =
				(ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentView =
				(TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(toolbarColor);
		}
		TextView statusView =
				(TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(toolbarColor);
		}
		TextView totalView =
				(TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(toolbarColor);
		}
		TextView trackTextView =
				(TextView)findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(toolbarColor);
		}
		TextView dateTextView =
				(TextView)findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(toolbarColor);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Context menu functions
	//----------------------------------------------------------------------------------------------
	private static void addMenuItem(ContextMenu menu, int itemId, int labelId) {
		// Skips ids already present, so onCreateContextMenu can reach the same item from more than
		// one branch without duplicating it.
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null) {
			menu.add(0, itemId, 0, labelId);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Audio UI
	//----------------------------------------------------------------------------------------------
	private void resetSeekBar() {
		// Looks the seek bar up if needed, zeroes it, and resets the time label to 0:00 even when
		// no seek bar exists.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Used for the current position label, which is also the view the blink timer toggles.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Used for the track length label; showTrack fills it from the item's duration and syncSeekBar
	 * fills it from the service.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Callers that
	 * compare URIs reject empty strings, so nothing matches in that case.
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				uri = currentItem.uri;
			}
		}
		return uri;
	}

	/**
	 * Does nothing while the cache service is unbound, and leaves the previous status text in
	 * place.
	 */
	private void refreshStatusFor(String uri) {
		if (audioCacheService != null) {
			showCacheState(
					audioCacheService.getState(uri));
		}
	}

	/**
	 * Hides the download progress bar, looking it up first if it has not been found yet.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress =
					(ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets free text such as "buffering" or an error message; showCacheState writes to the same
	 * view.
	 */
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText =
					(TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * STOPPED and READY clear the status line, so an idle track shows no text. Every other state
	 * shows the label the state itself provides.
	 */
	private void showCacheState(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText =
					(TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED ||
					state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Returns 0 when there is no seek bar. playTrack uses this value as the start position, so a
	 * track without a bar always starts from the beginning.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * True whenever the service holds this playlist and sits on the shown track, whether it is
	 * playing, paused or stopped. Callers add isPlaying or isPaused when they need more.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	/**
	 * Weaker than isPlayingThisTrack: it only requires the service to hold this playlist, on any
	 * track.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Used to show the cancel entries. A queued download counts as well as a running one.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Counts only an active download; a queued one gives false.
	 */
	private boolean isDownloading(String uri) {
		boolean state = audioCacheService != null &&
				audioCacheService.getState(uri) ==
				CacheItem.CacheState.DOWNLOADING;
		return state;
	}

	/**
	 * Returns NONE while the cache service is unbound, the same value the cache uses for an
	 * unknown file.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		CacheItem.CacheState cacheState = audioCacheService != null ?
				audioCacheService.getState(uri) :
				CacheItem.CacheState.NONE;
		return cacheState;
	}

	/**
	 * False while the cache service is unbound. Otherwise, for example, a NONE or CANCELLED file
	 * can be downloaded, while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING cannot.
	 */
	private boolean canStartDownload(String uri) {
		boolean can = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state =
					audioCacheService.getState(uri);
			can = state != CacheItem.CacheState.QUEUED &&
					state != CacheItem.CacheState.DOWNLOADING &&
					state != CacheItem.CacheState.DOWNLOADED &&
					state != CacheItem.CacheState.PLAYING;
		}
		return can;
	}

	private boolean isCurrentFile(String uri) {
		String currentUri = getCurrentUri();
		// A null or empty URI never counts as current, even when getCurrentUri also returns an
		// empty string.
		boolean isCurrent = uri != null && uri.length() > 0 &&
				uri.equals(currentUri);
		return isCurrent;
	}

	/**
	 * Reads the service state directly and applies the same display rules as the STATE_CHANGED
	 * receiver. showTrack calls it so a newly shown track reflects playback at once.
	 */
	private void refreshControls() {
		if (audioService != null) {
			// When the service is on another track, this screen shows only the play button with a
			// steady time label.
			if (!isPlayingThisTrack()) {
				updatePlayPauseVisibility(false);
				stopBlink();
				return;
			}
			updatePlayPauseVisibility(audioService.isPlaying());
			AudioService.PlaybackState state =
					audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				syncSeekBar();
				stopBlink();
				showCacheState(resolveCacheState(getCurrentUri(),
						CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				showCacheState(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				CacheItem.CacheState displayState = resolveCacheState(getCurrentUri(),
						CacheItem.CacheState.STOPPED);
				showCacheState(displayState);
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote() && !(audioCacheService != null &&
								audioCacheService.isCacheAvailable(item.uri))) {
							setStatusText(
									getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Always looks the seek bar up again, because onStop drops the old reference and the view may
	 * have been recreated.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean matchingIndexAndPlayer =
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex;
				// Live values are used only when the service is prepared and on this exact track.
				// Otherwise the bar shows the position saved in the cache for the shown track.
				if (audioService.isPrepared() && matchingIndexAndPlayer) {
					// Max is set before progress. A SeekBar clamps progress to its max, so a stale
					// smaller max would cut off the position.
					int maxValue = audioService.getDuration();
					seekBar.setMax(maxValue);
					int progress = audioService.getPosition();
	    			String progressTimeString;
					if (progress > 0) {
	    				seekBar.setProgress(progress);
	    				progressTimeString = TimeFormatter.formatTime(progress);
	    			}
	    			else {
	    				seekBar.setProgress(0);
	    				progressTimeString = "0:00";
	    			}
	    			setCurrentTime(progressTimeString);
	    			int total = audioService.getDuration();
	    			String totalTimeString = total > 0 ?
	    					TimeFormatter.formatTime(total) :
    	    				"0:00";
	    			setTotalTime(totalTimeString);
	    			if (audioService.isPlaying()) {
	    				// Start updater here, to
	    				// refresh after being disconnected,
	    				// and now reconnected
	    				seekBar.postDelayed(progressUpdater, 1000);
	    			}
				}
				else {
            		AudioItem currentItem = playlist != null ?
            				playlist.getItem(trackIndex) :
            					null;
            		// If the cache is unbound, the bar is zeroed but the time label keeps its
            		// text.
            		if (audioCacheService != null && currentItem != null) {
	            		int progress = audioCacheService.getProgress(currentItem.uri);
						String timeString;
	            		if (progress > 0) {
	        				seekBar.setProgress(progress);
	            			timeString = TimeFormatter.formatTime(progress);
	            		}
	            		else {
	        				seekBar.setProgress(0);
	            			timeString = "0:00";
	            		}
	    				setCurrentTime(timeString);
            		}
            		else {
        				seekBar.setProgress(0);
            		}
				}
				// The listener is installed again on each sync, replacing the previous one on the
				// same view.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress,
							boolean fromUser) {
						// Only user drags count. The service seeks only when it is on this track,
						// but the position is always written to the cache, so a later play starts
						// from it.
						if (fromUser && audioService != null) {
							boolean matchingPlaylistAndPlayer =
									playlist != null &&
									playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.trackIndex == trackIndex;
							if (matchingPlaylistAndPlayer) {
								audioService.seekTo(progress);
							}
							setCurrentTime(
									TimeFormatter.formatTime(progress));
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
				// Shows the pause button only when the service is playing this very track;
				// otherwise the play button is shown.
				updatePlayPauseVisibility(audioService.isPlaying() && matchingIndexAndPlayer);
			}
		}
	}
	
 	private void updateGotoCurrentItem() {
 		if (gotoCurrentTrackItem != null) {
 			boolean menuVisible =
 					gotoCurrentTrackItem.isVisible();
 			// Visible when a service is bound, a track is shown, the service holds this playlist,
 			// and its current index is not the shown track.
 			boolean isVisible =
 					audioService != null &&
 					trackIndex != -1 &&
 					isPlaylistActive() &&
 					!isCurrentTrackIndex();
 			// The menu is invalidated only when the visibility actually changes, which avoids
 			// needless menu rebuilds on every playing broadcast.
 			if (menuVisible != isVisible) {
 				gotoCurrentTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
 			}
 		}
 	}

 	private boolean isCurrentTrackIndex() {
 		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Swaps the visible button and the listener on the buttons container together, so a tap
	 * anywhere on the container does what the visible button shows.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) {
			playButton =
					(ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton =
					(ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView =
					findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
				buttonsView.setOnClickListener(
						isPlaying ?
								pauseClickListener :
								playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(
					isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(
					isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Lazily finds the seek bar and may still return null if the layout has none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	//----------------------------------------------------------------------------------------------
	// Playback
	//----------------------------------------------------------------------------------------------
	private void playTrack(PlayMode playMode) {
		// Does nothing unless trackIndex is valid in the playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Prepare the playlist in the service
			if (audioService != null) {
				// The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
				// extra refers to this playlist and not to whatever the service held before.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and assets play directly, without going through the cache service.
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent(
							"com.mivorio.dev476632.app434497.audio.action.PLAY", null,
							getApplicationContext(),
							AudioService.class);
			        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			        // Starts from the seek bar position and also saves it, so the cache and the
			        // playback position agree.
			        int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", position);
			        if (audioCacheService != null) {
			        	audioCacheService.setProgress(item.uri, position);
			        }
					showCacheState(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
				else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						String filePath = item.uri;
						// The file exists in the cache, so it plays from there.
						boolean exists = audioCacheService.isCacheAvailable(filePath);
						if (exists) {
							Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
									getApplicationContext(),
									AudioService.class);
					        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					        int position = getSeekPosition();
					        intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", position);
					        audioCacheService.setProgress(item.uri, position);
							// STREAMING is shown only if the service is already streaming this
							// very file; otherwise PLAYING.
							CacheItem.CacheState startState =
									audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
							showCacheState(startState);
					        startAudioService(intent);
						}
						else if (playMode == PlayMode.STREAM) {
							// Stream mode plays the remote URI while it is not cached.
							Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
									getApplicationContext(),
									AudioService.class);
					        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					        int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", position);
					        audioCacheService.setProgress(item.uri, position);
							// The labels are reversed from the cached branch: PLAYING only if the
							// service already plays this file from the cache, otherwise STREAMING.
							CacheItem.CacheState startState =
							audioService != null &&
								isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isPlayingFromCache() ?
									CacheItem.CacheState.PLAYING :
									CacheItem.CacheState.STREAMING;
							showCacheState(startState);
							startAudioService(intent);
						}
						else if (canStartDownload(item.uri)) {
							// In any other mode the track is only downloaded, not played. This
							// happens only when canStartDownload allows it, the URI is non-empty
							// and external storage is available; each failure is reported with a
							// toast.
							String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekPosition());
									// Start just downloading
									boolean result = audioCacheService.startDownload(uri, true);
									if (!result) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void pauseCurrentTrack() {
		if (audioService != null) {
			boolean matchingIndexAndPlaylist =
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex;
			// Pausing applies only to the track the service is on. The cache records PAUSED before
			// the PAUSE intent is sent.
			if (matchingIndexAndPlaylist) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentUri(),
							CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null,
						getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// Options menu access
	//----------------------------------------------------------------------------------------------
	private void refreshMenuItems() {
		// Each item is changed only when its visibility differs. The options menu is invalidated
		// once at the end, and only if at least one item changed.
		boolean needsInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// canCache means a remote item with no cached copy. Download and cancel are offered
			// only in that case, while delete depends solely on a cached copy existing.
			boolean canCache = item != null &&
					item.isRemote() &&
					!audioCacheService.isCacheAvailable(fromUri);
			if (downloadItem != null) {
				boolean before = downloadItem.isVisible();
				boolean after = canCache &&
						canStartDownload(fromUri);
				if (before != after) {
					downloadItem.setVisible(after);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean before = cancelDownloadItem.isVisible();
				boolean after = canCache &&
						isDownloading(fromUri);
				if (before != after) {
					cancelDownloadItem.setVisible(after);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean before = deleteItem.isVisible();
				boolean after = audioCacheService.isCacheAvailable(
								getCurrentUri());
				if (before != after) {
					deleteItem.setVisible(after);
					needsInvalidate = true;
				}
			}
		}
		else {
			// Without the cache service or a playlist, all three cache items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}
		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	// Show the requested track from the playlist
	private void showTrack(int trackIndex) {
		// An index with no item leaves the screen and trackIndex unchanged.
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
        		this.trackIndex = trackIndex;
        		String title = track.title;
        		String description = track.description;
        		String artist = "";

        		// Publication date, relative to now
        		String publishTime = "";
        		// Example: a date parsed as five minutes ago shows as a relative span such as "5
        		// min. ago", at minute resolution. An unparseable date is shown as the raw text.
        		if (track.date != null && track.date.length() > 0) {
        			Date publishDate = DateParser.parse(track.date);
        			Date now = new Date();
        			if (publishDate != null) {
        				publishTime = DateUtils.getRelativeTimeSpanString(
        						publishDate.getTime(), now.getTime(),
        						DateUtils.MINUTE_IN_MILLIS,
        						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        			}
        			else {
        				publishTime = track.date;
        			}
        		}
        		
        		TextView titleText = (TextView)findViewById(R.id.title_text);
        		if (titleText != null) {
        			titleText.setText(title);
        		}
                TextView trackText = (TextView)findViewById(R.id.track_text);
	        	// Example: trackIndex 0 in a playlist of 5 passes 1 and 5 to the x_of_y format.
	        	if (this.trackIndex != -1 && playlist != null) {
		        	String trackCountText = getString(R.string.x_of_y,
		        			this.trackIndex + 1,
		        			playlist.size());
                	if (trackText != null) {
                		trackText.setText(trackCountText);
                		trackText.setVisibility(View.VISIBLE);
                	}
                }
                else if (trackText != null) {
                	trackText.setVisibility(View.GONE);
                }
                // Set the date of publication
        		TextView dateText = (TextView)findViewById(R.id.date_text);
        		if (publishTime != null && publishTime.length() > 0) {
        			if (dateText != null) {
        				dateText.setText(publishTime);
        				dateText.setVisibility(View.VISIBLE);
        			}
        		}
        		else if (dateText != null) {
        			dateText.setVisibility(View.GONE);
        		}
                // Set the description
        		TextView descText = (TextView)findViewById(R.id.description_text);
        		if (descText != null) {
		        	// A null description falls back to the no_description text; an empty string is
		        	// shown as is.
		        	descText.setText(description == null ?
		        			getString(R.string.no_description) :
		        			description);
        		}
        		
        		// Artist section
        		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        		View artistLine = findViewById(R.id.artist_line);
        		TextView artistText = (TextView)findViewById(R.id.artist_text);
        		// artist is assigned the empty string above, so the else branch hides the whole
        		// artist section.
        		if (artist.length() > 0) {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
         			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
             		}
        			if (artistText != null) {
        				artistText.setText(artist);
        				artistText.setVisibility(View.VISIBLE);
        			}
        		}
        		else {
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
        		// Status comes first. The progress bar then stays only for a download still
        		// running.
        		refreshStatusFor(track.uri);
        		CacheItem.CacheState cacheState = getCacheState(track.uri);
        		if (cacheState != CacheItem.CacheState.DOWNLOADING) {
        			hideDownloadProgress();
        		}
        		// The item's duration is in seconds and the bar works in milliseconds. For
        		// example, 90 gives a max of 90000 and a total label of 1:30. A duration of 0
        		// leaves the previous max and label.
        		if (track.duration > 0) {
	    			setTotalTime(
	    					TimeFormatter.formatSeconds(track.duration));
    	    		if (getSeekBar() != null) {
    	    			seekBar.setMax(track.duration * 1000);
    	    		}
        		}
        		// Runs after the max is set so the saved position is not clamped. It is followed
        		// by the menu and control refresh for the new track.
        		restoreProgress(track.uri);
    			updateGotoCurrentItem();
    			refreshMenuItems();
				refreshControls();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, fallbackTitleId)).append(")");
			}
		}
	}

	// Restores the saved position of the file
	private void restoreProgress(String uri) {
        if (audioCacheService != null) {
        	int position = audioCacheService.getProgress(uri);
        	// Only positive saved positions are applied; 0 leaves the bar and label as they are.
        	if (position > 0 && getSeekBar() != null) {
	            seekBar.setProgress(position);
	    		setCurrentTime(
	    				TimeFormatter.formatTime(position));
        	}
        }
	}

	//----------------------------------------------------------------------------------------------
	// Blinking time
	//----------------------------------------------------------------------------------------------
	private void startBlink() {
		// Starts the blinking time; refreshControls and the receivers call it when playback pauses
		// on the shown track.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Does nothing while the time view is unknown. Otherwise it stops the timer and forces the
		// time visible, so it never stays hidden mid-blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//----------------------------------------------------------------------------------------------
	// MivorioActivity overrides
	//----------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same title is set on the toolbar in onCreate.
		return getString(
				R.string.Podcast16233_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed in a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		// Inflates the episode layout, whose music_controls stub onCreate replaces with the
		// episode controls.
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
	public void onCreate(Bundle savedInstanceState) {
		// The content view is in place after super.onCreate, so the findViewById lookups below can
		// run.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Podcast16233_activity_title);
        
        // The stub is inflated with the episode controls. NO_ID lets the inflated root keep its
        // own layout id, and the stub is hidden if inflation yields no view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	stub.setInflatedId(View.NO_ID);
        	View inflateView = stub.inflate();
        	if (inflateView == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        
		// The play and pause buttons and their container also open the context menu with the full
		// set of actions.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Look up the title of the parent podcast activity
        if (fallbackTitleId == -1) {
        	// Looks up the parent podcast screen once, for the title later passed to
        	// AppUtils.getAppName.
        	fallbackTitleId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16233");
        }
        
        if (savedInstanceState != null) {
        	// The restored trackIndex is what onStart later uses to show the same track again
        	// after a rotation.
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }
        // Takes the track from the launching intent's TRACK_INDEX when no track has been restored,
        // using the playlist manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
            	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast16233_PlaylistManager.getCurrentPlaylist();
            	showTrack(trackIndex);
            }
        }
		// Loads the banner into the content ad layout; onDelayedAdLoad repeats this later.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Uses the theme's toolbar text colour until onToolbarSwatchReady supplies a swatch
		// colour.
		applyToolbarColor(-1);
	}
	
	// Event handler for play button
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Uses the default play mode that onStart reads from the preferences.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	// Event handler for pause button
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Has no effect unless the service is on the shown track.
			pauseCurrentTrack();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is filled only while both the cache service and a playlist are available;
		// otherwise only the header title is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Same rule as the options menu: a remote item without a cached copy gets download and
			// stream choices. Local, asset or cached items get direct play controls.
			boolean canCache = item != null &&
				item.isRemote() &&
				!audioCacheService.isCacheAvailable(
						getCurrentUri());
			if (!canCache) {
				if (audioService != null) {
					// Play is offered unless this exact track is playing, pause only while it
					// plays, and stop while it plays or is paused.
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
					}
				}
				else {
					// With no service, isPlayingThisTrack returns false. The condition
					// short-circuits before audioService is touched, so Play is always offered.
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
					}
				}
			}
			else {
				// Both download entries need downloads enabled and a state that canStartDownload
				// allows.
				if (downloadsEnabled &&
						canStartDownload(
								getCurrentUri())) {
					addMenuItem(menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(
						getCurrentUri())) {
					addMenuItem(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamState =
						getCacheState(getCurrentUri());
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = streamState != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING &&
						streamState != CacheItem.CacheState.DOWNLOADED &&
						streamState != CacheItem.CacheState.PLAYING &&
						streamState != CacheItem.CacheState.PAUSED;
				if (canStream) {
					addMenuItem(menu, CM_STREAM, R.string.audio_context_menu_stream);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the bar is past 0, whichever track the service is on.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CM_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any shown track that has a cached copy, in either branch
			// above.
			if (audioCacheService.isCacheAvailable(
							getCurrentUri())) {
				addMenuItem(menu, CM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases that break fall through to the analytics call and return true; cases that return
		// skip it.
		switch (item.getItemId()) {
		case CM_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// The pending intent replays this playlist and track once the download
					// completes, so it is passed into both the bound and the intent path.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent =
							Podcast16233.buildPlayPendingIntent(this,
								playlist, trackIndex,
								currentItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
					}
					else {
						// Without a bound cache service, the same download with autoplay is
						// requested by starting the service with an intent.
						Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
								getCurrentUri());
						intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					// A missing playlist or item skips the break and returns true without
					// downloading.
					break;
				}
			}
			return true;
		case CM_DOWNLOAD: {
			// The bound service is used directly. Otherwise a DOWNLOAD intent without autoplay
			// starts the cache service.
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUri(), false);
				return true;
			}
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
					getCurrentUri());
			intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		}
		case CM_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case CM_STREAM:
			// Streams regardless of the default play mode.
			playTrack(PlayMode.STREAM);
			break;
		case CM_PLAY:
			// Uses the default play mode, the same as the play button.
			playTrack(playMode);
			break;
		case CM_PAUSE:
			// Pause applies only when the service is on the shown track.
			if (isPlayingThisTrack()) {
				pauseCurrentTrack();
			}
			return true;
		case CM_STOP:
			// Stop is sent whenever the service holds this playlist, on any track.
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
						getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			return true;
		case CM_REWIND:
			// The service seeks to 0 and the saved position of the playlist's current (playing)
			// item is cleared. The shown bar is reset only if the shown track is that playing one.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
			        if (currentItem != null) {
			        	audioCacheService.setProgress(currentItem.uri, 0);
			        }
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
				}
			}
			return true;
		case CM_DELETE: {
			// Delete works through the bound service, or through a DELETE intent that starts the
			// cache service when it is unbound.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
				return true;
			}
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
					getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
					getCurrentUri());
			startService(intent);
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
		
		// Reached only by the cases that break out of the switch.
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour. The backgrounds then stay as they were, while the text colour
		// is still applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
					controls.setBackgroundColor(this.swatchColor);
			}
			LinearLayout header =
					(LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
					header.setBackgroundColor(this.swatchColor);
			}
		}
		// A textColor of -1 makes applyToolbarColor fall back to the theme colour.
		applyToolbarColor(textColor);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stores the new intent so a later onStart reads its TRACK_INDEX rather than the old
			// one.
			setIntent(intent);
			// Set the current playlist
			Playlist playlist =
					Podcast16233_PlaylistManager.getCurrentPlaylist();
			// The previous playlist is kept when the manager has none.
			if (playlist != null) {
				this.playlist = playlist;
			}
			// A missing TRACK_INDEX (-1) leaves the shown track unchanged.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    // Keep references to the menu items,
	    // so they can be shown or hidden as needed
	    gotoCurrentTrackItem =
	    		menu.findItem(R.id.goto_current_track);
	    // These references let refreshMenuItems and onPrepareOptionsMenu toggle the items later
	    // without looking them up again.
	    downloadItem =
	    		menu.findItem(R.id.download);
	    cancelDownloadItem =
	    		menu.findItem(R.id.cancel_download);
	    deleteItem =
	    		menu.findItem(R.id.delete);

		// Show share
		if (shareEnabled) {
			// Share is pinned to the action bar with its icon.
			MenuItem menuItem =
					menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Share is removed entirely, so the share case in onOptionsItemSelected cannot be
			// reached.
			menu.removeItem(R.id.share);
		}
		
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Show the item to go to the currently playing track
		if (gotoCurrentTrackItem != null) {
			// Visible only when the service holds this playlist, whose current index is known and
			// differs from the shown track.
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				int playingPosition =
						playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(
						isCurrentPlaylist &&
						playingPosition != -1 &&
						playingPosition != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Recomputed on every preparation. Cancel also covers queued downloads here, and all three
		// items hide when downloads are disabled or a service or playlist is missing.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canCache = item != null &&
					item.isRemote() &&
					!audioCacheService.isCacheAvailable(fromUri);
			if (downloadItem != null) {
				downloadItem.setVisible(
						canCache &&
						canStartDownload(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(
						canCache &&
						isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(
						audioCacheService.isCacheAvailable(
								getCurrentUri()));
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

	// Event handler for menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that break return true at the end. The default case defers to the superclass.
		Intent intent;
	    switch (item.getItemId()) {
	    // Cancel and delete act on the shown track's URI. Delete falls back to a DELETE intent
	    // when the cache service is unbound.
	    case R.id.cancel_download:
	    	if (audioCacheService != null) {
	    		audioCacheService.cancelDownload(getCurrentUri());
	    	}
	    	break;
	    case R.id.delete:
	    	if (audioCacheService != null) {
	    		audioCacheService.deleteCachedFile(getCurrentUri());
	    	}
	    	else {
	    		intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
	    				getApplicationContext(),
	    				AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
	    		startService(intent);
	    	}
	    	break;
	    // A download from the options menu never autoplays, whether it goes through the bound
	    // service or an intent.
	    case R.id.download:
	    	if (audioCacheService != null) {
	    		audioCacheService.startDownload(getCurrentUri(), false);
	    	}
	    	else {
	    		intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
	    				getApplicationContext(),
	    				AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
	    		startService(intent);
	    	}
	    	break;
	    // Jumps to the playlist's current index. Otherwise a toast explains that there is no
	    // current track or no playlist.
	    case R.id.goto_current_track: {
	    	int messageId;
	    	if (playlist != null) {
	    		int currentTrackIndex =
	    				playlist.getCurrentIndex();
	    		if (currentTrackIndex != -1) {
	    			showTrack(currentTrackIndex);
	    			break;
	    		}
	    		else {
	    			messageId = R.string.no_current_track;
	    		}
	    	}
	    	else {
	    		messageId = R.string.error_no_playlist;
	    	}
	    	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	        break;
	    }
	    // Opens the podcast preferences, which hold the default play mode read in onStart.
	    case R.id.preferences:
	        intent = new Intent(this,
	                PodcastPreferences.class);
	        startActivity(intent);
	        break;
	    // Same behaviour as the CM_REWIND context action.
	    case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
			        if (currentItem != null) {
			        	audioCacheService.setProgress(currentItem.uri, 0);
			        }
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
				}
			}
			break;
		case R.id.share: {
        	intent =
        			new Intent(Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	// With a playlist but no item at trackIndex, the shared text stays empty. Without a
        	// playlist, the activity title is shared.
        	String shareText = "";
        	String title = getTitle().toString();
            if (playlist != null) {
            	AudioItem currentItem = playlist.getItem(trackIndex);
            	if (currentItem != null) {
            		String titleText = currentItem.title;
            		String artistText = currentItem.artist;
            		String albumText = currentItem.album;
            		String dateText = currentItem.date;
            		boolean hasArtist = artistText != null && artistText.length() > 0;
            		boolean hasAlbum = albumText != null && albumText.length() > 0;
            		boolean hasDate = dateText != null && dateText.length() > 0;
            		// Builds "title (details) uri". Example: artist A, album B and a parseable
            		// date give "T (A, B, <date>) uri". Album only gives "T (B) uri". An
            		// unparseable date leaves just " ()" after the title when it is the only
            		// detail.
            		if (hasArtist || hasAlbum || hasDate) {
    					titleText += " (";
            			if (hasArtist) {
    						titleText += artistText;
            				if (hasAlbum) {
            					titleText += ", " + albumText;
            				}
            				if (hasDate) {
            					Date fullDate = DateParser.parse(dateText);
            					if (fullDate != null) {
            						titleText += ", " + DateUtils.formatDateTime(this, fullDate.getTime(), 
                    		        		DateUtils.FORMAT_SHOW_DATE |
                    		        		DateUtils.FORMAT_ABBREV_ALL);
            					}
            				}
            			}
            			else if (hasAlbum) {
            				titleText += albumText;
            				if (hasDate) {
            					Date fullDate = DateParser.parse(dateText);
            					if (fullDate != null) {
            						titleText += ", " + DateUtils.formatDateTime(this, fullDate.getTime(), 
                    		        		DateUtils.FORMAT_SHOW_DATE |
                    		        		DateUtils.FORMAT_ABBREV_ALL);
            					}
            				}
            			}
        				else if (hasDate) {
            				Date fullDate = DateParser.parse(dateText);
            				if (fullDate != null) {
            					titleText += DateUtils.formatDateTime(this, fullDate.getTime(), 
                		        		DateUtils.FORMAT_SHOW_DATE |
                		        		DateUtils.FORMAT_ABBREV_ALL);
            				}
        				}
            			titleText += ")";
            		}
            		shareText = titleText + " ";
            		shareText += currentItem.uri;
            	}
            }
            else {
            	shareText = title;
            }
        	// The text is wrapped in the listening_to format and sent to any app that accepts
        	// plain text.
        	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
        	startActivity(intent);
        	break;
		}
	    // Stops the service whenever it holds this playlist, as the CM_STOP context action does.
	    case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
						getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			break;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // A playlist set earlier, for example by onNewIntent or the service connection, is kept.
        // Otherwise the manager's current one is used.
        if (playlist == null) {
        	playlist =
        			Podcast16233_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
        	int trackIndex = -1;
        	// Track can be restored from variable
        	// when rotating the screen
        	if (this.trackIndex != -1) {
        		// A trackIndex that survived in the field or the saved state takes priority over
        		// the intent's TRACK_INDEX.
        		trackIndex = this.trackIndex;
        		showTrack(trackIndex);
        	}
        	else {
	            Intent intent = getIntent();
	            if (intent != null) {
	            	trackIndex =
	            			intent.getIntExtra("TRACK_INDEX", -1);
	            	if (trackIndex != -1) {
	            		showTrack(trackIndex);
	            	}
	            }
        	}
        }
		
        // Read on each start, so a changed preference applies after returning from the preferences
        // screen.
        playMode =
        		PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started, so binding alone does not begin
        // playback. The START action and player type extra go along with the bind.
        if (!audioBound && !audioBinding) {
			audioBinding = true;
        	Intent intent = new Intent(
        			"com.mivorio.dev476632.app434497.audio.action.START", null,
        			getApplicationContext(),
        			AudioService.class);
	        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
        }

        // startService keeps the cache service alive beyond this binding. BIND_IMPORTANT raises
        // its priority while bound.
        if (!cacheBound && !cacheStarted) {
        	cacheStarted = true;
        	Intent intent = new Intent(
        			"com.mivorio.dev476632.app434497.AudioCache.action.START", null,
        			getApplicationContext(),
        			AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
        	// When the binding survived, the active and preloaded cache files are set again, as in
        	// the connection callback.
        	if (audioCacheService != null) {
        		audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast16233_cache.dat");
        	}
        }

        // Each receiver is registered only once per start. onStop unregisters it and nulls the
        // field, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
                // Register for local broadcasts
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    		}
        }
        
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
    		if (fileDownloaderReceiver != null) {
                // Register for local broadcasts
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
    		}
        }
        
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                // Register for local broadcasts
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        	}
        }

		// Runs last, after the views exist. While the service is still unbound it only finds the
		// bar, and the connection callback syncs it again later.
		syncSeekBar();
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
		// Requests a cache save before the reference to the service is dropped below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioBound || audioBinding) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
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
        // Drops these view references so the helpers look them up again after the next start.
        statusText = null;
        seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		// Stops the blink timer and leaves the time visible, if the time view was ever found.
		stopBlink();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under the same "Track" key that onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onBackPressed() {
        // Closes this screen explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the same layout that onCreate used.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
}
