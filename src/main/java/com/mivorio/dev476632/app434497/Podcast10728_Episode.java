/*
 * Shows one podcast episode from the loaded playlist, with header fields, a play/pause control, a
 * seek bar with current and total time, and a status line, and lets the user play, stream, pause,
 * stop, rewind, download, cancel, delete or share it. In onStart it takes the playlist, shows the
 * selected track, binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves the cache, unbinds the services and unregisters the receivers. Playback
 * and cache changes reach the screen through the two service connections, the receivers and a
 * once-a-second progress runnable. Each of these is matched against trackIndex and the displayed
 * item's uri. Menu actions call the bound cache service directly, or send it an intent when it is
 * not bound.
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

public class Podcast10728_Episode extends MivorioActivity {

    /**
     * Static, so all instances share one checker; isParentReachable asks it with the "material"
     * key whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static switch that gates the download, cancel and delete entries in both menus; nothing in
     * this class changes it, so it stays true.
     */
    private static boolean downloadsEnabled = true;

	// Analytics
    int analyticsId = -1;
	
    // Track variables
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share entry to the toolbar with an icon; when false
     * it removes the entry from the menu.
     */
    private boolean showShareItem = true;

    // State variables
    private boolean audioBound;
    /**
     * Set when bindService is requested and cleared in onStop; together with audioBound it keeps
     * onStart from binding twice and lets onStop unbind a request that has not connected yet.
     */
    private boolean audioBinding;
    /**
     * cacheBound is set by cacheConnection once the service arrives; cacheBinding marks a bind
     * requested in onStart, and the pair blocks a second bind on the next onStart.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Toggled by the blink runnable on each tick, so successive ticks alternate the current time
     * text between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Holds the last usable swatch colour from onToolbarSwatchReady; it is used as the background
     * of the controls and of the episode header.
     */
    private int toolbarColor;

    // Activity variables
    private MenuItem goToTrackItem;
    /**
     * These items are captured in onCreateOptionsMenu and stay null until the menu exists, which
     * is why every method that changes their visibility checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Click listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * A single instance of each listener is reused; updatePlayPauseButtons swaps which one the
     * buttons container calls, so a tap on the container plays or pauses to match the current
     * state.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    // Service variables
    private AudioService audioService;
    /**
     * Set by the service connections and cleared in onStop or on disconnect; callers check it for
     * null and then fall back to a service intent, to the NONE state or to doing nothing.
     */
    private AudioCacheService cacheService;

	/**
	 * Created and registered with the local broadcast manager in onStart, then unregistered and
	 * set back to null in onStop, so the next onStart registers fresh instances.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	
    /**
     * Taken from Podcast10728_PlaylistManager, or replaced by the service's own playlist object
     * when audioConnection finds the two are the same playlist or that the service's one belongs
     * to this activity.
     */
    private Playlist playlist;

	// UI Variables
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    /**
     * ARGB value with 0xdf alpha, a translucent white; applyIconColor replaces it with a theme or
     * toolbar text colour.
     */
    private int iconColor = 0xdfffffff;

	private LocalBroadcastManager localBroadcastManager;
    /**
     * Starts as STREAM and is overwritten in onStart from the preferences; the play button and
     * context item 15 play with this mode, while item 14 forces streaming.
     */
    private PlayMode playMode = PlayMode.STREAM;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Created with the activity on the main thread; the DELETED branch of the cache receiver posts
     * its delayed status refresh here.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the seek bar up lazily and caches it; onStop drops the cached view, so the lookup runs
     * again after the activity restarts.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache service's state for the uri unless that state is NONE or the service is
     * unbound, in which case the fallback is returned. For example, unbound with fallback PLAYING
     * gives PLAYING, while a DOWNLOADED entry gives DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri,
                                                     CacheItem.CacheState fallback) {
        CacheItem.CacheState status =
                this.cacheService != null
                        ? this.cacheService.getState(uri)
                        : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : fallback;
    }

    /**
     * A color of -1 means take the text colour of the theme named by the toolbar_theme attribute;
     * if that attribute resolves to 0 the current iconColor is kept. Any other value is stored and
     * then used to tint both icons and colour five text views.
     */
    private void applyIconColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                this.iconColor = textColor;
                color = textColor;
            }
        } else {
            this.iconColor = color;
        }

        // SRC_IN keeps each icon's shape and alpha and replaces its colour with iconColor; views
        // missing from the layout are skipped.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.iconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.iconColor);
        }

        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(this.iconColor);
        }

        TextView duration = (TextView)findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(this.iconColor);
        }

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(this.iconColor);
        }

        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(this.iconColor);
        }
    }

    /**
     * startService keeps the audio service running beyond the binding. If no binding exists yet,
     * setupSeekBar runs later from onServiceConnected; if already bound, it runs here at once so
     * the seek bar picks up the new playback.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!this.audioBound) {
            this.audioBinding = true;
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds the entry with group 0 and order 0 only if the id is not already in the menu, so
     * branches of onCreateContextMenu that offer the same action (for example play, id 15) cannot
     * add it twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows the label returned by
     * getLabel. The TextView is looked up once and cached until onStop clears it.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (this.statusText == null)
            this.statusText = (TextView)findViewById(R.id.status_text);
        if (this.statusText != null) {
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Maps one playback state to the UI: Playing refreshes the seek bar and shows the cache state
     * or PLAYING, Paused starts the time blink, Stopped resets the seek bar and shows the cache
     * state or STOPPED. Preparing shows buffering only for a downloadable item that is not cached;
     * any other state changes just the buttons.
     */
    private void applyPlaybackState(AudioService.PlaybackState state) {
        boolean isPlaying = state == AudioService.PlaybackState.Playing;
        updatePlayPauseButtons(isPlaying);

        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            updateStatusText(
                    resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            return;
        }

        if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            updateStatusText(CacheItem.CacheState.PAUSED);
            return;
        }

        if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            updateStatusText(
                    resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            return;
        }

        if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isDownloadable() &&
                        (this.cacheService == null || !this.cacheService.isCacheAvailable(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * False when the cache service is unbound; otherwise true unless the uri is QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING. For example PAUSED, CANCELLED or NONE all allow a new
     * download.
     */
    private boolean canStartDownload(String uri) {
        if (this.cacheService == null) return false;
        CacheItem.CacheState state = this.cacheService.getState(uri);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Does nothing when there is no playlist or the index gives no item, and then trackIndex keeps
     * its old value. Otherwise trackIndex is set first, because getCurrentUri and the helpers
     * called below all read it.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String text = item.description;

                String dateString = "";
                // A parsable date is shown as a span relative to now at minute granularity with
                // abbreviated units and months; a date that DateParser cannot read is shown as the
                // raw string, and an empty one hides the date field.
                if (item.date != null && item.date.length() > 0) {
                    Date itemDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (itemDate != null) {
                        CharSequence r = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = r.toString();
                    } else {
                        dateString = item.date;
                    }
                }


	            // Bind data to the header fields.
                TextView titleField = (TextView)findViewById(R.id.title_text);
                if (titleField != null) {
                    titleField.setText(title);
                }

                TextView trackField = (TextView)findViewById(R.id.track_text);
	            if (this.trackIndex != -1 && this.playlist != null) {
		            // The position is shown one-based: trackIndex 0 in a 12-item playlist passes 1
		            // and 12 to the x_of_y format.
		            String trackString = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackField != null) {
                        trackField.setText(trackString);
                        trackField.setVisibility(View.VISIBLE);
                    }
                } else if (trackField != null) {
                    trackField.setVisibility(View.GONE);
                }

                /*
                 * Bind the date field.
                 */
                TextView dateField = (TextView)findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateField != null) {
                        dateField.setText(dateString);
                        dateField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateField != null) {
                        dateField.setVisibility(View.GONE);
                    }
                }

                TextView descriptionField = (TextView)findViewById(R.id.description_text);
                if (descriptionField != null) {
                    // A missing description is replaced by the no_description string rather than
                    // leaving the field empty.
                    descriptionField.setText(
                            text != null
                                    ? text
                                    : getString(R.string.no_description));
                }

                // With artist set to an empty string here, the else branch runs and hides the
                // artist heading, its divider line and the artist text.
                String artist = "";
                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistField = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistField != null) {
                        artistField.setText(artist);
                        artistField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistField != null) {
                        artistField.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache state; the download bar is hidden unless this
                // item is downloading, so a bar shown for a previous track does not stay on
                // screen.
                refreshStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is taken as seconds while the seek bar counts milliseconds: a
                // duration of 90 gives a total time text for 90 seconds and a max of 90000. A
                // duration of 0 or less leaves both unchanged.
                if (item.duration > 0) {
                    String duration = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(duration);
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved cache position is applied first; syncPlaybackUi below can then
                // override it with the live state when the service holds this track.
                restoreSeekProgress(item.uri);

				updateGotoTrackItem();
                updateDownloadMenuItems();
                syncPlaybackUi();
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, this.analyticsId)).append(")");
            }
        }
    }

	/**
	 * True when the bound service holds the same playlist as this screen, whatever track it is on
	 * and whether or not it plays.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		if (this.cacheService == null) return false;
		CacheItem.CacheState status = this.cacheService.getState(uri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index with the displayed track; it does not consult the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return this.playlist != null &&
				this.playlist.getCurrentIndex() == this.trackIndex;
	}

    private boolean isQueuedOrDownloading(String uri) {
        if (this.cacheService == null) return false;
        CacheItem.CacheState state = this.cacheService.getState(uri);
        return state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING;
    }
	
	/**
	 * Despite the name, this checks only that the service holds this playlist at the displayed
	 * index; it is true while paused or stopped as well.
	 */
	private boolean isCurrentTrackPlaying() {
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
				this.audioService.trackIndex == this.trackIndex;
	}

	/**
	 * A null or empty uri gives false; otherwise the uri is compared with the displayed track's
	 * uri, not with what the service is playing.
	 */
	private boolean isNowPlaying(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

    /**
     * NONE stands in for every state while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        return this.cacheService != null
                ? this.cacheService.getState(uri)
                : CacheItem.CacheState.NONE;
    }

    // Pauses the playback when the displayed track is the one playing.
    private void pausePlayback() {
        if (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                this.audioService.trackIndex == this.trackIndex) {
            // The cache entry is marked PAUSED before the PAUSE intent goes out; the intent is
            // sent through startService, so it reaches the audio service whether or not it is
            // bound. Nothing happens when the service holds another track.
            if (this.cacheService != null) {
                this.cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Ids 11 to 19 are the entries added in onCreateContextMenu. Cases 14 and 15, and case 11 once
     * it starts a download, leave the switch and return true at the bottom; every other handled
     * case returns true directly and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent i;

	    switch (item.getItemId()) {
		    case 11:
			    if (this.playlist != null) {
				    AudioItem episode = this.playlist.getItem(this.trackIndex);
				    if (episode != null) {
					    // A fresh request code keeps this PendingIntent from matching an earlier
					    // one, so the autoplay target carries this playlist and track. The
					    // download runs through the bound service or, when unbound, a DOWNLOAD
					    // intent with AUTOPLAY true and the same PendingIntent.
					    int requestCode = RequestCodes.next();
					    PendingIntent pendingIntent = Podcast10728.createPlayPendingIntent(
							    this, this.playlist, this.trackIndex, episode.title, requestCode);
					    if (this.cacheService != null) {
						    this.cacheService.startDownload(
								    getCurrentUri(), false, true, pendingIntent);
					    } else {
						    i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
						    i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
						    i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
						    startService(i);
					    }
					    break;
                   }
			    }

    			return true;

	    // Plain download of the displayed uri with no autoplay, through the bound service or a
	    // DOWNLOAD intent with AUTOPLAY false.
	    case 12:
		    if (this.cacheService != null) {
			    this.cacheService.startDownload(getCurrentUri(), false);
		    } else {
			    i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
			    i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
			    startService(i);
		    }

		    return true;

	    // Cancel needs the bound cache service; with it unbound the selection is consumed and
	    // nothing else happens.
	    case 13:
		    if (this.cacheService != null) {
			    this.cacheService.cancelDownload(getCurrentUri());
		    }

		    return true;

	    case 14:
		    // Item 14 streams regardless of the preference, while item 15 plays with the mode read
		    // from the preferences in onStart.
		    playWithMode(PlayMode.STREAM);
		    break;

	    case 15:
		    playWithMode(this.playMode);
		    break;

    	case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}

    		return true;

	    case 17:
		    // STOP is sent only when the service holds this playlist, so it cannot halt playback
		    // started from another screen.
		    if (isPlayingThisPlaylist()) {
			    i = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			    startService(i);
		    }

		    return true;

	    case 18:
	    	if (isPlayingThisPlaylist()) {
	    		// Rewind seeks the service to 0 and clears the saved progress of the playlist's
	    		// current item, which may differ from the displayed track; the seek bar and time
	    		// text are reset only when the service holds the displayed track.
	    		this.audioService.seekTo(0);
			    if (this.cacheService != null && this.playlist != null) {
				    AudioItem currentPlaylistItem = this.playlist.getCurrentItem();
				    if (currentPlaylistItem != null) {
					    this.cacheService.setProgress(currentPlaylistItem.uri, 0);
				    }
			    }
			    if (getSeekBar() != null) {
				    if (isCurrentTrackPlaying()) {
					    this.seekBar.setProgress(0);
					    setCurrentTime("0:00");
				    }
			    }
		    }

		    return true;

	    // Deletes the displayed track's cached file through the bound service, or with a DELETE
	    // intent when unbound; the DELETED broadcast then updates the screen.
	    case 19:
		    if (this.cacheService != null) {
			    this.cacheService.deleteCachedFile(getCurrentUri());
		    } else {
			    i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
			    startService(i);
		    }

		    return true;

	    default:
		    return super.onContextItemSelected(item);
	    }

	    getActivityTitleForAnalytics();
	    return true;
    }

    @Override
    public void onBackPressed() {
        // finish runs before the superclass handler, so the activity closes even when the
        // superclass would do something else with the key.
        finish();
        super.onBackPressed();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers the receivers in onStart and unregisters them
        // in onStop.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast10728_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated controls keep the id given in their own layout; a null
            // result from inflate hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button gets its click listener and is registered for the context menu, so a long
        // press opens the actions built in onCreateContextMenu.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }

        // The analytics index is looked up once per instance; -1 marks it as not yet resolved.
        if (analyticsId == -1) {
        	analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast10728"); 
        }
        
        if (savedInstanceState != null) {
			// The saved track index is restored here; the playlist field is still null at this
			// point, so onStart, seeing trackIndex is set, shows the track once the playlist is
			// loaded.
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int intentTrackIndex
                        = i.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast10728_PlaylistManager.getLoadedPlaylist();

                showTrack(intentTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Configuring hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Volume keys were tied to the music stream above; icons and texts here take the toolbar
        // theme's text colour until onToolbarSwatchReady supplies one.
        applyIconColor(-1);
    }

    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null) {
            return;
        }
        
	    menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are offered only when both the cache service and the playlist exist. An item
        // that is missing, not downloadable or already cached gets play, pause and stop entries;
        // otherwise the download, cancel, stream, pause and stop entries are considered. Rewind
        // and delete are checked afterwards for both cases.
        if (this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item == null || !item.isDownloadable() || this.cacheService.isCacheAvailable(getCurrentUri())) {
                if (this.audioService == null) {
                    if (!isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
	                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
	                if (!isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
		                addMenuItem(menu, 15, R.string.audio_context_menu_play);
	                }

	                if (isCurrentTrackPlaying() && this.audioService.isPlaying()) {
		                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	                }

	                if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
		                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	                }
                }
            } else {
                // Download and download-and-play appear together and only while canStartDownload
                // allows a new download; cancel appears while the item is queued or downloading.
                if (downloadsEnabled && canStartDownload(getCurrentUri())) {
	                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	                addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
	                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState status =
                        getCacheStatus(getCurrentUri());
                // Stream is offered unless the item is already streaming, downloading, downloaded,
                // playing or paused; for example NONE, QUEUED or CANCELLED keep it.
                if (status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED) {
	                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

				if (isCurrentTrackPlaying() && this.audioService.isPlaying()) {
	                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
	                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
            }

			// Reads the field directly, so it relies on setupSeekBar or getSeekBar having looked
			// the view up since the last onStop; rewind is offered only when progress is above
			// zero.
			if (this.seekBar != null && this.seekBar.getProgress() > 0) {
	            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered only when the cache holds a file for the displayed track.
			if (this.cacheService.isCacheAvailable(getCurrentUri())) {
	            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
        }
    } 

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so onPrepareOptionsMenu, updateDownloadMenuItems and
		// updateGotoTrackItem can change their visibility later.
		this.goToTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (this.showShareItem) {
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

		// The superclass variant receives the inflater and true together with the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the content ad layout once the superclass reports a delayed
        // ad load.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onDestroy() {
		// Stops the blink timer so its runnable does not keep toggling a view after the activity
		// is gone.
		stopBlink();
		super.onDestroy();
	}

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras. The playlist is replaced only if the manager has one loaded, and a missing
            // TRACK_INDEX (-1) keeps the current track.
            setIntent(intent);
            
            Playlist loadedplaylist = Podcast10728_PlaylistManager.getLoadedPlaylist();
            if (loadedplaylist != null) {
                this.playlist = loadedplaylist;
            }
            
            int intentTrackIndex = intent.getIntExtra(
                    "TRACK_INDEX", -1);

            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent i = null;
    	
		switch (item.getItemId()) {
			// Jumps to the playlist's current index, or shows a long toast saying there is no
			// current track or no playlist; the toast case also returns true.
			case R.id.goto_current_track:
			    String errorMessage = "";
			    if (this.playlist != null) {
			            int currentIndex = this.playlist.getCurrentIndex();
			
				        if (currentIndex != -1) {
				        	showTrack(currentIndex);
				        	
				            return true;
				        } else {
				        	errorMessage = getString(R.string.no_current_track);
				        }
				    } else {
				    	errorMessage = getString(R.string.error_no_playlist);
				    }
				
				Toast t = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
				t.show();
			
	            return true;
	
		    // Same download path as context item 12: the bound cache service, or a DOWNLOAD intent
		    // with AUTOPLAY false.
		    case R.id.download:
			    if (this.cacheService != null) {
			    	this.cacheService.startDownload(getCurrentUri(), false);
			    } else {
			        i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
	                i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
			        startService(i);
	            }
			
			    return true;
			    
		    case R.id.cancel_download:
			    if (this.cacheService != null) {
			    	this.cacheService.cancelDownload(getCurrentUri());
			    }
			
			    return true;
                
            case R.id.delete:
                if (this.cacheService != null) {
                	this.cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
                    startService(i);
                }
                
                return true;
			    
		    // Same steps as context item 18: the service seeks to 0, the current item's saved
		    // progress is cleared, and the seek bar resets only when the displayed track is the
		    // one in the service.
		    case R.id.rewind:
		    	if (isPlayingThisPlaylist()) {
		    		this.audioService.seekTo(0);
				    if (this.cacheService != null && this.playlist != null) {
					    AudioItem currentPlaylistItem = this.playlist.getCurrentItem();
					    if (currentPlaylistItem != null) {
						    this.cacheService.setProgress(currentPlaylistItem.uri, 0);
					    }
				    }
				    if (getSeekBar() != null) {
					    if (isCurrentTrackPlaying()) {
						    this.seekBar.setProgress(0);
						    setCurrentTime("0:00");
					    }
				    }
		    	}
		    	
		    	return true;
			
	        case R.id.share:
	            // Without a playlist the window title is shared; with a playlist the text starts
	            // empty and, when the track exists, becomes the title, an optional parenthesised
	            // list of artist, album and formatted date, and the uri. For example title T,
	            // artist A, album B and no date give "T (A, B) uri", which is wrapped in the
	            // listening_to string.
	            String shareString = getTitle().toString();

	            if (this.playlist != null) {
		            shareString = "";
		            AudioItem playlistTrack = this.playlist.getItem(this.trackIndex);
		            if (playlistTrack != null) {
			            shareString = playlistTrack.title;
			            String trackArtist = playlistTrack.artist;
			            String trackAlbum = playlistTrack.album;
			            String trackPubDate = playlistTrack.date;

			            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			            boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			            boolean hasPubDate = trackPubDate != null && trackPubDate.length() > 0;

			            if (hasArtist || hasAlbum || hasPubDate) {

				            String subInfo = "";
				            if (hasArtist) {
					            subInfo = trackArtist;

					            if (hasAlbum) {
						            subInfo += ", " + trackAlbum;
					            }

					            if (hasPubDate) {
						            Date itemDate = DateParser.parse(trackPubDate);
						            if (itemDate != null) {
							            subInfo += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						            }
					            }
				            } else if (hasAlbum) {
					            subInfo = trackAlbum;

					            if (hasPubDate) {
						            Date itemDate = DateParser.parse(trackPubDate);
						            if (itemDate != null) {
							            subInfo += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						            }
					            }
				            } else if (hasPubDate) {
					            Date itemDate = DateParser.parse(trackPubDate);
					            if (itemDate != null) {
						            subInfo += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					            }
				            }
				            
				            shareString += " (" + subInfo + ")";
			            }

			            shareString += " " + playlistTrack.uri;
		            }
	            }
	            
	            // ACTION_SEND with a text/plain type hands the text to any app that accepts shared
	            // text.
	            i = new Intent(Intent.ACTION_SEND);
	            i.setType("text/plain");
	            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));

                startActivity(i);
	
	            return true;
	            
		    case R.id.preferences:
				    i = new Intent(this, PodcastPreferences.class);
				    startActivity(i);
				
				    return true;
			    
			case R.id.stop:
				if (isPlayingThisPlaylist()) {
					i = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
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
		// Go to current track is shown only when the service holds this playlist, the playlist has
		// a current index and that index differs from the displayed track.
		if (this.goToTrackItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean isSamePlaylist =
						this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				boolean canGoToTrack =
						isSamePlaylist && currentIndex != -1 && currentIndex != this.trackIndex;

				this.goToTrackItem.setVisible(canGoToTrack);
			} else {
				this.goToTrackItem.setVisible(false);
			}
		}

        // An item counts as downloadable when it exists, reports isDownloadable and is not cached.
        // Download then needs canStartDownload, cancel needs QUEUED or DOWNLOADING, and delete
        // needs a cached file; with downloads disabled, no cache service or no playlist, all three
        // are hidden.
        if (downloadsEnabled && this.cacheService != null && this.playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !this.cacheService.isCacheAvailable(uri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && canStartDownload(uri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.cacheService.isCacheAvailable(getCurrentUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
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
		
		// Stored under "Track" and read back by onCreate after the activity is recreated.
		outState.putInt("Track", this.trackIndex);
	}

    @Override
    public void onStart() {
		super.onStart();

        // The playlist is fetched only if none is held yet; an existing trackIndex wins over the
        // TRACK_INDEX extra of the launching intent.
        if (this.playlist == null) {
            this.playlist =
                    Podcast10728_PlaylistManager.getLoadedPlaylist();
        }

        // Show the loaded playlist
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    int intentTrackIndex =
                            i.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        // The preferred mode is read on each start, so a change made in PodcastPreferences applies
        // when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
		// Bind to AudioService
		if (!this.audioBound && !this.audioBinding) {
            // The audio service is only bound here with a START intent carrying player type 2, not
            // started; audioBinding is set first so the next onStart does not bind again.
            this.audioBinding = true;

			Intent i = new Intent(
                    "com.mivorio.dev476632.app434497.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            i.putExtra(
                    "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE",
                    2);
            
            bindService(i, this.audioConnection, BIND_AUTO_CREATE);
        }
		
		// Start and bind to AudioCacheService
		if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;

			Intent i = new Intent(
                    "com.mivorio.dev476632.app434497.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds.
            // BIND_IMPORTANT asks the system to rank the service with the bound activity.
            startService(i);
        	
            bindService(i, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound) {
            // When already bound, the same two cache files used in cacheConnection are selected
            // and preloaded again.
            if (this.cacheService != null) {
                this.cacheService.setActiveFile("audio_cache.dat");
                this.cacheService.preloadFile("Podcast10728_cache.dat");
            }
        }

        IntentFilter filter;
		// Receives state, now-playing text, position, track and error broadcasts from the audio
		// service; a receiver is created only when none is registered, so repeated starts do not
		// register twice.
		if (this.audioServiceReceiver == null) {
	        filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver
                    = new AudioServiceReceiver();
			// Registers the AudioServiceReceiver and its intent filters
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		
		// Receives byte progress, completion, cancellation and errors from the file downloader.
		if (this.fileDownloaderReceiver == null) {
	        // Filters for FileDownloaderReceiver
	        filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.fileDownloaderReceiver
                    = new FileDownloaderReceiver();
			// Registers the FileDownloaderReceiver and its intent filters
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
			}
		}

		// Receives download completion, status changes, already-cached, deletion, cancellation and
		// errors from the cache service.
		if (this.cacheServiceReceiver == null) {
	        // Filters for AudioCacheServiceReceiver
	        filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
	        filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheServiceReceiver
                    = new AudioCacheServiceReceiver();
			// Registers the AudioCacheServiceReceiver and its intent filters
			if (this.cacheServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
			}
		}

        // Returns early until the audio service connects; audioConnection calls it again then.
        setupSeekBar();
	}

    @Override
	public void onStop() {
        super.onStop();

        // Asks for the cache state to be saved while the service reference is still held, before
        // the unbinding below clears it.
        AudioCacheService.requestSaveCache(this, this.cacheService);
		
		// A pending bind is released too, so a connection requested in onStart but not yet
		// delivered does not outlive the stop.
		if (this.audioBound || this.audioBinding) {
			unbindService(this.audioConnection);
			this.audioBound = false;
            this.audioBinding = false;
			this.audioService = null;
		}
		
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
            this.cacheBinding = false;
			this.cacheService = null;
		}
		
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.cacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}

	    // Allow these to be garbage collected
	    this.statusText = null;
	    this.seekBar = null;
	}
    
    // Intent communication methods
	// ----------------------------
	// Method to play with the specified mode (Streaming or download).
	private void playWithMode(PlayMode mode) {
		// Nothing happens without a playlist or when trackIndex is not a valid index in it.
		if (this.playlist == null ||
				!this.playlist.isValidIndex(this.trackIndex)) {
			return;
		}

        // The bound service gets this playlist, player type 2 and cache use before any PLAY intent
        // is sent, so the track index in that intent refers to this playlist.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
        }
        
		AudioItem item = this.playlist.getItem(this.trackIndex);
		if (item != null) {
			// Item is a local file or an asset, play it.
			if (item.isLocalFile() || item.isAsset()) {
	            Intent i = new Intent(
                        "com.mivorio.dev476632.app434497.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
	            i.putExtra(
                        "com.mivorio.dev476632.app434497.extra.TRACK_INDEX",
                        this.trackIndex);
                i.putExtra(
                        "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE",
                        2);
                int seekTo = getSeekPosition();
                i.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                if (this.cacheService != null) {
                    this.cacheService.setProgress(item.uri, seekTo);
                }

                updateStatusText(CacheItem.CacheState.PLAYING);
                startAndBindAudioService(i);
	            return;
			}
			
			// An item that is neither local nor an asset gets no action when it is a live stream
			// or not downloadable.
			if (item.isLiveStream() || !item.isDownloadable()) {
				return;
			}
			
			if (this.cacheService != null) {
				// Item is cached, tell the AudioService to play it
				if (this.cacheService.isCacheAvailable(item.uri)) {
		            Intent i = new Intent(
                            "com.mivorio.dev476632.app434497.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
		            i.putExtra(
                            "com.mivorio.dev476632.app434497.extra.TRACK_INDEX",
                            this.trackIndex);
		            i.putExtra(
                            "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE",
                            2);
                    int seekTo = getSeekPosition();
                    i.putExtra(
                            "com.mivorio.dev476632.app434497.extra.SEEK_TO",
                            seekTo);
                    this.cacheService.setProgress(item.uri, seekTo);
                    updateStatusText(this.audioService != null &&
                            isNowPlaying(this.audioService.getCurrentItem().uri) &&
                            this.audioService.isStreaming()
                            ? CacheItem.CacheState.STREAMING
                            : CacheItem.CacheState.PLAYING);
		            startAndBindAudioService(i);
                    return;
	            } else if (mode == PlayMode.STREAM) {
		            Intent i = new Intent(
                            "com.mivorio.dev476632.app434497.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
		            i.putExtra(
                            "com.mivorio.dev476632.app434497.extra.TRACK_INDEX",
                            this.trackIndex);
		            i.putExtra(
                            "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE",
                            2);
                    int seekTo = getSeekPosition();
                    i.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                    this.cacheService.setProgress(item.uri, seekTo);
                    updateStatusText(
                            this.audioService != null &&
                                    isNowPlaying(this.audioService.getCurrentItem().uri) &&
                                    this.audioService.isPlayingFromCache()
                                    ? CacheItem.CacheState.PLAYING
                                    : CacheItem.CacheState.STREAMING);
		            startAndBindAudioService(i);
                    return;
	            }

				// Download the item and play it when done.
				if (canStartDownload(item.uri)) {
					String uri = item.uri;
					if (uri != null && uri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							this.cacheService.setProgress(item.uri, getSeekPosition());
							if (!this.cacheService.startDownload(uri, true)) {
								Toast.makeText(this,
										R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
							return;
						}
						Toast.makeText(this,
								R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
					}
					return;
				}
			} else {
				// Without a bound cache service a remote item cannot be checked or downloaded, so
				// only a long toast is shown.
				Toast t =
						Toast.makeText(
                                this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG);
				t.show();
                return;
			}
        }
    }
	
	/**
	 * Exactly one of play and pause is visible, and the container's click listener matches: while
	 * playing, a tap on the container pauses; otherwise it plays.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if  (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if  (this.buttonsView == null)
            this.buttonsView = findViewById(R.id.buttons);
        
        View.OnClickListener newListener = isPlaying
                ? this.pauseClickListener
                : this.playClickListener;
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(newListener);
        }
        
        if (this.playButton != null)
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (this.pauseButton != null)
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
	
    /**
     * Shows raw text, bypassing the label mapping of updateStatusText; buffering, byte progress
     * and error messages go through here.
     */
    private void setStatusMessage(String message) {
        if (this.statusText == null)
            this.statusText = (TextView)findViewById(R.id.status_text);
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays with the preferred mode from onStart.
            playWithMode(playMode);
	        getActivityTitleForAnalytics();
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
	
	/**
	 * Returns the displayed track's uri, or an empty string when there is no playlist or item; the
	 * receivers reject empty uris before comparing against it.
	 */
	private String getCurrentUri() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
	}
	
	/**
	 * Leaves the status text unchanged while the cache service is unbound.
	 */
	private void refreshStatus(String uri) {
        if (this.cacheService != null) {
            CacheItem.CacheState status =
                    this.cacheService.getState(uri);
            updateStatusText(status);
        }
	}
	
	/**
	 * The ProgressBar is looked up once and cached; a layout without it makes this a no-op.
	 */
	private void hideDownloadProgress() {
        if  (this.downloadProgress == null)
            this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Only a saved position above zero is applied, to both the seek bar and the current time text;
	 * zero leaves them as they are, so after resetSeekBar they stay at 0:00.
	 */
	private void restoreSeekProgress(String uri) {
        if (this.cacheService != null) {
            int position =
                    this.cacheService.getProgress(uri);
            if (position > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * Each item is changed only when its visibility actually differs, and the menu is invalidated
     * only then, which makes onPrepareOptionsMenu recompute it. Cancel here requires DOWNLOADING,
     * while onPrepareOptionsMenu also shows it for QUEUED.
     */
    private void updateDownloadMenuItems() {
        boolean menuUpdated = false;
        boolean hasCache = this.cacheService != null;
        boolean hasPlaylist = this.playlist != null;
        if (hasCache && hasPlaylist) {
            String uri = getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = item != null &&
                    item.isDownloadable() &&
                    !this.cacheService.isCacheAvailable(uri);

            if (this.downloadItem != null) {
                boolean canShow = downloadable && canStartDownload(uri);
                if (this.downloadItem.isVisible() != canShow) {
                    this.downloadItem.setVisible(canShow);
                    menuUpdated = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean canShow = downloadable && isDownloading(uri);
                if (this.cancelDownloadItem.isVisible() != canShow) {
                    this.cancelDownloadItem.setVisible(canShow);
                    menuUpdated = true;
                }
            }

            if (this.deleteItem != null) {
                boolean canShow =
                        this.cacheService.isCacheAvailable(getCurrentUri());
                if (this.deleteItem.isVisible() != canShow) {
                    this.deleteItem.setVisible(canShow);
                    menuUpdated = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuUpdated = true;
            }
        }

        if (menuUpdated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shown when the service holds this playlist, a track is displayed and it is not the
     * playlist's current track; the menu is invalidated only when the visibility flips.
     */
    private void updateGotoTrackItem() {
        if (this.goToTrackItem != null) {
            boolean wasVisible = this.goToTrackItem.isVisible();
            boolean shouldShow =
                    this.audioService != null &&
                            this.trackIndex != -1 &&
                            isPlayingThisPlaylist() &&
                            !isCurrentTrack();
            if (wasVisible != shouldShow) {
                this.goToTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }
	
	// Time methods
	// ------------
	// Set the total time TextView.
	private void setTotalTime(String time) {
        // The TextView is looked up once and cached; a layout without it makes the call a no-op.
        if (this.totalTimeText == null)
            this.totalTimeText = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }
	
	// Set the current time TextView.
	private void setCurrentTime(String time) {
        if (this.currentTimeText == null)
            this.currentTimeText = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * Does nothing while the audio service is unbound. When the service holds another track, the
     * play button is shown and blinking stops; otherwise the buttons follow isPlaying and the
     * state is applied as in applyPlaybackState, but read from the service instead of a broadcast.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            updatePlayPauseButtons(this.audioService.isPlaying());

            AudioService.PlaybackState state =
                    this.audioService.getPlaybackState();
            boolean isPlaying = state == AudioService.PlaybackState.Playing;
            if (isPlaying) {
                setupSeekBar();
                stopBlink();
                updateStatusText(
                        resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                return;
            }

            if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                updateStatusText(CacheItem.CacheState.PAUSED);
                return;
            }

            if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                updateStatusText(
                        resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                return;
            }

            if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isDownloadable() &&
                            (this.cacheService == null || !this.cacheService.isCacheAvailable(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }
	
	/**
	 * Clears both the seek bar and the current time text; the saved cache progress is left as it
	 * is.
	 */
	private void resetSeekBar() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
	
	/**
	 * Returns the seek bar progress, in the same units the bar uses, or 0 when the layout has no
	 * seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return this.seekBar.getProgress();
		}
		return 0;
	}
	
	private void setupSeekBar() {
        // The seek bar is looked up again on each call, which also restores the field after onStop
        // cleared it; without the bar or the audio service nothing else happens.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null || this.audioService == null) {
            return;
        }

        // True when the selected track is the one loaded in the service
		boolean isCurrentTrack =
                this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.audioService.trackIndex == this.trackIndex;

        // With a prepared service on this track, the bar's max and progress come from the
        // service's duration and position; a position or duration of 0 or less shows 0:00. A
        // playing service also starts the progress updater one second later.
        if (this.audioService.isPrepared() && isCurrentTrack) {
			// Show accurate data for the current track.
			this.seekBar.setMax(this.audioService.getDuration());

			// Get the audio service current position
			int currentPosition =
                    this.audioService.getPosition();
			int totalDuration =
                    this.audioService.getDuration();

			String currentTime = "";
            if (currentPosition > 0) {
                currentTime = TimeFormatter.formatTime(currentPosition);
                this.seekBar.setProgress(currentPosition);
			} else {
                this.seekBar.setProgress(0);
				currentTime = "0:00";
			}
			setCurrentTime(currentTime);
			
			String totalTime = "";
            if (totalDuration > 0) {
                totalTime = TimeFormatter.formatTime(totalDuration);
			} else {
				totalTime = "0:00";
			}
            setTotalTime(totalTime);

            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000);
			}
		} else {
            // For any other track the saved cache progress is shown, or 0:00 when it is zero; with
            // no cache service or no item the bar is only reset to 0, leaving the time text as it
            // was.
            AudioItem item = null;
            if (this.playlist != null) {
                item = this.playlist.getItem(this.trackIndex);
            }
            if (this.cacheService != null && item != null) {
                int progress =
                        this.cacheService.getProgress(item.uri);
    			
		        String currentTime = "";
                if (progress > 0) {
                    currentTime = TimeFormatter.formatTime(progress);
                    this.seekBar.setProgress(progress);
		        } else {
                    this.seekBar.setProgress(0);
			        currentTime = "0:00";
			    }
                setCurrentTime(currentTime);
            } else {
                this.seekBar.setProgress(0);
            }
		}

        this.seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean seeking) {
                        // Only user drags count. The service is told to seek only when it holds
                        // this track, while the time text and the saved cache progress are updated
                        // for any track.
                        if (seeking && Podcast10728_Episode.this.audioService != null) {
                            boolean isCurrentTrack =
                                    Podcast10728_Episode.this.playlist != null &&
                                    Podcast10728_Episode.this.playlist.isSamePlaylist(
                                            Podcast10728_Episode.this.audioService.getPlaylist()) &&
                                    Podcast10728_Episode.this.audioService.trackIndex ==
                                            Podcast10728_Episode.this.trackIndex;
                            // The service is only told to seek when it holds this exact track. For
                            // any other track, the position is still stored through setProgress
                            // as the resume point for the next play.
                            if (isCurrentTrack) {
                                Podcast10728_Episode.this.audioService.seekTo(progress);
                            }
                            Podcast10728_Episode.this.setCurrentTime(
                                    TimeFormatter.formatTime(progress));
                            if (Podcast10728_Episode.this.cacheService != null) {
                                Podcast10728_Episode.this.cacheService.setProgress(
                                        getCurrentUri(), progress);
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

        // Playing here means the service plays and holds the displayed track.
        boolean isPlaying = this.audioService.isPlaying() && isCurrentTrack;
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * While the service plays this track, each run copies its position into the seek bar and time
     * text and posts itself again after 1000 ms on the seek bar view. A paused service gets one
     * update and no repost; the chain also ends once the seek bar or service is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast10728_Episode.this.seekBar == null || Podcast10728_Episode.this.audioService == null)
                return;
            if (Podcast10728_Episode.this.audioService.isPlaying() ||
                    Podcast10728_Episode.this.audioService.isPaused()) {
                boolean isCurrentTrack =
                        Podcast10728_Episode.this.playlist != null &&
                        Podcast10728_Episode.this.playlist.isSamePlaylist(
                                Podcast10728_Episode.this.audioService.getPlaylist()) &&
                        Podcast10728_Episode.this.audioService.trackIndex ==
                                Podcast10728_Episode.this.trackIndex;
                if (isCurrentTrack) {
                    int currentPosition =
                            Podcast10728_Episode.this.audioService.getPosition();
                    if (currentPosition > 0) {
                        Podcast10728_Episode.this.seekBar.setProgress(
                                currentPosition);
                        Podcast10728_Episode.this.setCurrentTime(
                                TimeFormatter.formatTime(currentPosition));
                    } else {
                        Podcast10728_Episode.this.seekBar.setProgress(0);
                        Podcast10728_Episode.this.setCurrentTime("0:00");
                    }
                }
                if (Podcast10728_Episode.this.audioService.isPlaying()) {
                    Podcast10728_Episode.this.seekBar.postDelayed(
                            progressUpdater,
                            1000);
                }
            }
        }
    };
    
    // Blink methods
	// -------------
	private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each run shows or hides the current time text according to blinkVisible and
                    // then flips it, so runs alternate; nothing happens until the time text has
                    // been looked up.
                    if (Podcast10728_Episode.this.currentTimeText != null) {
                        Podcast10728_Episode.this.currentTimeText.setVisibility(
                                Podcast10728_Episode.this.blinkVisible
                                        ? View.VISIBLE
                                        : View.INVISIBLE);
                        Podcast10728_Episode.this.blinkVisible =
                                !Podcast10728_Episode.this.blinkVisible;
                    }
                }
            });
	
	// Start blinking the current time TextView.
	private void startBlink() {
		// Starts the timer that drives the toggle runnable above; the timing belongs to
		// BlinkTimer.
		if (this.blinkTimer != null)
			this.blinkTimer.start();
	}
	
	// Stop blinking the current time TextView.
	private void stopBlink() {
		// After stopping the timer the time text is made visible again, so blinking cannot leave
		// it hidden; before the text view is looked up this does nothing.
		if (this.blinkTimer != null && this.currentTimeText != null) {
			this.blinkTimer.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast10728_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    // Life cycle methods
	// ------------------
    // This class manages the AudioService connection
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder binder) {
            // The service comes from the binder's serviceReference. If it yields null, the method
            // returns without marking the service bound.
            Podcast10728_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (Podcast10728_Episode.this.audioService == null) {
                return;
            }
            Podcast10728_Episode.this.audioBound = true;
            
	        setupSeekBar();
	        
	        // The playlists are reconciled: an empty service playlist is replaced by this one, the
	        // same playlist is adopted from the service so its current index and state are shared,
	        // and a different one is replaced only when the service is not preparing, playing or
	        // paused.
	        if (Podcast10728_Episode.this.playlist != null) {
	            Playlist servicePlaylist =
                        Podcast10728_Episode.this.audioService.getPlaylist();
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
		            
		            // The service has no playlist, set it to the current one.
	            	Podcast10728_Episode.this.audioService.setPlaylist(
                            Podcast10728_Episode.this.playlist);
	            	Podcast10728_Episode.this.audioService.playerType = 2;
	            } else {
	            	if (Podcast10728_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
		                Podcast10728_Episode.this.playlist = servicePlaylist;
	            	} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
	            		Podcast10728_Episode.this.audioService.setPlaylist(
                                Podcast10728_Episode.this.playlist);
	            		Podcast10728_Episode.this.audioService.playerType = 2;
	            	}
	            }
            
                // Invalidating makes onPrepareOptionsMenu recompute the go-to entry now that the
                // service is known.
                supportInvalidateOptionsMenu();
	            
		       	// If the service is paused on the displayed track and its current item matches the
		       	// playlist's, the time text starts blinking to show the paused state.
		       	if (Podcast10728_Episode.this.audioService != null &&
		       			Podcast10728_Episode.this.playlist.getCurrentIndex() == Podcast10728_Episode.this.trackIndex) {
		       		if (Podcast10728_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
			       		AudioItem item = Podcast10728_Episode.this.playlist.getCurrentItem();
			       		if (item != null && item.isSameAs(Podcast10728_Episode.this.audioService.getCurrentItem())) {
			       			startBlink();
			       		}
		       		}
		       	}
	        } else {
	        	// With no playlist of its own, the activity adopts the service's playlist when it
	        	// is non-empty, has player type 2, and either names this class as its activity or
	        	// has an owner name contained in this class name; it then shows that playlist's
	        	// current track.
	        	Playlist servicePlaylist =
                        Podcast10728_Episode.this.audioService.getPlaylist();
	        	if (servicePlaylist != null && servicePlaylist.size() > 0 &&
				        Podcast10728_Episode.this.audioService.getPlayerType() == 2) {
	        		String className =
                            Podcast10728_Episode.this.getClass().getName();
	        		if (className.equals(servicePlaylist.activityClassName) ||
                            className.contains(
                                    servicePlaylist.ownerName)) {
	        			Podcast10728_Episode.this.playlist = servicePlaylist;
	        			showTrack(Podcast10728_Episode.this.playlist.getCurrentIndex());
	        		}
	        	}
	        }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
            // Runs when the service connection drops unexpectedly; the fields are cleared so
            // callers fall back to their unbound paths.
            Podcast10728_Episode.this.audioBound = false;
			Podcast10728_Episode.this.audioService = null;
    }
};

	// This class manages the AudioCacheService connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // cacheBound is set even if the reference yields null; the file setup below runs only
            // with a service.
            Podcast10728_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Podcast10728_Episode.this.cacheBound = true;

            if (Podcast10728_Episode.this.cacheService != null) {
                // audio_cache.dat becomes the active file and Podcast10728_cache.dat is preloaded,
                // the same pair selected in onStart when already bound.
                Podcast10728_Episode.this.cacheService.setActiveFile("audio_cache.dat");
                Podcast10728_Episode.this.cacheService.preloadFile("Podcast10728_cache.dat");

				if (Podcast10728_Episode.this.playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// The status comes from the cache. Saved progress is restored only when
						// the audio service does not hold this track, so a live position from
						// setupSeekBar is not overwritten.
						refreshStatus(item.uri);
						boolean isPlayingFromCache = Podcast10728_Episode.this.audioService != null &&
                                Podcast10728_Episode.this.playlist.isSamePlaylist(
                                        Podcast10728_Episode.this.audioService.getPlaylist()) &&
                                Podcast10728_Episode.this.audioService.trackIndex ==
                                        Podcast10728_Episode.this.trackIndex;
						if (!isPlayingFromCache) {
							restoreSeekProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
	    }
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
            Podcast10728_Episode.this.cacheBound = false;
			Podcast10728_Episode.this.cacheService = null;
		}
	};

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves both backgrounds unchanged; textColor goes to applyIconColor,
        // where -1 selects the theme's text colour instead.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(
                       this.toolbarColor);
            }
        }
        applyIconColor(textColor);
    }
    
	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_episode_main);
	}

    public class AudioServiceReceiver extends BroadcastReceiver {
    	
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		
			// The playback state is applied only for player type 2 when the broadcast's item is
			// the playlist's current item and that item is the displayed track. Otherwise the seek
			// bar is reset and the saved progress restored, the play button shown and blinking
			// stopped.
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.STATE");
				int receivedPlayerType =
                        intent.getIntExtra(
                                "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE",
                                0);
				AudioItem receivedItem =
                        (AudioItem)intent.getParcelableExtra(
                                "com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				// Update the UI only if the state has changed in the current track.
				if (receivedPlayerType == 2 &&
						Podcast10728_Episode.this.playlist != null &&
						receivedItem != null &&
						Podcast10728_Episode.this.playlist.getCurrentIndex() ==
                                Podcast10728_Episode.this.trackIndex &&
						receivedItem.isSameAs(Podcast10728_Episode.this.playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to hold an exact PlaybackState name; a null or
                    // unknown name throws. When Playing, the go-to entry is refreshed as well.
                    applyPlaybackState(
                            AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
                    }
				} else {
                    resetSeekBar();
                    restoreSeekProgress(getCurrentUri());
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the displayed track's uri and are also stored as
                // its cache progress, so the resume point follows live playback.
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev476632.app434497.extra.FILE");
				if (isNowPlaying(fileName)) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        Podcast10728_Episode.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (Podcast10728_Episode.this.cacheService != null) {
                        Podcast10728_Episode.this.cacheService.setProgress(
                                fileName, position);
                    }
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when it holds this playlist and the
				// index differs from the displayed one.
				int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast10728_Episode.this.trackIndex && isPlayingThisPlaylist()) {
                    showTrack(trackIndex);
				}
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (Podcast10728_Episode.this.audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		
            // Each branch returns after handling its action, and every uri branch acts only when
            // the uri is non-empty and equals the displayed track's uri.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FILENAME");
                if (fileName != null) {
                    // Only these two cache files refresh the download entries.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast10728_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            // Completion and already-cached are handled alike: the download bar is hidden, the
            // menu and status refreshed, and the DOWNLOADED state stored for the uri.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);

                        if (uri != null &&
                                Podcast10728_Episode.this.cacheService != null &&
                                Podcast10728_Episode.this.playlist != null) {
                            // -1 means no bound audio service on this track. In that case only the
                            // DOWNLOADED state is stored and the saved progress is left alone.
                            int seekPosition = Podcast10728_Episode.this.isCurrentTrackPlaying()
                                    ? Podcast10728_Episode.this.audioService.getPosition()
                                    : -1;
                            if (seekPosition != -1) {
                                Podcast10728_Episode.this.cacheService.setProgressWithState(
                                        uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                Podcast10728_Episode.this.cacheService.setState(
                                        uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
				        // The deleted message is shown at once; after 4500 ms the status returns
				        // to PLAYING, PAUSED or the cache state, and the download entries are
				        // refreshed. With both services unbound by then, only the menu refresh
				        // takes effect.
				        setStatusMessage(context.getString(R.string.status_deleted));

                        final Handler handler = Podcast10728_Episode.this.handler;
				        if (handler != null) {
					        handler.postDelayed(new Runnable() {
						        @Override
						        public void run() {
							        if (Podcast10728_Episode.this.audioService != null) {
								        if (Podcast10728_Episode.this.audioService.isPlaying()) {
									        updateStatusText(CacheItem.CacheState.PLAYING);
								        } else if (Podcast10728_Episode.this.audioService.isPaused()) {
									        updateStatusText(CacheItem.CacheState.PAUSED);
								        } else if (Podcast10728_Episode.this.cacheService != null) {
									        updateStatusText(Podcast10728_Episode.this.cacheService.getState(getCurrentUri()));
								        }
							        } else if (Podcast10728_Episode.this.cacheService != null) {
								        updateStatusText(Podcast10728_Episode.this.cacheService.getState(getCurrentUri()));
							        }
                                    updateDownloadMenuItems();
						        }
					        }, 4500);
				        }
					
				        Toast t =
                                Toast.makeText(
                                        Podcast10728_Episode.this,
                                        context.getString(R.string.downloaded_file_deleted),
                                        Toast.LENGTH_LONG);
				        t.show();
                    }
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            // A non-empty ERROR_MESSAGE is shown through the error_message format; otherwise the
            // ERROR label is shown.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String error =
                                intent.getStringExtra(
                                        "com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(
                                    context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            // This action carries the uri in the FILE extra, not FROM_URI. valueOf requires STATUS
            // to be an exact CacheState name; a null status is skipped.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String statusName =
                                intent.getStringExtra(
                                        "com.mivorio.dev476632.app434497.extra.STATUS");
                        if (statusName != null) {
                            CacheItem.CacheState status =
                                    CacheItem.CacheState.valueOf(statusName);
                            updateStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
    	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	
			// With a known total, a "x of y" message is shown and both byte counts go through the
			// same toProgressValue conversion for the bar's progress and max. The bar stays
			// visible while the converted progress is below the converted total; with a total of 0
			// only the bytes so far are shown and the bar is left alone.
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        long progressBytes =
                                intent.getLongExtra(
                                        "com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                intent.getLongExtra(
                                        "com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
				
					    if (totalBytes > 0) {
						    String statusMessage = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
								    context.getString(R.string.downloading_x_of_y_bytesize));
						    setStatusMessage(statusMessage);
					
						    int progress =
                                    TimeFormatter.toProgressValue(progressBytes);
                            int totalKb =
                                    TimeFormatter.toProgressValue(totalBytes);
					  
						    if  (Podcast10728_Episode.this.downloadProgress == null)
							    Podcast10728_Episode.this.downloadProgress =
                                        (ProgressBar)findViewById(R.id.download_progress);
                            if (Podcast10728_Episode.this.downloadProgress != null) {
                                Podcast10728_Episode.this.downloadProgress.setMax(totalKb);
							    Podcast10728_Episode.this.downloadProgress.setProgress(progress);
							    Podcast10728_Episode.this.downloadProgress.setVisibility(
								    progress < totalKb
									    ? View.VISIBLE
									    : View.GONE);
						    }
					    } else {
						    String statusMessage = TimeFormatter.formatBytes(context, progressBytes,
								    context.getString(R.string.downloading_x_bytesize));
						    setStatusMessage(statusMessage);
					    }

                        updateDownloadMenuItems();
                    }
                }
                return;
            }

            // A cancelled download clears the bar and sets the CANCELLED label, so the status no
            // longer shows byte progress.
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
                return;
            }

            // Like the cache error branch, a non-empty message goes through error_message and
            // otherwise the ERROR label is shown; the download bar is hidden as well.
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri =
                        intent.getStringExtra(
                                "com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String error =
                                intent.getStringExtra(
                                        "com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(
                                    context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
	}
}
