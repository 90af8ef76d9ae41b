/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio playback service and an audio cache service. On start the
 * activity takes the playlist, shows the selected track, binds both services and registers three
 * local broadcast receivers. On stop it undoes each of these steps. Buttons, context menu and
 * options menu turn into direct service calls, or into start-service intents when a service is not
 * bound. The services report back through broadcasts; the receivers drop any broadcast that is not
 * about the shown episode's URI and update the status text, seek bar, download bar and menu items.
 * currentIndex and playlist together choose the episode, getCurrentUrl derives its URI, and the
 * service fields stay null until the connections fire and again after onStop, so almost every step
 * guards against null.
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

public class Podcast19861_Episode extends MivorioActivity {
	/**
	 * Handles broadcasts from the audio cache service. Every branch except LOADED compares the URI
	 * extra with getCurrentUrl(), so events about other episodes are ignored. Empty or missing
	 * URIs are rejected before the comparison, so an empty current URL can never match.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");

				// LOADED is keyed by cache file name, not episode URI. Only the two names this
				// screen passes to setActiveFile and preloadFile cause a menu refresh, because
				// cached states read from those files can change which menu items apply.
				if (filename != null &&
						(filename.equals("audio_cache.dat") || filename.equals("Podcast19861_cache.dat"))) {
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// A finished download, or a file that was already cached, hides the
						// progress bar, re-evaluates the menu against the new cache state and
						// shows the DOWNLOADED label.
						hideDownloadProgress();
						refreshMenuItems();
						updateStatus(CacheItem.CacheState.DOWNLOADED);

						if (fromUri != null && audioCacheService != null && playlist != null) {
							int position;

							// isPlayingCurrent checks only that the service holds this playlist at
							// this track index, not that audio is running. A paused track
							// therefore still supplies its live position, so that position is
							// stored together with the new state.
							if (isPlayingCurrent()) position = audioService.getPosition();
							else position = -1;

							// Position is -1 when the audio service is not on this track. In that
							// case only the state is stored, and any saved resume point is kept.
							if (position != -1) {
								audioCacheService.setProgressWithState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// The deleted notice replaces the status text at once. The delayed task
						// below puts a state label back.
						setStatusMessage(context.getString(R.string.status_deleted));

						// Restore the regular status text after a short while.
						if (handler != null) {
							// The runnable reads the service and cache state when it runs, 4500 ms
							// later, not now, so it shows whatever is true after the wait. It
							// tries playing first, then paused, and then falls back to the cache's
							// stored state for the current URL.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatus(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											updateStatus(audioCacheService.getState(getCurrentUrl()));
										}
									} else if (audioCacheService != null) {
										updateStatus(audioCacheService.getState(getCurrentUrl()));
									}

									refreshMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast19861_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						updateStatus(CacheItem.CacheState.CANCELLED);
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// A non-empty message from the broadcast is shown through the
						// error_message format. Without one, the generic ERROR label is used
						// instead.
						String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatus(CacheItem.CacheState.ERROR);
						}

						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");

				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentUrl())) {
						String statusName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");

						if (statusName != null) {
							// statusName must be the exact name of a CacheState constant;
							// Enum.valueOf throws IllegalArgumentException for any other string.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);

							updateStatus(status);
							refreshMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the audio service. It keeps the play and pause buttons, the seek
	 * bar, the blinking time text and the status line in step with what the service reports.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem currentTrack = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

				// The reported state is applied only when the sender is player type 2, the
				// playlist's current index equals the shown index, and the broadcast item is the
				// playlist's current item. In any other case the service is on a different track,
				// so the else branch shows this episode's saved resume point with the play button.
				if (playerType == 2 && playlist != null &&
						currentTrack != null && playlist.getCurrentIndex() == currentIndex &&
						currentTrack.isSameAs(playlist.getCurrentItem())) {
					// A missing state extra gives null here, and Enum.valueOf throws
					// NullPointerException on null, so the sender must always include the STATE
					// extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

					// When playing, updateSeekBar resyncs max and position and starts the
					// one-second refresh loop. The status prefers any cache state other than NONE,
					// such as DOWNLOADED, and falls back to the PLAYING label.
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						updateStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));

						// The service may have moved to this track from elsewhere, so the
						// visibility of the go-to-current-track item is re-evaluated.
						updateGotoTrackItem();
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						updateStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						// When stopped, the bar returns to 0 and 0:00 and the status is again
						// taken from the cache, with STOPPED as the default, which updateStatus
						// shows as empty text.
						resetSeekBar();
						startBlinking();
						updateStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						// The Buffering text is shown only for a downloadable item that has no
						// cached copy, or when no cache service is bound. A local, asset or cached
						// file plays without it.
						startBlinking();

						if (playlist != null) {
							AudioItem item = playlist.getItem(currentIndex);

							if (item != null && item.isDownloadable()) {
								if (audioCacheService == null ||
										!audioCacheService.isCacheAvailable(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				} else {
					// The service is on another track, so this screen clears the bar and then lays
					// this episode's saved resume point over it.
					resetSeekBar();
					restoreProgress(getCurrentUrl());
					setPlayPauseVisibility(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts carry the file URI and are used only for the shown episode.
				// The seek bar works in milliseconds: showTrack sets its max to duration seconds
				// times 1000, so an 1800-second episode gets a max of 1 800 000.
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");

				if (isCurrentFile(uri)) {
					int seekPos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					}

					// Each reported position is also saved as the resume point, so leaving the
					// screen and returning later restores it through restoreProgress.
					if (audioCacheService != null)
						audioCacheService.setProgress(uri, seekPos);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Don't need to use this here.
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);

				// The screen follows the service to a new track only while the service is playing
				// this same playlist, and only when the index actually differs from the one shown.
				if (track != currentIndex && isPlaylistActive()) {
					showTrack(track);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// A playback error is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles download progress, cancel and error broadcasts from the file downloader, again
	 * filtered to the shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

						// With a known total, the status shows an "x of y" size text and the
						// progress bar is filled. With a total of 0 or less, only the bytes
						// received so far are shown and the bar is left as it is.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// ProgressBar takes int values, so both byte counts go through the
							// same toProgressValue conversion before being used as max and
							// progress.
							int kbProgress = TimeFormatter.toProgressValue(progressBytes);
							int kbTotal = TimeFormatter.toProgressValue(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(kbTotal);
								downloadProgress.setProgress(kbProgress);
								// The bar hides itself once progress reaches the total, for
								// example a progress of 5000 against a total of 5000 gives GONE.
								downloadProgress.setVisibility(kbProgress < kbTotal ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						updateStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatus(CacheItem.CacheState.ERROR);
						}

						hideDownloadProgress();
						refreshMenuItems();
					}
				}
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pauseCurrent();
		}
	}

	/**
	 * A tap on Play uses the default play mode loaded from preferences in onStart, not always
	 * streaming.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			play(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Looks up the seek bar lazily. onStop clears the field, so after a restart the lookup runs
	 * again against the current view.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Bound service instances. Each is null until its connection callback fires and again after
	 * onStop, which is why nearly every use below is guarded.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * audioCacheStarted means start and bind have been requested but the connection has not been
	 * confirmed. Together with audioCacheBound it stops onStart from binding a second time.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private boolean blinkVisible;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private LocalBroadcastManager localBroadcastManager;

	private TextView currentTimeView;

	private Playlist playlist;

	private TextView totalTimeView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	/**
	 * serviceStarting plays the same role for the audio service. onStop unbinds when either flag
	 * is set, because bindService has already been called in both cases.
	 */
	private boolean serviceBound;
	private boolean serviceStarting;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem gotoTrackMenuItem;

	/**
	 * A value of -1 means not resolved yet. onCreate fills it in from AppUtils.getActivityIndex.
	 */
	int themeColor = -1;

	/**
	 * A value of -1 means no episode is shown. The index is saved under "Track" and read back in
	 * onCreate.
	 */
	private int currentIndex = -1;
	private boolean shareEnabled = true;
	private int swatchColor;
	/**
	 * The colour applyColor falls back to when it is asked to resolve from the theme and no
	 * toolbar theme attribute is found.
	 */
	private int toolbarTextColor = -536870913;
	/**
	 * STREAM is only the starting value; onStart replaces it with the preference value each time
	 * the activity starts.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Item ids for the context menu. addMenuItem uses them to avoid duplicates, and
	 * onContextItemSelected switches on them.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;
	/**
	 * Created with the activity on the main thread, so the delayed status restore posted through
	 * it runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Static, so shared by all instances. It gates the download entries in both the options menu
	 * and the context menu.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Adds an item only when its id is not in the menu yet, so calling it again never creates a
	 * duplicate. Group and order are both 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
	}

	/**
	 * A textColor of -1 means resolve the colour from the toolbar_theme attribute. If that
	 * attribute resolves to 0, the previous toolbarTextColor is kept. The chosen colour then tints
	 * the play and pause icons with SRC_IN and colours five text views; any view missing from the
	 * layout is skipped.
	 */
	private void applyColor(int textColor) {
		if (textColor == -1) {
			int toolbar_theme = ThemeUtils.resolveThemeAttr(Podcast19861_Episode.this, R.attr.toolbar_theme);

			if (toolbar_theme != 0) {
				Context textColorBack = ThemeUtils.createThemedContext(Podcast19861_Episode.this, toolbar_theme);
				textColor = ThemeUtils.getTextColor(textColorBack);
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
	}

	/**
	 * Returns false with no cache service. Otherwise it allows a new download in any state except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR all permit one.
	 */
	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState state = audioCacheService.getState(fromUri);
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) return false;

		return audioCacheService.getState(fromUri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Unlike isDownloading, this also counts QUEUED, which lets the user cancel a download that
	 * has not started yet.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState state = audioCacheService.getState(fromUri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Never returns null. It returns "" when there is no playlist or no item at currentIndex, so
	 * callers can call equals on the result directly.
	 */
	private String getCurrentUrl() {
		String fromUri = "";

		if (playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);

			if (item != null) {
				fromUri = item.uri;
			}
		}

		return fromUri;
	}

	/**
	 * True when the service holds this same playlist and is positioned on the shown index, whether
	 * the audio is playing, paused or stopped.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == currentIndex;
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares against the playlist's own current index. After the audio connection adopts the
	 * service's playlist instance, that index follows the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentIndex;
	}

	/**
	 * Null or empty input gives false, so an empty current URL never counts as a match.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return !(fileUrl == null || fileUrl.length() == 0) && fileUrl.equals(getCurrentUrl());
	}

	private CacheItem.CacheState getCacheState(String url) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;

		if (audioCacheService != null) {
			state = audioCacheService.getState(url);
		}

		return state;
	}

	/**
	 * NONE means the cache has no entry for the URL. For example, NONE with a default of PLAYING
	 * gives PLAYING, while DOWNLOADED is passed through unchanged.
	 */
	private CacheItem.CacheState resolveCacheState(String url,
												   CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = getCacheState(url);

		if (state == CacheItem.CacheState.NONE)
			state = defaultState;

		return state;
	}

	/**
	 * Makes trackIndex the shown episode and refreshes every view from its item. If getItem
	 * returns null, nothing changes, currentIndex included.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				currentIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String dateText = "";

				// A date that parses is shown relative to now, with minute resolution and
				// abbreviated units. A date that does not parse is shown as raw text, and an empty
				// one hides the date view.
				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date now = new Date();

					if (pubDate != null) {
						dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (currentIndex != -1 && playlist != null) {
					// The position text is 1-based: index 0 in a 12-item playlist gives the
					// arguments 1 and 12.
					String trackText = getString(R.string.x_of_y, currentIndex + 1, playlist.size());

					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else if (trackView != null) {
					trackView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description shows the no_description string. An empty description is
					// shown as it is.
					descriptionView.setText(description == null ? getString(R.string.no_description) : description);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);

				// Podcast episodes carry no artist text.
				String artist = "";

				// artist is always empty here, so the hide branch below is the one taken.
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

				// The status is first set from the cache. The download bar is then hidden unless
				// this episode is downloading, so a bar left over from the previous episode does
				// not remain.
				updateCacheStatus(item.uri);

				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Duration is in seconds. A value of 0 or less leaves the previous total text and
				// seek bar max in place.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The resume point is restored after setMax, because SeekBar clamps progress to
				// the current max and an older, shorter max would cut the position.
				restoreProgress(item.uri);

				updateGotoTrackItem();
				refreshMenuItems();
				// syncPlaybackUi runs after the cache-based status, so when the service is on this
				// track its live playback state overrides that status.
				syncPlaybackUi();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, themeColor)).append(")");
			}
		}
	}

	/**
	 * Applies the same state handling as the STATE_CHANGED broadcast, but reads the bound service
	 * directly. If the service is bound but on another track, it shows Play and stops the blink.
	 * With no service it changes nothing.
	 */
	private void syncPlaybackUi() {
		if (isPlayingCurrent()) {
			setPlayPauseVisibility(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();

			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				updateStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				updateStatus(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlinking();

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentIndex);

					if (item != null && item.isDownloadable()) {
						if (audioCacheService == null ||
								!audioCacheService.isCacheAvailable(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				updateStatus(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
			}
		} else if (audioService != null) {
			setPlayPauseVisibility(false);
			stopBlinking();
		}
	}

	/**
	 * A saved progress of 0 or less, or having no cache service, leaves the bar and time text as
	 * they already are.
	 */
	private void restoreProgress(String fromUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fromUri);

			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Requires currentTimeView to have been looked up already, which setCurrentTime does. The view
	 * is made visible when the blink starts.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing for an invalid index. Local and asset items play at once. Live streams do
	 * nothing. Downloadable items play from the cache when a cached copy exists, stream when the
	 * mode is STREAM, and otherwise start a download that then plays. Every branch that plays
	 * sends the track index, player type 2 and the seek bar position, and saves that position as
	 * the resume point.
	 */
	private void play(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(currentIndex)) {
			if (audioService != null) {
				// The service gets this playlist before the PLAY intent is sent, so the
				// TRACK_INDEX in that intent refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}

			AudioItem item = playlist.getItem(currentIndex);

			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					//region Play it
					Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
							getApplicationContext(),
							AudioService.class);

					intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);

					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekTo);

					updateStatus(CacheItem.CacheState.PLAYING);
					startAndBind(intent);
					//endregion
				} else if (item.isLiveStream()) {
				} else if (item.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCacheAvailable(item.uri)) {
							//region Play it
							Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
									getApplicationContext(),
									AudioService.class);

							intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentIndex);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);

							if (audioCacheService != null)
								audioCacheService.setProgress(item.uri, seekTo);

							// The STREAMING label is chosen only when the service's current item
							// is this episode and it reports streaming; otherwise PLAYING is
							// shown.
							updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAndBind(intent);
							//endregion
						} else {
							if (playMode == PlayMode.STREAM) {
								//region Stream it
								Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
										getApplicationContext(),
										AudioService.class);

								intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentIndex);
								intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);

								if (audioCacheService != null)
									audioCacheService.setProgress(item.uri, seekTo);

								// The reverse check applies here: the PLAYING label is shown only
								// when the service says this episode is playing from the cache,
								// and STREAMING otherwise.
								updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAndBind(intent);
								//endregion
							} else if (canDownload(item.uri)) {
								String fromUri = item.uri;

								if (fromUri != null && fromUri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										//region Download and play
										audioCacheService.setProgress(item.uri, getSeekProgress());

										// The current seek position was saved just above, before
										// the download starts. A false result means the request
										// was not sent and is reported with a toast.
										boolean sent = audioCacheService.startDownload(fromUri, true);

										if (!sent) {
											Toast.makeText(Podcast19861_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										//endregion
									} else {
										Toast.makeText(Podcast19861_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Clears the bar and time text without touching the saved resume point.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setStatusMessage(String text) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}

	/**
	 * Besides swapping which button is visible, this also points the buttons container's click
	 * listener at pause or play, so a tap on the container always toggles.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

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
	 * Always looks the seek bar up again, unlike getSeekBar. When the service is prepared and on
	 * this track, the bar takes the service's duration and position, and a refresh is scheduled
	 * one second later if it is playing. Otherwise the bar shows the saved resume point. Without a
	 * bound service it does nothing at all.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrent = isSamePlaylist && audioService.trackIndex == currentIndex;

			if (audioService.isPrepared() && isCurrent) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				int seekPos = audioService.getPosition();

				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatTime(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();

				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem item = null;

				if (playlist != null)
					item = playlist.getItem(currentIndex);

				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);

					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A drag by the user seeks the service only when it is on this track. The time text
			// and the saved resume point update either way, so a drag made while another track
			// plays sets where this episode will start.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrent = isSamePlaylist && audioService.trackIndex == currentIndex;

						if (isCurrent) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentUrl(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Nothing here.
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Nothing here.
				}
			});

			// Play and pause visibility ends from the service's live state, limited to this track.
			boolean isPlaying =	audioService.isPlaying() && isCurrent;
			setPlayPauseVisibility(isPlaying);
		}
	}

	/**
	 * Does nothing when the service is not on this track. The cache state is set to PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pauseCurrent() {
		boolean isActive = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex;

		if (isActive) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when no seek bar exists, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		int seekTo = 0;

		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}

		return seekTo;
	}

	/**
	 * Changes an item's visibility only when it differs from the wanted value, and invalidates the
	 * options menu only then, which triggers onPrepareOptionsMenu to recompute the same items.
	 * With no cache service or no playlist, all three download items are hidden.
	 */
	private void refreshMenuItems() {
		boolean needInvalidateOptionsMenu = false;

		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUrl();

			AudioItem item = playlist.getItem(currentIndex);
			boolean hasUrl = item != null && item.isDownloadable() && !audioCacheService.isCacheAvailable(fromUri);

			if (downloadMenuItem != null) {
				boolean isVisible = downloadMenuItem.isVisible();
				boolean shouldBeVisible = hasUrl && canDownload(fromUri);

				if (isVisible != shouldBeVisible) {
					needInvalidateOptionsMenu = true;
					downloadMenuItem.setVisible(shouldBeVisible);
				}
			}

			if (cancelDownloadMenuItem != null) {
				boolean isVisible = cancelDownloadMenuItem.isVisible();
				boolean shouldBeVisible = hasUrl && isDownloading(fromUri);

				if (isVisible != shouldBeVisible) {
					needInvalidateOptionsMenu = true;
					cancelDownloadMenuItem.setVisible(shouldBeVisible);
				}
			}

			if (deleteMenuItem != null) {
				boolean isVisible = deleteMenuItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isCacheAvailable(getCurrentUrl());

				if (isVisible != shouldBeVisible) {
					needInvalidateOptionsMenu = true;
					deleteMenuItem.setVisible(shouldBeVisible);
				}
			}
		} else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				needInvalidateOptionsMenu = true;
				downloadMenuItem.setVisible(false);
			}

			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				needInvalidateOptionsMenu = true;
				cancelDownloadMenuItem.setVisible(false);
			}

			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				needInvalidateOptionsMenu = true;
				deleteMenuItem.setVisible(false);
			}
		}

		if (needInvalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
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
	 * STOPPED and READY show empty text. Every other state shows its own label.
	 */
	private void updateStatus(CacheItem.CacheState status) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			}
			else {
				statusTextView.setText(status.getLabel(Podcast19861_Episode.this));
			}
		}
	}

	/**
	 * The item is visible when the service is bound, an episode is shown, the service holds this
	 * playlist, and the playlist's current index is not the shown one. The menu is invalidated
	 * only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackMenuItem != null) {
			boolean isVisible = gotoTrackMenuItem.isVisible();
			boolean shouldBeVisible =
					audioService != null &&
					currentIndex != -1 &&
					isPlaylistActive() &&
					!isCurrentTrack();

			if (isVisible != shouldBeVisible) {
				gotoTrackMenuItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while playing. It stops once paused, after one last update,
	 * and also when the service or seekBar is null. Because onStop nulls seekBar, the loop ends
	 * after the activity stops.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = isSamePlaylist && audioService.trackIndex == currentIndex;

				if (isCurrent) {
					int seekPos = audioService.getPosition();

					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * startService keeps the service running past this binding. It binds only when not yet bound.
	 * If already bound no connection callback will follow, so the seek bar is synced right away.
	 */
	private void startAndBind(Intent intent) {
		//region Start and bind the service
		startService(intent);

		if (!serviceBound) {
			serviceStarting = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
		//endregion
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Each tick flips the current-time view between visible and invisible, giving the blinking
	 * effect.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Binds to the audio cache service. serviceReference.get() can yield null, so the setup is
	 * guarded. The setup picks the cache files, shows the current episode's cache status and
	 * refreshes the menu items.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			audioCacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast19861_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentIndex);

					if (item != null) {
						updateCacheStatus(item.uri);
						boolean isCurrent =
								audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == currentIndex;

						// When the audio service is on this track, its live position comes from
						// updateSeekBar and the receivers, so the saved resume point is not laid
						// over it.
						if (!isCurrent) {
							restoreProgress(item.uri);
						}
					}

					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service has crashed. Kill the binding.
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	private void updateCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			updateStatus(audioCacheService.getState(fromUri));
		}
	}

	/**
	 * Binds to the audio service and reconciles playlists. An empty service playlist gets this
	 * one. The same playlist makes the activity adopt the service's instance. A different playlist
	 * is replaced only when it is not preparing, playing or paused, so other playback is not cut
	 * off. If the service instance is null, the method returns before serviceBound is set.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			updateSeekBar();

			if (playlist != null) {
				// If the current playlist is the same as one in the service, use the service's
				// version.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				}
				else {
					if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
							servicePlaylist.state != AudioService.PlaybackState.Playing &&
							servicePlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// If the service is paused on this same item, the blink is stopped, matching what
				// the Paused broadcast does.
				if (audioService != null && playlist.getCurrentIndex() == currentIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();

						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			}
			else {
				// If we don't have a playlist at this point, try to obtain the playlist from the
				// Audio Service to see whether it's the same playlist that we're using for this
				// activity.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					// Now we know that we have a service with a playlist and it looks like it might
					// be the same playlist. Check the type of player.
					if (audioService.getPlayerType() == 2) {
						// Get the name of this class for comparison with the class name in the
						// service's playlist.
						String className = Podcast19861_Episode.this.getClass().getName();

						// If the names match then it's probably the same playlist.
						if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
							// The activity adopts the service's playlist and shows the track the
							// service is on.
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19861_activity_title);
	}

	/**
	 * PLAY and STREAM end with break and reach the shared ending below. DOWNLOAD_AND_PLAY breaks
	 * only when an item exists; other cases return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			//region Play
			case CONTEXT_PLAY:
				play(playMode);
				break;
			//endregion

			//region Stream
			case CONTEXT_STREAM:
				play(PlayMode.STREAM);
				break;
			//endregion

			//region Pause
			case CONTEXT_PAUSE:
				if (isPlayingCurrent()) {
					pauseCurrent();
				}
				return true;
			//endregion

			//region Stop
			case CONTEXT_STOP:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
							getApplicationContext(),
							AudioService.class);

					startService(intent);
				}

				return true;
			//endregion

			//region Rewind
			case CONTEXT_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem itemToRewind = playlist.getCurrentItem();

						if (itemToRewind != null) {
							audioCacheService.setProgress(itemToRewind.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			//endregion

			//region Download and play
			case CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem itemToDownload = playlist.getItem(currentIndex);

					if (itemToDownload != null) {
						// A fresh request code keeps this PendingIntent from being merged with an
						// earlier one that has an equal intent, since Android reuses
						// PendingIntents with the same request code.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast19861.buildPlayPendingIntent(this, playlist, currentIndex, itemToDownload.title, requestCode);

						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUrl(), false, true, playIntent);
						} else {
							intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			//endregion

			//region Download
			case CONTEXT_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				} else {
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			//endregion

			//region Cancel download
			case CONTEXT_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			//endregion

			//region Delete
			case CONTEXT_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			//endregion

			default:
				return super.onContextItemSelected(item);
		}

		// Reached only by the cases that break out of the switch above.
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the backgrounds unchanged. The text colour is passed on to
		// applyColor, where -1 means resolve it from the theme.
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(swatchColor);

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) header.setBackgroundColor(swatchColor);
		}
		applyColor(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(Podcast19861_Episode.this);
		setToolbarTitle(R.string.Podcast19861_activity_title);

		//region Inflate the controls stub
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of receiving
			// a new one.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();

			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		//endregion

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
			themeColor = AppUtils.getActivityIndex(this,
					"com.mivorio.dev476632.app434497.Podcast19861");
		}

		//region Restore the state
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is missing.
			currentIndex = savedInstanceState.getInt("Track");

			// On a new instance the playlist is still null here, so showing the track is left to
			// onStart, which fetches the playlist and shows currentIndex.
			if (playlist != null && currentIndex != -1) {
				showTrack(currentIndex);
			}
		}
		//endregion

		if (playlist != null && currentIndex == -1) {
			//region Get the playlist from the intent
			final Intent intent = getIntent();

			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19861_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
			//endregion
		}

		AdLoader.loadBanner(Podcast19861_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this activity is in the foreground.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyColor(-1);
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
	public void onDestroy() {
		// The blink timer is stopped before teardown.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		// The index saved here is read back in onCreate.
		saveState.putInt("Track", currentIndex);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras. The playlist is replaced only when the manager has one, and an index of -1
			// keeps the current episode.
			setIntent(intent);
			Playlist list = Podcast19861_PlaylistManager.getCurrentPlaylist();

			if (list != null) {
				playlist = list;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache save is requested first, while the bound instance is still set; the instance
		// is cleared further down.
		AudioCacheService.requestSaveCache(Podcast19861_Episode.this, audioCacheService);

		// Unbinding also happens when only serviceStarting is set, because bindService was already
		// called and its binding must be released.
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
			audioService = null;
		}

		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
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

		// Clearing these cached views forces a fresh lookup after restart and ends the seekUpdater
		// loop.
		statusTextView = null;
		seekBar = null;
	}

	/**
	 * Starts in a fixed order: playlist and track first, then play mode, service bindings,
	 * receivers and finally seek bar sync.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// If we don't have a playlist yet, try to get it from the Playlist Manager.
		if (playlist == null) {
			playlist = Podcast19861_PlaylistManager.getCurrentPlaylist();
		}

		// Show the remembered track, or else the one passed in the intent.
		if (playlist != null) {
			if (currentIndex != -1) {
				showTrack(currentIndex);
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

		playMode = PodcastPreferences.getDefaultPlayMode(Podcast19861_Episode.this);

		// The audio service is only bound here. BIND_AUTO_CREATE creates it for as long as the
		// binding lasts, and startService is called later from play.
		if (!serviceBound && !serviceStarting) {
			//region Start and bind the service
			serviceStarting = true;

			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null,
					getApplicationContext(),
					AudioService.class);

			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			//endregion
		}

		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is both started and bound. BIND_IMPORTANT raises its priority for
			// as long as this binding lasts.
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// Already bound, so tell the audio cache which files we're after. On the first
			// binding that's done by the service connection's onServiceConnected handler.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast19861_cache.dat");
		}

		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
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

		// audioService is null after onStop, so this returns without work until the connection
		// callback calls updateSeekBar again.
		updateSeekBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references are kept for refreshMenuItems, updateGotoTrackItem and
		// onPrepareOptionsMenu, and are replaced each time the menu is created.
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem share_item = menu.findItem(R.id.share);

			if (share_item != null) {
				// When sharing is enabled, the share item is always shown in the action bar with a
				// share icon; otherwise it is removed from the menu.
				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share_item != null) {
					share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share_item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					int track = playlist.getCurrentIndex();

					// The playlist's current index follows the service after adoption. A value of
					// -1 means nothing is current, which is reported with a toast.
					if (track != -1) {
						showTrack(track);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			//region Share
			case R.id.share:
				// The share text starts from the activity title and is replaced by the episode
				// text when a playlist exists; it is "" if no item is at the index.
				String title = getTitle().toString();
				intent = new Intent(Intent.ACTION_SEND);

				if (playlist != null) {
					String shareTitle = "";
					AudioItem item_to_share = playlist.getItem(currentIndex);

					if (item_to_share != null) {
						String title2 = item_to_share.title;
						String author = item_to_share.author;
						String narrator = item_to_share.album;
						String pubDate = item_to_share.date;

						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasNarrator = narrator != null && narrator.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;

						// The parts in brackets are author, album and date, in that order. The
						// date is added only when it parses. For example, title T with author A,
						// no album and an unparseable date gives "T (A)".
						if (hasAuthor || hasNarrator || hasPubDate) {
							String authorNarrator = title2 + " (";

							if (hasAuthor) {
								authorNarrator += author;
								if (hasNarrator) authorNarrator += ", " + narrator;
								if (hasPubDate) {
									Date utcDate = DateParser.parse(pubDate);

									if (utcDate != null) {
										authorNarrator += ", " + DateUtils.formatDateTime(Podcast19861_Episode.this, utcDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasNarrator) {
								authorNarrator += narrator;
								if (hasPubDate) {
									Date utcDate = DateParser.parse(pubDate);

									if (utcDate != null) {
										authorNarrator += ", " + DateUtils.formatDateTime(Podcast19861_Episode.this, utcDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date utcDate = DateParser.parse(pubDate);

								if (utcDate != null) {
									authorNarrator += DateUtils.formatDateTime(Podcast19861_Episode.this, utcDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title2 = authorNarrator + ")";
						}

						shareTitle = title2 + " " + item_to_share.uri;
					}

					title = shareTitle;
				}

				intent.setType("text/plain");

				String shareText = getString(R.string.listening_to, title);

				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			//endregion

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			//region Download
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
				} else {
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			//endregion

			//region Cancel download
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				break;
			//endregion

			//region Rewind
			case R.id.rewind:
				// The service seeks to 0 and the resume point of the playlist's current item is
				// cleared. The bar resets only when the shown episode is the one the service is
				// on.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem itemToRewind = playlist.getCurrentItem();

						if (itemToRewind != null) {
							audioCacheService.setProgress(itemToRewind.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			//endregion

			//region Delete
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				break;
			//endregion

			//region Stop
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent intent_stop = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(),
							AudioService.class);
					startService(intent_stop);
				}

				break;
			//endregion

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-track item is visible only when the service holds this playlist and its
		// current index is set and differs from the shown one.
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();

				gotoTrackMenuItem.setVisible(isSamePlaylist && trackIndex != -1 && trackIndex != currentIndex);
			} else {
				gotoTrackMenuItem.setVisible(false);
			}
		}

		// Mirrors refreshMenuItems, except that Cancel also covers QUEUED and all three items are
		// gated by downloadEnabled.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUrl();

			AudioItem item = playlist.getItem(currentIndex);
			boolean hasUrl = item != null && item.isDownloadable() && !audioCacheService.isCacheAvailable(fromUri);

			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(hasUrl && canDownload(fromUri));
			}

			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(hasUrl && isQueuedOrDownloading(fromUri));
			}

			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(audioCacheService.isCacheAvailable(getCurrentUrl()));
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

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// finish() runs first, then the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(Podcast19861_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable() {
		// The checker is static and shared by every instance of this activity.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Adds items only when the cache service is bound and a playlist exists. A downloadable
	 * episode without a cached copy gets download, cancel, stream, pause and stop as its state
	 * allows. Any other episode gets play, pause and stop. Rewind is added for a non-zero position
	 * and Delete for a cached copy.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		String currentUrl = getCurrentUrl();

		// Do not add context menu items unless there's an audio cache service running.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);

			if (item != null && item.isDownloadable() && !audioCacheService.isCacheAvailable(currentUrl)) {
				if (downloadEnabled && canDownload(currentUrl)) {
					addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(currentUrl)) {
					addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				boolean isStreamable = false;

				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getState(currentUrl);
					// Stream is offered only when the episode is not already streaming,
					// downloading, downloaded, playing or paused.
					isStreamable = status != CacheItem.CacheState.STREAMING &&
							status != CacheItem.CacheState.DOWNLOADING &&
							status != CacheItem.CacheState.DOWNLOADED &&
							status != CacheItem.CacheState.PLAYING &&
							status != CacheItem.CacheState.PAUSED;
				}

				if (isStreamable) {
					addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				// Not a cacheable item, or it is already in the cache.
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
				}

				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Same, but there isn't an audio service running.
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
				}
			}

			// This reads the field directly. It is null after onStop until something looks the
			// seek bar up again, and then no Rewind is offered.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCacheAvailable(currentUrl)) {
				addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
}
