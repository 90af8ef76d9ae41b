/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, time
 * and status labels, and menus to download, cancel, delete, stream, rewind, stop or share it. In
 * onStart the activity binds to an audio playback service and to a cache/download service, and it
 * unbinds in onStop. Their references arrive asynchronously, so most helpers null-check
 * audioService and cacheService. Three local broadcast receivers, registered in onStart and
 * removed in onStop, send playback, position, track, download and cache events back to the UI,
 * filtered to the episode at trackIndex. showTrack fills the text views and then recomputes the
 * status, seek bar, menu visibility and play/pause state, while playback commands go to the audio
 * service as action intents carrying the track index, player type 2 and a seek position.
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
 * Extends the app's base activity and overrides its toolbar, layout, analytics and
 * parent-navigation hooks near the end of the class.
 */
public class Podcast16209_Episode extends MivorioActivity {
    /**
     * View references are looked up lazily with findViewById and cached. onStop clears statusView
     * and seekBar, so those two are looked up again after a restart.
     */
    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    /**
     * Set in onCreateOptionsMenu and null until the options menu exists, which is why every
     * visibility update checks them first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private View controlsView;

    /**
     * Reused instances that updatePlayPauseButtons swaps onto controlsView, so a tap on the whole
     * button area plays or pauses to match the visible button.
     */
    private Podcast16209_Episode.PlayClickListener playClickListener = new Podcast16209_Episode.PlayClickListener();
    private Podcast16209_Episode.PauseClickListener pauseClickListener = new Podcast16209_Episode.PauseClickListener();

	/**
	 * -1 means not yet resolved; onCreate fills it through AppUtils.getActivityIndex.
	 */
	int categoryId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. It is saved under the
	 * "Track" key and compared with audioService.trackIndex to decide whether this episode is the
	 * one loaded in the player.
	 */
	private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean showShareAction = true;


    /**
     * Decides between streaming and downloading when a play click hits an uncached downloadable
     * episode. onStart replaces it with the preference value each time.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Comes from Podcast16209_PlaylistManager, or from the audio service when this screen had none
     * at bind time.
     */
    private Playlist playlist;

	/**
	 * audioBound turns true in onServiceConnected. audioBindRequested is set as soon as
	 * bindService is called, so a second onStart before the connection arrives does not bind
	 * again. onStop resets both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Same bound/requested pair for the cache service, also reset in onStop.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private AudioCacheService cacheService;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Last non-default swatch colour, applied as the background of the controls and the episode
     * header.
     */
    private int swatchColor;

    /**
     * Static, so it is shared by every instance. It gates the download items in
     * onPrepareOptionsMenu and the download entries in the context menu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Posts the delayed status restore that follows a cache deletion notice.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play/pause icons and the header texts. It keeps this starting value until
     * applyToolbarColor assigns a colour.
     */
    private int toolbarColor = -536870913;

    @Override
    protected void onToolbarSwatchReady(int requestedColor, int colorToUse) {
        if (requestedColor != -1) {
            swatchColor = requestedColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(swatchColor);
            }
            LinearLayout across = (LinearLayout) findViewById(R.id.episode_header);
            if (across != null) {
                across.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(colorToUse);
    }

    /**
     * A colour of -1 means take the text colour of the theme's toolbar_theme attribute. If that
     * attribute resolves to 0, toolbarColor keeps its previous value. The result tints both
     * buttons and every header text view that exists in the layout.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
            }
        } else {
            toolbarColor = color;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon's alpha shape and replaces its colours with the tint.
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(toolbarColor);
		}
        // The same local variable is reused for the status label, which takes the same colour as
        // the time labels.
        current = (TextView)findViewById(R.id.status_text);
        if (current != null) {
            current.setTextColor(toolbarColor);
        }
		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(toolbarColor);
		}
		TextView text = (TextView)findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
		text = (TextView)findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
    }

    /**
     * updateProgressUi also reassigns seekBar directly, so the cached field can change under this
     * getter.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * startService runs first so the service outlives the binding. If the service is already
     * bound, onServiceConnected will not fire again, so the progress UI is refreshed here instead.
     */
    private void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgressUi();
        }
    }

    /**
     * Adds an item only when its id is not already in the menu, so repeated calls never duplicate
     * an entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        MenuItem existingItem = menu.findItem(itemId);
        if (existingItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }

    /**
     * STOPPED and READY clear the label; every other state shows its own label text.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED ||
                    state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as download byte counts, the buffering notice or error messages in the
     * same label that setStatusText uses.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Returns at once when there is no playlist or trackIndex is out of range. Local files and
     * assets play directly. Downloadable non-live items need the cache service: a cached copy
     * plays, STREAM mode streams, and any other mode starts a download. An item that is a live
     * stream, or that is neither local nor downloadable, matches no branch and sends nothing.
     */
    private void playCurrentTrack(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist and player type 2 before the PLAY intent is sent, so it
        // resolves TRACK_INDEX against the list shown here.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                // The seek bar holds the restored cached progress, so playback resumes there. The
                // same value is stored as the cached progress for the item.
                int seekPos = getSeekPosition();
                intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPos);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPos);
                }
                setStatusText(CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            } else if (!item.isLiveStream() && item.isDownloadable()) {
                if (cacheService != null) {
                    String uri = item.uri;
                    if (cacheService.isCacheAvailable(item.uri)) {
                        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPos);
                        cacheService.setProgress(uri, seekPos);
                        // The label starts as PLAYING for a cached copy, but shows STREAMING if
                        // the service is already streaming this same file.
                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            }
                        }
                        setStatusText(state);
                        startAudioService(intent);
                    } else if (mode == PlayMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPos);
                        cacheService.setProgress(uri, seekPos);
                        // The label starts as STREAMING, but shows PLAYING if the service is
                        // already playing this same file from the cache.
                        CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        }
                        setStatusText(state);
                        startAudioService(intent);
                    } else {
                        if (canDownload(uri)) {
                            if (uri != null && uri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(item.uri, getSeekPosition());
                                    // startDownload returns false when the download could not be
                                    // started, and the user then sees a toast.
                                    if (!cacheService.startDownload(uri, true)) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The surrounding container takes the matching click
     * listener, so tapping anywhere on it toggles.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null) {
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * False when no cache service is bound. Otherwise true for any state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so for example NONE, CANCELLED, ERROR, STREAMING and
     * PAUSED all allow a download.
     */
    private boolean canDownload(String itemPath) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(itemPath);
        return (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);

    }

    /**
     * An index with no item leaves trackIndex and the views unchanged. Otherwise it fills title,
     * position, date and description, then refreshes the cache status, seek bar, menus and play
     * state. The live service state from syncPlaybackState is applied last.
     */
    private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
        trackIndex = index;
		String title = item.title;
		String description = item.description;
		String dateString = "";
		// A date that DateParser cannot parse is shown as the raw string. A parsed date is shown
		// relative to now, with minute resolution and abbreviated months.
		if (item.date != null && item.date.length() > 0) {
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			if (d != null) {
				dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				dateString = item.date;
			}
		}

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is 1-based: trackIndex 2 in a 10-item playlist passes 3 and 10 to the
            // x_of_y string.
            String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
				trackText.setText(s);
				trackText.setVisibility(View.VISIBLE);
			}
        } else {
            if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
        }
		TextView dateText = (TextView)findViewById(R.id.date_text);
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
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description shows the no_description string instead.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}

		// The artist heading, divider and text are shown or hidden together, depending on whether
		// detailString is non-empty.
		TextView heading = (TextView)findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		TextView detailText =  (TextView)findViewById(R.id.artist_text);
		String detailString = "";
		if (detailString.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (detailText != null) {
				detailText.setText(detailString);
				detailText.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (detailText != null) {
				detailText.setVisibility(View.GONE);
			}
		}

        // The download progress bar stays only while this item's state is DOWNLOADING.
        refreshCacheStatus(item.uri);
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

		// Item duration is in seconds and the seek bar works in milliseconds: 95 s gives a max of
		// 95000. A duration of 0 or less leaves the total label and max untouched.
		int duration = item.duration;
		if (duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(duration));
            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
		}
		// Cached progress is restored first. syncPlaybackState then overrides the labels if the
		// service is on this episode.
		restoreCachedProgress(item.uri);
        updateGotoMenuItem();
        updateDownloadMenuItems();

        syncPlaybackState();

        String category = getActivityTitleForAnalytics();
        String action = "Podcast (" + AppUtils.getAppName(this, categoryId) + ")";
    }

    /**
     * Compares the playlist's own current index, not the service's track index.
     */
    private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

    /**
     * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile treats "" as no
     * match, so broadcasts are ignored while nothing is shown.
     */
    private String getCurrentFile() {
        String path = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                path = item.uri;
            }
        }
        return path;
    }

    /**
     * Wider than isDownloading: a QUEUED item also counts.
     */
    private boolean isQueuedOrDownloading(String path) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(path);
        return state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Null or empty paths never match, even when getCurrentFile also returns "".
     */
    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentFile());
    }

    /**
     * NONE stands in for every path while no cache service is bound.
     */
    private CacheItem.CacheState getCacheStatus(String path) {
        return cacheService != null ? cacheService.getState(path) : CacheItem.CacheState.NONE;
    }

    /**
     * NONE falls back to the caller's default. For example, an uncached episode that is playing
     * shows PLAYING, while a DOWNLOADED one keeps DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String path, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = cacheService != null ? cacheService.getState(path) : CacheItem.CacheState.NONE;
        return (state == CacheItem.CacheState.NONE) ? defaultState : state;
    }

    /**
     * Leaves the label untouched while no cache service is bound.
     */
    private void refreshCacheStatus(String path) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(path);
            setStatusText(state);
        }
    }

    /**
     * Only DOWNLOADING counts; QUEUED returns false.
     */
    private boolean isDownloading(String path) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(path);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        SeekBar bar = getSeekBar();
        return bar != null ? bar.getProgress() : 0;
    }

    /**
     * Does nothing unless the service holds this playlist with this episode loaded. The cache
     * entry is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean isPlaylistActive = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
        if (!isPlaylistActive) {
            return;
        }
        if (cacheService != null) {
            cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }
        startService(new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }

    /**
     * Progress of 0 or less leaves the bar and label as they are.
     */
    private void restoreCachedProgress(String path) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(path);
            if (progress > 0) {
                SeekBar bar = getSeekBar();
                if (bar != null) {
                    bar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist with this episode loaded, whether it is
     * playing, paused or stopped. Callers add isPlaying or isPaused where they need those states.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /**
     * The goto item shows when the service runs this playlist on another track than the one shown.
     * The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack());
            if (isVisible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Checks that the service holds this playlist, whatever track it has loaded.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Looked up lazily like the other labels; a layout without the view just ignores the text.
     */
    private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

    /**
     * Collects all visibility changes and invalidates the menu once. A cached file makes
     * isDownloadable false, so download and cancel are hidden and delete is shown. An uncached
     * item being downloaded shows cancel and hides download.
     */
    private void updateDownloadMenuItems() {
        boolean invalidateMenu = false;

        if (cacheService != null && playlist != null) {
            String itemPath = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.isCacheAvailable(itemPath));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(itemPath);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloading(itemPath);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = cacheService.isCacheAvailable(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks up the progress bar lazily and hides it if it exists.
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
     * currentTimeView is also the view that the blinker toggles, so it has to be looked up here
     * before blinking can have any effect.
     */
    private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	// Toggles the current time label on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
			// Each tick flips statusBlinkOn, so the label alternates between visible and
			// invisible. Nothing happens until currentTimeView has been looked up.
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
					statusBlinkOn = !statusBlinkOn;
				}
			}
		});
	/**
	 * Phase of the blink; true means the next tick makes the label visible.
	 */
	private boolean statusBlinkOn;

    /**
     * Pulls the state from the bound service rather than from a broadcast. If this episode is not
     * loaded in the service, the play button shows and blinking stops. Otherwise the buttons
     * follow isPlaying and the status follows the service's PlaybackState.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isCurrentPlaying()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			CacheItem.CacheState state;
            // Playing starts position polling and shows the cache state, defaulting to PLAYING.
            // Paused blinks the time. Stopped zeroes the bar. Preparing shows "buffering" only for
            // a downloadable episode without a cached copy.
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateProgressUi();
                stopBlink();
				state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
				setStatusText(state);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
				state = CacheItem.CacheState.PAUSED;
				setStatusText(state);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
				stopBlink();
				state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
				setStatusText(state);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (cacheService == null || !cacheService.isCacheAvailable(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by AudioServiceReceiver after it confirms the broadcast is about this episode. Only
     * Playing shows the pause button, so Preparing still shows play.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

        CacheItem.CacheState state;
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateProgressUi();
            stopBlink();
            state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
            setStatusText(state);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            state = CacheItem.CacheState.PAUSED;
            setStatusText(state);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
            setStatusText(state);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable()) {
                    if (cacheService == null || !cacheService.isCacheAvailable(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Zeroes both the bar and the current-time label, so they stay in step.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Polls the service once per second while it plays, and stops rescheduling once it pauses. The
     * bar moves only while the service is on this episode; a position of 0 or less shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()) ) {
				int currentPosition = -1;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex) {
					currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Looks up the seek bar fresh on each call. If the service is prepared on this episode, max,
	 * position and total come from it and polling starts while playing. Otherwise the bar shows
	 * the stored cache progress, or 0.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isActiveTrack = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isActiveTrack) {
				seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int cachedProgress = cacheService.getProgress(item.uri);
					if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						setCurrentTime(TimeFormatter.formatTime(cachedProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
                } else {
                    seekBar.setProgress(0);
                }
			}
        	// The listener is reinstalled on each call. A user drag seeks the service only when
        	// this is the active track. In every case the position is stored through setProgress,
        	// so the next play of this episode starts from there via getSeekPosition.
        	seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						public void	onStartTrackingTouch(SeekBar bar) {
						}

						public void	onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
							if (!fromUser || audioService == null) {
								return;
							}
							if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.trackIndex == trackIndex) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
						}

						public void	onStopTrackingTouch(SeekBar bar) {
						}
					});

            // Pause shows only when the service is playing this very episode.
            updatePlayPauseButtons(audioService.isPlaying() && isActiveTrack);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Plays with the preference-driven playbackMode, so an uncached episode either streams or
     * downloads.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void	onClick(View v) {
            playCurrentTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    };

    /**
     * pausePlayback ignores the tap unless this episode is loaded in the service.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void	onClick(View v) {
			pausePlayback();
        }
    }

	/**
	 * Takes the service from the binder and reconciles playlists. A matching service playlist
	 * replaces the local one, so both share its current index. A different playlist that is idle,
	 * or an empty one, is replaced by ours. A busy one is left alone. With no local playlist, the
	 * service's playlist is adopted if it belongs to this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				if (audioService == null) {
					return;
				}
				audioBound = true;
				// Runs before the reconciliation, so the seek bar reflects whatever the service
				// has loaded at connect time.
				updateProgressUi();
				if (playlist != null) {
					// If the service contains a playlist, use that playlist.
					// If the service is playing the same playlist, we can update
					// the UI to reflect the current track.
					Playlist playlist1 = audioService.getPlaylist();
					if (playlist1 != null && playlist1.size() != 0) {
						if (playlist.isSamePlaylist(playlist1)) {
							playlist = playlist1;
						} else {
							if (playlist1.state == AudioService.PlaybackState.Preparing ||
									playlist1.state == AudioService.PlaybackState.Playing || playlist1.state == AudioService.PlaybackState.Paused) {
								// The older playlist is being played. Ignore it.
							} else {
								audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
					// Recomputes the menu so the goto item matches the reconciled playlist.
					supportInvalidateOptionsMenu();
					// Check current status. If the current track is "paused", show that info.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				} else {
					// No playlist set in UI. If the service contains a playlist, we can
					// generate the UI from that playlist.
					Playlist enqueuedPlaylist = audioService.getPlaylist();
					if (enqueuedPlaylist != null && enqueuedPlaylist.size() > 0 &&
							audioService.getPlayerType() == 2) {
						// The service's playlist is adopted only for player type 2, when its
						// activity class name equals this class or its owner name is part of this
						// class name. The view then jumps to its current track.
						String playlistClassName = Podcast16209_Episode.this.getClass().getName();
						if (playlistClassName.equals(enqueuedPlaylist.activityClassName) ||
								playlistClassName.contains(enqueuedPlaylist.ownerName)) {
							playlist = enqueuedPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

			// audioBindRequested stays true, so onStart will not rebind until onStop has unbound
			// and reset it.
			public void onServiceDisconnected(ComponentName name) {
				audioBound = false;
				audioService = null;
			}
		};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Sets the active cache file and preloads this activity's own cache file, the same pair
        // onStart sends when already bound. Stored progress is restored only when the audio
        // service is not on this episode, because then its live position is shown instead.
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast16209_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
						boolean resumeMediaPlayer = false;
						if (audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex) {
							resumeMediaPlayer = true;
						}
						if (!resumeMediaPlayer) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // Download items depend on cacheService, so they are recomputed now that it is
                    // set.
                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag clears here; cacheStartRequested is reset in onStop.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Forces the label visible after stopping, so blinking never leaves it hidden. Nothing happens
     * before currentTimeView is known.
     */
    private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only starts the timer; the ticks themselves show or hide the label.
	 */
	private void	startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

    /**
     * Handles the audio service's local broadcasts: playback state, position, track change and
     * error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
			public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra has to be the exact name of a PlaybackState constant;
                    // otherwise Enum.valueOf throws.
                    String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                    AudioItem itemMp3 = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                    // A state change applies only when the player type is 2, the shown index is
                    // the playlist's current index, and the broadcast item is that current item.
                    // Any other state change means this episode is not the one playing, so its
                    // stored progress and the play button are shown.
                    if (playerType == 2 &&
                            playlist != null && itemMp3 != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            itemMp3.isSameAs(playlist.getCurrentItem())) {
                        onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));
                        if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                            updateGotoMenuItem();
                        }
                    } else {
                        resetSeekBar();
                        restoreCachedProgress(getCurrentFile());
                        updatePlayPauseButtons(false);
                        stopBlink();
                    }
                } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions for other files are ignored. A match moves the bar and stores the
                    // position as the cached progress.
                    String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");

                    if (isCurrentFile(fileName)) {
                        int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                        SeekBar bar = getSeekBar();
                        if (bar != null) {
                            bar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        }
                        if (cacheService != null) {
                            cacheService.setProgress(fileName, position);
                        }
                    }
                } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                    // Follows the service to a new track only when the service holds this playlist
                    // and the index differs from the one shown.
                    int index = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                    if (index != trackIndex && isPlaylistActive()) {
                        showTrack(index);
                    }
                } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                    // The error label is shown only while the audio service is bound.
                    if (audioService != null) {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                }
			}
	};

    /**
     * Handles download progress, cancel and error broadcasts, applied only when FROM_URI equals
     * the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    long downloadedBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the downloaded bytes are
                    // shown and the bar is left as it is. With a known total, the bar stays
                    // visible while progress is below max and hides once it is equal.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, downloadedBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressValue(downloadedBytes);
                        int progressMax = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(progressMax);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < progressMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message is shown through the error_message format; without
                        // one the generic ERROR label is shown.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    };

    /**
     * Handles cache-service broadcasts. Each one except LOADED is applied only when its file extra
     * equals the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (fileName != null) {
                    // Reacts only to the two cache files this activity activates and preloads.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast16209_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // The current service position is saved together with the DOWNLOADED state.
                    // progress stays -1 when no audio service is bound on this track, and then
                    // only the state is stored.
                    if (cacheService != null && playlist != null) {
                        int progress = -1;
                        if (isCurrentPlaying()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            cacheService.setProgressWithState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
						} else {
                            cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Shows the deleted notice, then after 4500 ms restores the label. The
                    // restored label prefers the live service state (PLAYING or PAUSED) and
                    // otherwise takes the cache state. The download menu is recomputed at that
                    // time.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getState(getCurrentFile()));
                                        }
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getState(getCurrentFile()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L); // 4.5 seconds
                    }
                    Toast.makeText(Podcast16209_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String statusText = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (statusText != null) {
                        // The STATUS extra has to be the exact name of a CacheState constant;
                        // otherwise Enum.valueOf throws.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * All three receivers register through this manager, so they only get broadcasts sent inside
     * this app process.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Podcast16209_Episode.this);

        setToolbarTitle(R.string.Podcast16209_activity_title);

        // Replaces the music_controls stub with the episode_controls layout. NO_ID lets the
        // inflated root keep the id from that layout. If inflation returns null, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control also gets a context menu, so a long press opens the play/download options
        // built in onCreateContextMenu.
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
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}
        if (categoryId == -1) {
            categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16209");
        }
        // showTrack runs here only if a playlist is already set. Otherwise onStart loads the
        // playlist and shows the restored trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16209_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Loads a banner into contentAdLayout; onDelayedAdLoad repeats this later.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme's toolbar text colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast16209_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index;
			// A restored or already shown index wins over the launching intent's TRACK_INDEX.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Read on every start, so a preference change takes effect when returning to this screen.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent cacheServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            // The cache service is both started and bound. BIND_IMPORTANT raises its priority
            // while bound.
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already bound across a restart, so the active cache file and preload are set again
            // directly.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16209_cache.dat");
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
		// While audioService is still null this only refreshes the seekBar reference;
		// onServiceConnected calls it again once the service arrives.
		updateProgressUi();
	}

    @Override
    public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast16209_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

    @Override
	public void	onStop() {
		super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
			audioBindRequested = false;
			audioService = null;
        }
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Only these two cached views are cleared; the others keep their references.
        statusView = null;
        seekBar = null;
	}

    @Override
    public void onResume() {
		super.onResume();
    }

	@Override
	public void	onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
	public boolean	onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			boolean visible = false;
			if (playlist == null || audioService == null) {
				visible = false;
			} else {
				boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				visible = isPlayingList && (index != -1 && index != trackIndex);
			}
			gotoCurrentItem.setVisible(visible);
		}

        if (downloadsEnabled && cacheService != null && playlist != null) {
            String itemPath = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.isCacheAvailable(itemPath));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(itemPath));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(itemPath));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentFile()));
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
     }

    @Override
	public boolean	onOptionsItemSelected(MenuItem item) {
        Intent intent;
		switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.rewind: {
                // Seeks the service to 0 whenever it holds this playlist, even if another of its
                // tracks is loaded. Stored progress is cleared for the playlist's current item.
                // The seek bar resets only when this episode is the loaded one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            cacheService.setProgress(item1.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                boolean isActiveList = isPlaylistActive();
                if (isActiveList) {
                    startService(new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            }
			case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    // Without a bound cache service, the download request goes out as a start
                    // intent with AUTOPLAY false.
                    Intent startIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(startIntent);
                }
                return true;
            }
            case R.id.share: {
                // With a playlist, the share text becomes the item's title, then artist, album and
                // date in parentheses where present, then its uri. For example: "Ep 5 (Host,
                // Series, <date>) <uri>". Without a playlist, the activity title is shared.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String itemTitle = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            String detailedTitle = itemTitle + " (";
                            if (hasArtist) {
                                detailedTitle = detailedTitle + artist;
                                if (hasAlbum) {
                                    detailedTitle = detailedTitle + ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        detailedTitle = detailedTitle + ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                detailedTitle = detailedTitle + album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        detailedTitle = detailedTitle + ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    detailedTitle = detailedTitle + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle = detailedTitle + ")";
                        }
                        shareText = itemTitle + " " + item1.uri;
                    }
                    title = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
		menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !cacheService.isCacheAvailable(getCurrentFile())) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState state = getCacheStatus(getCurrentFile());
                // Stream is hidden while the cache state is STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED.
                boolean isDownloadBusy = (cacheService != null &&
                        (state == CacheItem.CacheState.STREAMING ||
                                state == CacheItem.CacheState.DOWNLOADING ||
                                state == CacheItem.CacheState.DOWNLOADED ||
                                state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.PAUSED));
                if (!isDownloadBusy) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!(isCurrentPlaying() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isCurrentPlaying() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if ((isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCacheAvailable(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: {
				if (playlist != null) {
					AudioItem itemMp3 = playlist.getItem(trackIndex);
					if (itemMp3 != null) {
						// PendingIntents with equal intents and request codes are treated as the
						// same one by the platform, so a fresh code keeps this playback intent
						// distinct. The download then starts this episode's playback through it
						// when done.
						int childRequestCode = RequestCodes.next();
						PendingIntent playbackIntent = Podcast16209.createPlayPendingIntent(this,
								playlist, trackIndex, itemMp3.title, childRequestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, playbackIntent);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                            startIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playbackIntent);
                            startService(startIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;
            }
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
			case 14: {
                // Streams regardless of the playbackMode preference.
                playCurrentTrack(PlayMode.STREAM);
                break;
            }
            case 15: {
                playCurrentTrack(playbackMode);
                break;
            }
			case 16: {
				if (isCurrentPlaying()) {
					pausePlayback();
				}
                return true;
			}
			case 17: {
				boolean isActiveList = isPlaylistActive();
				if (isActiveList) {
					startService(new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
                return true;
			}
			case 18: {
				// Same rewind rule as the options menu: the service seeks to 0 for any of its
				// tracks in this playlist, and the bar resets only when this episode is loaded.
				boolean isActiveList = isPlaylistActive();
				if (isActiveList) {
					audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            cacheService.setProgress(item1.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						if (isCurrentPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
                return true;
			}
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(startIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
		}
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this activity uses one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
