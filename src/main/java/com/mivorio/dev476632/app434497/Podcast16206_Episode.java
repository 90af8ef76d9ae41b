/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. onStart loads the playlist, binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * and unregisters them. The service connections and receivers write into shared fields
 * (audioService, cacheService, playlist, trackIndex), and helpers such as showTrack,
 * syncWithService, updateSeekBar, showCacheStatus and updateDownloadMenuItems redraw the controls
 * from them. Playback commands reach AudioService as start-service intents carrying track index,
 * player type 2 and seek position. Download and delete calls go straight to the bound cache
 * service, or to start-service intents when it is not bound.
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

// Class to display an episode in detail view
public class Podcast16206_Episode extends MivorioActivity {
    // Shared across all episodes
    private static boolean downloadEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /*
     * Context menu item ids
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu item ids 11 to 19. addMenuItem looks them up with findItem before adding, and
     * onContextItemSelected dispatches on them; ids it does not know go to the superclass.
     */
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex, and only that first
     * lookup happens because of the -1 check there. showTrack reads it when building an app-name
     * string.
     */
    int activityId = -1;
    private View buttonsView;
    // Initial playlist passed into activity
    private Playlist playlist;
    // Index of current track in playlist
    private int trackIndex = -1;
    /**
     * While true, onCreateOptionsMenu keeps the share item and pins it to the action bar; when
     * false it removes the item from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in startPlayback whether a downloadable item that is not cached is streamed or
     * downloaded. onStart overwrites this default with the value from PodcastPreferences each time
     * the activity starts.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Runs the delayed status refresh that AudioCacheServiceReceiver posts 4500 ms after the shown
     * episode's file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * The initial value is only used until applyToolbarColor replaces it with a theme text color
     * or a swatch text color. It is then applied as a color filter to the play and pause icons and
     * as the text color of the time, status, track and date views.
     */
    private int iconColor = -536870913;
    /**
     * Last background color from onToolbarSwatchReady, painted onto the controls strip and the
     * episode header.
     */
    private int toolbarColorValue;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Audio Service
     */
    private AudioService audioService;
    /**
     * audioBindRequested is set before bindService returns, so onStart does not bind a second time
     * while a connection is still pending. onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Cache Service
     */
    private AudioCacheService cacheService;
    /**
     * Works like the audio pair, but onStop only unbinds when cacheBound is true.
     * cacheStartRequested is cleared there as well, so the next onStart starts and binds the cache
     * service again.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    /*
     * Buttons and other views on UI
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Flipped by the blinker on each tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn;
    /*
     * Listeners for button clicks
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * These stay null until onCreateOptionsMenu inflates the menu, so every method that touches
     * them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /*
     * Listener for connection to audio service that allows
     * us to start and stop playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // When the reference yields null the method returns before audioBound is set, so the
            // activity keeps treating the audio service as not bound.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // See if there's a queue in play, if it's ours then we might
            // be able to show details for this track if it's in the playlist
            //
            updateSeekBar();

            // Pass music stuff to service if present
            if (playlist != null) {
                // See if service already playing or has a
                // playlist in it.
                Playlist plist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes ours. Player type 2 is
                // the value this activity also sends in every play intent and checks in
                // AudioServiceReceiver.
                if (plist == null || plist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // It'll be possible that the user has
                    // pressed back from the podcast episode
                    // list. This is fine unless we've also re-visited
                    // the same episode list again. In which case this
                    // new episode list is passed to us but it isn't matching.
                    if (playlist.isSamePlaylist(plist)) {
                        // The service's copy is adopted so that getCurrentIndex and state reflect
                        // what the service is actually doing, not the copy that was passed in.
                        playlist = plist;
                    } else {
                        // Only replace the service's playlist when it isn't
                        // preparing, playing or paused
                        if (plist.state != PlaybackState.Preparing &&
                                plist.state != PlaybackState.Playing &&
                                plist.state != PlaybackState.Paused) {
                            // A different playlist only replaces the service's one when the
                            // service is not preparing, playing or paused. Otherwise the running
                            // playlist stays in the service and this screen keeps its own copy.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can evaluate the goto-track
                // and download items now that the service is bound.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // When the shown track is the playlist's current index, the service is paused
                    // and both sides hold the same item, the time text stops blinking so the
                    // paused position stays readable.
                    if (currentIndex == trackIndex &&
                            audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            // Stop blinking while paused
                            stopBlink();
                        }
                    }
                }
            } else {
                // Grab any playlist from the service so we can show
                // whatever it's playing.
                Playlist plist = audioService.getPlaylist();
                // Without a playlist of our own, the service's playlist is adopted only when it is
                // non-empty and was set by player type 2.
                if (plist != null && plist.size() > 0) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        String cname = Podcast16206_Episode.this.getClass().getName();
                        // Ownership check: the playlist counts as ours when its activityClassName
                        // equals this class name, or when this class name contains its ownerName.
                        // When it matches, the playlist's current index is shown.
                        if (cname.equals(plist.activityClassName) ||
                                cname.contains(plist.ownerName)) {
                            playlist = plist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Both fields are cleared, so every helper falls back to its null-service path until
            // the next bind.
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Listener for connection to cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set before the null check on the service reference, so onStop still
            // unbinds even when that reference is empty.
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file and preloads this podcast's file.
                // AudioCacheServiceReceiver reacts to a LOADED broadcast only for these same two
                // names, and onStart repeats both calls when the service is already bound.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast16206_cache.dat");
                // If a playlist is present display current track
                if (playlist != null) {
                    // trackIndex may still be -1 here; getItem's result is null-checked, so in
                    // that case only the menu items are refreshed.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String url = item.uri;
                        updateCacheStatus(url);
                        boolean playing = false;
                        // When the service is on this same playlist and index, the seek bar
                        // already shows live progress. Saved progress is restored only when
                        // playing stays false, so it cannot overwrite the live position.
                        if (audioService != null) {
                            // Make sure playlist matches
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex) {
                                // Leave progress alone cos it'll be streaming or using what's in cache
                                playing = true;
                            }
                        }
                        if (!playing) {
                            restoreProgress(url);
                        }
                    }
                    // Refreshes the menu items now that cache state can be read. Until this point
                    // they were hidden through the no-service branch.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /*
     * Listener to handle changes in player state
     * and save progress.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Each tick sets the time text visible or invisible from blinkOn and then flips blinkOn, so
     * two ticks make one full blink. Nothing happens while timeCurrentText has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /*
     * Runnable to handle seek bar updates.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    // Double-check that we're showing the correct
                    // episode inc check that we're in the right
                    // playlist.
                    boolean sameTrack = false;

                    if (playlist != null) {
                        // The position is shown only when the service is on this playlist and the
                        // same index as the shown track; otherwise the seek bar is left untouched.
                        if (playlist.isSamePlaylist(audioService
                                .getPlaylist())) {
                            // See if the indexes match.
                            if (audioService.trackIndex == trackIndex) {
                                sameTrack = true;
                            }
                        }
                    }
                    if (sameTrack) {
                        int pos = audioService.getPosition();
                        // A zero or negative position resets the bar and shows "0:00" rather than
                        // formatting that value.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            String timetext = TimeFormatter
                                    .formatTime(pos);
                            setCurrentTimeText(timetext);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    // Reposts itself after 1000 ms only while playing. A paused service gets this
                    // single refresh and the chain ends; updateSeekBar starts a new chain once
                    // playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up once and caches it. onStop clears the cache, so the next call finds it
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's own state for the URL and uses defaultState only when that state
     * is NONE or the service is not bound. For a downloaded episode that is playing, DOWNLOADED is
     * shown instead of PLAYING.
     */
    private CacheState resolveCacheState(final String url, CacheState defaultState) {
        CacheState state = cacheService != null ? cacheService.getState(url) : CacheState.NONE;
        if (state != CacheState.NONE) {
            return state;
        }
        return defaultState;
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
     * A background of -1 leaves both layouts unpainted. The text color is always passed on, and
     * applyToolbarColor treats -1 as a request to take the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColorValue = backgroundColor;
            LinearLayout lt = (LinearLayout) findViewById(R.id.music_controls);
            if (lt != null) {
                lt.setBackgroundColor(toolbarColorValue);
            }
            lt = (LinearLayout) findViewById(R.id.episode_header);
            if (lt != null) {
                lt.setBackgroundColor(toolbarColorValue);
            }
        }
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor) {
        // -1 means no swatch text color: the color comes from the text color of a context themed
        // with the toolbar_theme attribute. When that attribute does not resolve (0), iconColor
        // keeps its previous value.
        if (textColor == -1) {
            int resAttr = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (resAttr != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, resAttr);
                int contrast = ThemeUtils.getTextColor(themeContext);
                iconColor = contrast;
            }
        } else {
            iconColor = textColor;
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with iconColor. Views missing
        // from the layout are skipped one by one.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16206_activity_title);
        // The stub with id music_controls is swapped for the episode_controls layout. With the
        // inflated id set to NO_ID, the inflated root keeps the id from its own layout instead of
        // taking the stub's.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        boolean inflated = false;
        if (vs != null) {
            vs.setLayoutResource(R.layout.episode_controls);
            vs.setInflatedId(View.NO_ID);
            // inflate returns the new view; a null result counts as a failure, and the stub is
            // then hidden.
            inflated = vs.inflate() != null;
            if (!inflated) {
                // Inflation failed so hide view stub
                vs.setVisibility(View.GONE);
            }
        }
        // Both buttons and the strip that holds them are registered for the context menu, so a
        // long press on any of them opens onCreateContextMenu.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once per instance; onCreate is the only method that assigns activityId.
        if (activityId == -1) {
            activityId = AppUtils.getActivityIndex(this,
                    "com.mivorio.dev476632.app434497.Podcast16206");
        }

        // Check if saved state available
        if (savedInstanceState != null) {
            // The index comes from the "Track" key written by onSaveInstanceState. When playlist
            // is still null here, onStart shows this index once it has loaded the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                // Re-display what's selected if any
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        // Check if caller has specified an episode
        if (playlist != null && trackIndex == -1) {
            // The episode is picked from the TRACK_INDEX extra, and the playlist is taken from
            // Podcast16206_PlaylistManager before it is shown; a missing extra gives -1, and
            // showTrack ignores it.
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16206_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // The banner goes into contentAdLayout. onDelayedAdLoad repeats the same call later.
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default colour from the toolbar theme
        applyToolbarColor(-1);
    }

    /**
     * Fills every episode view from the playlist item at index and makes that index the shown
     * track. A null playlist or an index with no item returns before trackIndex changes, so the
     * previous episode stays on screen. With index 2 in a five-item playlist, x_of_y is formatted
     * with 3 and 5.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem current = playlist.getItem(index);
        if (current == null) {
            return;
        }
        trackIndex = index;

        String title = current.title;
        String description = current.description;

        String dateText = "";
        if (current.date != null && current.date.length() > 0) {
            // A parsable date is shown relative to now at minute resolution, with abbreviated
            // relative and month forms. A date DateParser cannot read is shown as the raw string,
            // and an empty date hides the view.
            Date parsedDate = DateParser.parse(current.date);
            Date currentDate = new Date();
            if (parsedDate != null) {
                dateText = DateUtils.getRelativeTimeSpanString(
                        parsedDate.getTime(),
                        currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        (DateUtils.FORMAT_ABBREV_RELATIVE |
                                DateUtils.FORMAT_ABBREV_MONTH)
                ).toString();
            } else {
                dateText = current.date;
            }
        }
        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }
        // artist is not filled from the item in this method, so its length stays 0 and the else
        // branch below hides the heading, the divider line and the artist text.
        String artist = "";

        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1) {
            if (playlist != null) {
                String text = getString(R.string.x_of_y,
                        trackIndex + 1,
                        playlist.size());
                if (tv != null) {
                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        // Date
        tv = (TextView) findViewById(R.id.date_text);
        if (dateText != null &&
                dateText.length() > 0) {
            if (tv != null) {
                tv.setText(dateText);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        // Description
        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            if (description == null) {
                // A null description falls back to the no_description string; an empty string is
                // shown as it is.
                description = getString(R.string.no_description);
            }
            tv.setText(description);
        }
        // Artist
        TextView heading = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(artist);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        // Update status
        updateCacheStatus(current.uri);
        // Hide progress if it's not downloading
        if (getCacheState(current.uri) != CacheState.DOWNLOADING) {
            // The download progress bar stays visible only while the cache reports DOWNLOADING for
            // this URL; FileDownloaderReceiver updates it from there.
            hideDownloadProgress();
        }
        // Update length if supplied
        if (current.duration > 0) {
            // The duration is in seconds and the seek bar works in thousandths of that; a duration
            // of 95 shows as total time and sets the maximum to 95000. A zero duration leaves the
            // previous total and maximum in place.
            setTotalTimeText(TimeFormatter.formatSeconds(current.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(current.duration * 1000);
            }
        }
        restoreProgress(current.uri);
        // The menu items, then the buttons and status through syncWithService, are recomputed for
        // the new trackIndex.
        updateGotoTrackItem();
        updateDownloadMenuItems();
        // Sync with service to update buttons
        syncWithService();
        // Analytics
        String activityTitle = getActivityTitleForAnalytics();
        String desc = "Podcast (" + AppUtils.getAppName(this,
                activityId) + ")";

    }

    /**
     * Exactly one of play and pause is visible, and the strip's click listener follows the same
     * flag. Views are looked up lazily, in case this runs before onCreate has cached them.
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
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ?
                    pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Redraws buttons, blinking and status from the service, but only when the service is on this
     * playlist and index; otherwise it shows play and stops blinking. Preparing writes its own
     * buffering text and returns early, and any state not listed also returns without touching the
     * status.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }
        if (!isPlayingThisTrack()) {
            updatePlayPauseButtons(false);
            stopBlink();
            return;
        }
        // Handle play/pause
        boolean pb = audioService.isPlaying();
        updatePlayPauseButtons(pb);

        CacheState state = CacheState.NONE;
        PlaybackState pbstate = audioService.getPlaybackState();
        if (pbstate == PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            // While playing, the cache state wins over PLAYING when one is known; an episode
            // playing from a finished download therefore reads DOWNLOADED.
            state = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
        } else if (pbstate == PlaybackState.Paused) {
            stopBlink();
            state = CacheState.PAUSED;
        } else if (pbstate == PlaybackState.Stopped) {
            state = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
            // A stopped track resets the bar to 0:00 and blinks the time text.
            resetProgress();
            startBlink();
        } else if (pbstate == PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem current = playlist.getItem(trackIndex);
                if (current != null) {
                    // If downloadable and not in cache
                    // tell the user we're buffering.
                    if (current.isDownloadable()) {
                        // Buffering text appears only for a downloadable item that the cache does
                        // not hold yet; local, cached and non-downloadable items keep their
                        // previous status.
                        boolean isInCache = cacheService != null ? cacheService
                                .isCacheAvailable(current.uri) : false;
                        if (!isInCache) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
            return; // So we don't overwrite
        } else {
            return;
        }
        showCacheStatus(state);
    }

    /**
     * The service is started first so that it keeps running after this screen unbinds. It is bound
     * only when not already bound; an existing binding just refreshes the seek bar.
     */
    private void startAudioService(Intent playIntent) {
        // Start the service so it lingers, then bind to it
        // so the UI can be updated from it
        startService(playIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Three paths. Local files and assets always play. A downloadable item that is not a live
     * stream plays from the cache when cached, and otherwise streams or downloads according to
     * playMode. Any other item gets no branch and nothing is sent. Every play path saves the seek
     * bar position to the cache first.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // Unlike the connection path, this replaces the service's playlist unconditionally, so a
        // play request always takes over the service.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem current = playlist.getItem(trackIndex);
        if (current == null) {
            return;
        }
        Intent playIntent = null;
        // Local files and assets need neither cache nor network; the status is set to PLAYING
        // before the intent is sent.
        if (current.isLocalFile() ||
                current.isAsset()) {
            // Start the service so it lingers, then if it's bound to
            // update the UI from it
            playIntent = new Intent(
                    "com.mivorio.dev476632.app434497.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            // Playback resumes where the seek bar stands; with the bar at 42000, SEEK_TO is 42000
            // and the same value is saved as the URL's progress.
            int seek = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seek);
            if (cacheService != null) {
                cacheService.setProgress(current.uri, seek);
            }
            showCacheStatus(CacheState.PLAYING);
            startAudioService(playIntent);
        } else if (!current.isLiveStream() && current.isDownloadable()) {
            // Play file if present otherwise stream
            if (cacheService != null) {
                // A cached file plays from disk. The status reads STREAMING only when the
                // service's current item is this URL and it is still streaming; otherwise it reads
                // PLAYING.
                boolean cacheAvailable = cacheService.isCacheAvailable(current.uri);
                if (cacheAvailable) {
                    playIntent = new Intent(
                            "com.mivorio.dev476632.app434497.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                    int seek = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seek);
                    cacheService.setProgress(current.uri, seek);
                    boolean streamingActive = audioService != null
                            && isNowPlaying(audioService.getCurrentItem().uri)
                            && audioService.isStreaming();
                    CacheState state = streamingActive ? CacheState.STREAMING : CacheState.PLAYING;
                    showCacheStatus(state);
                    startAudioService(playIntent);
                } else {
                    // Not in cache so either download or stream based
                    // on playmode setting.
                    if (playMode == PlayMode.STREAM) {
                        // STREAM mode plays straight from the URL. The status reads PLAYING when
                        // the service is already playing this URL from its cache, and STREAMING
                        // otherwise.
                        playIntent = new Intent(
                                "com.mivorio.dev476632.app434497.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                        int seek = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seek);
                        cacheService.setProgress(current.uri, seek);
                        // Reads the service's current item to tell whether this URL is already
                        // playing from the cache.
                        boolean nowPlaying = audioService != null
                                && isNowPlaying(audioService.getCurrentItem().uri)
                                && audioService.isPlayingFromCache();
                        CacheState streamingState = nowPlaying ? CacheState.PLAYING : CacheState.STREAMING;
                        showCacheStatus(streamingState);
                        startAudioService(playIntent);
                    } else {
                        // Download
                        if (canDownload(current.uri)) {
                            // Download mode only starts when canDownload allows it and the URL is
                            // non-empty; the seek position is saved first so later playback starts
                            // there.
                            String url = current.uri;
                            if (url != null && url.length() > 0) {
                                // Check if external storage is available
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Passes true as the second argument, while the menu's
                                    // download-only actions pass false, matching the AUTOPLAY
                                    // false extra of their intent fallback.
                                    int seek = getSeekPosition();
                                    cacheService.setProgress(current.uri, seek);
                                    // startDownload returning false is reported with a toast;
                                    // nothing is retried.
                                    if (!cacheService.startDownload(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } else {
                // A downloadable item cannot be checked against the cache without the bound
                // service, so the request ends with this toast.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and index. The cache entry is marked PAUSED
     * before the PAUSE intent is sent, so cache state and player agree.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean nowPlaying = false;
            Playlist plist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(plist) &&
                    audioService.trackIndex == trackIndex) {
                nowPlaying = true;
            }
            if (nowPlaying) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentUrl(), CacheState.PAUSED);
                }
                Intent pintent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pintent);
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void showCacheStatus(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Refuses while the URL is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any other state, such
     * as NONE, CANCELLED or ERROR, allows a download. Without a bound cache service it always
     * refuses.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        boolean result = false;
        CacheState state = cacheService.getState(url);
        result = state != CacheState.QUEUED &&
                state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING;
        return result;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Callers check broadcast URLs
     * for null and empty before comparing them with this result.
     */
    private String getCurrentUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                url = item.uri;
            }
        }
        return url;
    }

    /**
     * NONE stands in for "unknown" when the cache service is not bound.
     */
    private CacheState getCacheState(String url) {
        return cacheService != null ? cacheService.getState(url) : CacheState.NONE;
    }

    /**
     * 0 when the seek bar is not in the layout, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seek = 0;
        if (getSeekBar() != null) {
            seek = seekBar.getProgress();
        }
        return seek;
    }

    /**
     * Empty or null URLs never count as playing, even when getCurrentUrl also returns "".
     */
    private boolean isNowPlaying(String url) {
        return url != null &&
                url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * Only DOWNLOADING counts; QUEUED is covered by isQueuedOrDownloading.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(url);
        return state == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(url);
        return state == CacheState.QUEUED ||
                state == CacheState.DOWNLOADING;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Order matters: the playlist is loaded and the track shown before the services are bound, so
     * on a first start showTrack runs without services and the connection callbacks fill in
     * status, progress and buttons later.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get current play list
        if (playlist == null) {
            playlist = Podcast16206_PlaylistManager.getCurrentPlaylist();
        }
        // An index kept from an earlier start, or restored in onCreate, wins over the intent's
        // TRACK_INDEX; the extra is only read when no track is shown yet.
        if (playlist != null) {
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start so that a preference changed on the preferences screen takes effect
        // on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio service if not already bound or requested
        if (!audioBound && !audioBindRequested) {
            // Only bound here, not started, with player type 2 in the intent; startAudioService
            // starts it when playback is requested.
            audioBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev476632.app434497.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Started as well as bound, so the service can outlive this binding. BIND_IMPORTANT is
        // combined with BIND_AUTO_CREATE.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection,
                    BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            // When the cache service is already bound, only the active and preloaded file names
            // are selected again.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16206_cache.dat");
        }
        // Local broadcasts received by activity from services
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters and nulls it, so every start registers exactly once.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            // Download progress, completion, cancel and error broadcasts; FileDownloaderReceiver
            // reacts only to progress, cancel and error.
            IntentFilter downloadFilter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }
        if (cacheReceiver == null) {
            // Cache broadcasts are delivered through the local broadcast manager and handled by
            // AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // Uses whatever services are already bound; on a first start audioService is null and this
        // does nothing until the connection calls it.
        updateSeekBar();
    }

    /**
     * Looks the view up once and caches it; a layout without the view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Writes the status line directly, unlike showCacheStatus, which maps a CacheState to its
     * label.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Always looks the seek bar up again. When the service is prepared and on this track, the bar
     * shows the live position and the service duration, and polling starts if playing. Otherwise
     * the bar shows the progress saved in the cache. In both cases a new seek listener is attached
     * and the buttons are set.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = false;
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    samePlaylist = true;
                }
            }
            boolean sameTrack = false;
            if (samePlaylist) {
                if (audioService.trackIndex == trackIndex) {
                    sameTrack = true;
                }
            }
            // A prepared service on another track does not count, so the saved progress for this
            // episode is shown instead.
            if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    String timetext = TimeFormatter.formatTime(pos);
                    setCurrentTimeText(timetext);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A zero duration shows "0:00" as total time instead of formatting that value.
                int duration = audioService.getDuration();
                String duration_text = "0:00";
                if (duration > 0) {
                    duration_text = TimeFormatter.formatTime(duration);
                }
                setTotalTimeText(duration_text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Restore progress if available
                AudioItem current = (playlist != null ?
                        playlist.getItem(trackIndex) :
                        null);
                // If we have a cache service and item restore from it
                if (cacheService != null && current != null) {
                    // Saved progress from the cache; 0 resets to "0:00", for example after a
                    // rewind.
                    int pos = cacheService.getProgress(current.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        String timetext = TimeFormatter.formatTime(pos);
                        setCurrentTimeText(timetext);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache service or item the bar goes to 0, but the time text is left
                    // as it was.
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call, and it reads the shared fields when it fires
            // rather than values captured now.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar, int pos, boolean fromUser) {
                            // Only drags by the user count. Calls to setProgress from receivers
                            // and pollers also trigger this callback, and without this check they
                            // would seek the player or rewrite saved progress.
                            if (fromUser && audioService != null) {
                                boolean samePlaylist = false;
                                if (playlist != null && playlist
                                        .isSamePlaylist(audioService.getPlaylist())) {
                                    samePlaylist = true;
                                }
                                if (samePlaylist &&
                                        audioService.trackIndex == trackIndex) {
                                    // The player is sought only when it is on this track.
                                    // Otherwise the new position is saved to the cache, and
                                    // getSeekPosition passes it on at the next play.
                                    audioService.seekTo(pos);
                                }
                                String timetext = TimeFormatter
                                        .formatTime(pos);
                                setCurrentTimeText(timetext);
                                if (cacheService != null) {
                                    String url = getCurrentUrl();
                                    cacheService.setProgress(url, pos);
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
            // Set state of buttons
            boolean isPlaying = audioService.isPlaying() && sameTrack;
            // Play is shown whenever the service is on another track, even if it is playing.
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Returns the seek bar and time text to the start; the position saved in the cache is left
     * unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Matches the three options menu items to the cache state of the shown episode and rebuilds
     * the menu only when a visibility really changed. Without a cache service or playlist, all
     * three are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean showProgress = false;
        boolean invalidateMenu = false;
        if (cacheService != null && playlist != null) {
            // Consider the following:
            // 1 Option to download if item is downloadable and not already
            // downloaded.
            // 2 Option to cancel download if item is downloading.
            // 3 Option to delete item if it exists locally.
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadItem = false;
            if (item != null && item.isDownloadable()) {
                if (!cacheService.isCacheAvailable(url)) {
                    showDownloadItem = true;
                }
            }
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                // Download needs a downloadable item that is not cached and a state canDownload
                // accepts. For example, an item already QUEUED gets no download option.
                boolean newVisible = showDownloadItem && canDownload(url);
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                // Cancel shows here only while DOWNLOADING; onPrepareOptionsMenu, which runs when
                // the menu is rebuilt, also shows it for QUEUED.
                boolean newVisible = showDownloadItem && isDownloading(url);
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = true;
                // Delete is offered exactly when a cached file exists for the URL, whether the
                // item is downloadable or not.
                if (!cacheService.isCacheAvailable(getCurrentUrl())) {
                    newVisible = false;
                }
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }
        } else {
            // Items that are already hidden are left alone, so nothing is rebuilt needlessly.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                // showProgress is never set to true in this method, so this hides the delete item.
                deleteItem.setVisible(showProgress);
                invalidateMenu = true;
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the progress bar up once and caches it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress =
                    (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied; 0 leaves the bar as it was.
     */
    private void restoreProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String timetext = TimeFormatter.formatTime(progress);
                    setCurrentTimeText(timetext);
                }
            }
        }
    }

    /**
     * Shows the raw cache state; without a cache service the status line is left unchanged.
     */
    private void updateCacheStatus(String url) {
        if (cacheService != null) {
            // String state information
            CacheState state = cacheService.getState(url);
            showCacheStatus(state);
        }
    }

    /**
     * Goto-track is visible when the service is bound, a track is shown, our playlist is the
     * service's and the shown track is not the current one. With current index 4 and track 1 shown
     * it appears; showing track 4 hides it.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null) {
            return;
        }
        boolean currentVisible = gotoTrackItem.isVisible();
        boolean newVisible = (audioService != null &&
                trackIndex != -1 &&
                isPlaylistActive() &&
                !isCurrentTrack());
        if (currentVisible != newVisible) {
            gotoTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares with the playlist's current index, not with the service's trackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * The strict check used before any player control: same playlist and the service on the shown
     * index.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * The blinker starts only once the time text has been looked up, and the text is shown
     * straight away so each blink cycle begins visible.
     */
    private void startBlink() {
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The new intent replaces the old one, so onStart later reads its TRACK_INDEX. The manager's
     * playlist replaces ours only when it is non-null, and an index of -1 keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist plist = Podcast16206_PlaylistManager
                    .getCurrentPlaylist();
            if (plist != null) {
                playlist = plist;
            }
            int index = intent.getIntExtra(
                    "TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes what onStart set up: the cache is saved first, while cacheService may still be set,
     * then both services are unbound and the three receivers unregistered.
     */
    @Override
    public void onStop() {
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
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped, so the next getSeekBar and status calls look them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before the activity goes away, so it stops touching the time
        // text.
        stopBlink();
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16206_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Builds the menu from the shown episode's cache and playback state, and only when both the
     * cache service and the playlist exist. Downloadable items that are not cached get download,
     * cancel, stream, pause and stop options; all others get play, pause and stop. Rewind and
     * delete are added last.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers remote episodes that still have to be fetched; cached or
            // non-downloadable episodes fall to the play branches.
            if (item != null && item.isDownloadable()
                    && !cacheService.isCacheAvailable(getCurrentUrl())) {
                // Download / download and play / cancel / stream options
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    // downloadEnabled is static and starts true. Both download options also depend
                    // on canDownload, so they vanish while the file is queued or downloading.
                    addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
                // QUEUED as well as DOWNLOADING offers cancel, matching what onPrepareOptionsMenu
                // shows.
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED.
                CacheState cacheState = getCacheState(getCurrentUrl());
                boolean enabled = true;
                // Disable stream if streaming,downloading,downloaded,
                // playing or paused
                if (cacheState == CacheState.STREAMING ||
                        cacheState == CacheState.DOWNLOADING ||
                        cacheState == CacheState.DOWNLOADED ||
                        cacheState == CacheState.PLAYING ||
                        cacheState == CacheState.PAUSED) {
                    enabled = false;
                }
                if (enabled) {
                    addMenuItem(menu, CONTEXT_STREAM,
                            R.string.audio_context_menu_stream);
                }
                // Pause appears only while this exact track is playing, and stop also while it is
                // paused.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP,
                            R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no service bound, isPlayingThisTrack is false, so the condition
                // short-circuits and play is always added without touching audioService.
                if (!isPlayingThisTrack() ||
                        !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PLAY,
                            R.string.audio_context_menu_play);
                }
            } else {
                // Play / pause / stop
                if (!isPlayingThisTrack() ||
                        !audioService.isPlaying()) {
                    // Play is offered whenever this track is not the one playing; pause and stop
                    // follow the same rules as in the download branch.
                    addMenuItem(menu, CONTEXT_PLAY,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() &&
                        (audioService.isPlaying() || audioService
                                .isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP,
                            R.string.audio_context_menu_stop);
                }
            }
            // Rewind depends only on the seek bar position, so it also appears for a saved
            // position while nothing is playing.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_REWIND,
                        R.string.audio_context_menu_rewind);
            }
            // Delete is offered only while a cached file exists for the shown URL.
            if (cacheService.isCacheAvailable(getCurrentUrl())) {
                addMenuItem(menu, CONTEXT_DELETE,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Delete goes straight to the bound cache service, or as a DELETE intent carrying
            // FROM_URI when it is not bound.
            case CONTEXT_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                handled = true;
                break;
            // Play follows the preferred playMode; stream forces STREAM, which only changes the
            // outcome for a downloadable item that is not cached.
            case CONTEXT_PLAY:
                // Play this episode, streaming or from the cached file
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case CONTEXT_STREAM:
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Download-only passes false as the direct call's flag, mirrored by AUTOPLAY false in
            // the intent fallback.
            case CONTEXT_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        // The pending intent from Podcast16206.createPlayPendingIntent, built with
                        // a request code from RequestCodes.next, is handed to the cache service or
                        // put into the AUTOPLAY_INTENT extra.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast16206.createPlayPendingIntent(this, playlist,
                                trackIndex, current.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUrl(), false, true, intent);
                        } else {
                            Intent cintent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cintent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
                                    getCurrentUrl());
                            cintent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY",
                                    true);
                            cintent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT",
                                    intent);
                            startService(cintent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            // Cancel has no intent fallback; without a bound cache service the item is consumed
            // and nothing happens.
            case CONTEXT_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                handled = true;
                break;
            case CONTEXT_PAUSE:
                // Pause is sent only when the service is on this exact track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                handled = true;
                break;
            case CONTEXT_STOP:
                // Stop only needs the service to hold this playlist, whichever track it is on.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;
            case CONTEXT_REWIND:
                // The service is sought to 0 and the playlist's current item, which may differ
                // from the shown one, gets its saved progress zeroed. The bar here is reset only
                // when the shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                handled = true;
                break;
            default:
                // Ids this activity does not define go to the superclass, which sets the return
                // value.
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Runs on every menu rebuild and sets each visibility from scratch. Goto-track needs an active
     * playlist whose current index is neither -1 nor the shown index; the download items follow
     * the same rules as updateDownloadMenuItems, except that cancel is shown for QUEUED too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable / disable goto current item
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlaylistActive && current != -1 && current != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download / cancel / delete
        if (downloadEnabled && cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isDownloadable() && !cacheService.isCacheAvailable(url);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentUrl()));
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so that the update methods can change visibility outside menu
        // callbacks.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    int shareValue = MenuItem.SHOW_AS_ACTION_ALWAYS;
                    shareItem.setShowAsAction(shareValue);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Actions that open another activity only fill in intent; startActivity runs after the switch
     * and marks the item handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                handled = true;
                break;
            // Opens the preferences screen; the new play mode is read in onStart on return.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Same as the context menu rewind: the service goes to 0, the current item's
                // progress is zeroed, and the bar is reset only for the playing track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                handled = true;
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Builds the shared text as the title with artist, album and date in brackets, then
            // the URI. For title "Ep 1", artist "A" and album "B" with no date, the text is "Ep 1
            // (A, B) " followed by the URI. Without a playlist the activity title is shared.
            case R.id.share: {
                String itemText = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        String title = current.title;
                        String artist = current.artist;
                        String album = current.album;
                        String date = current.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            // Title followed by artist, album and date in brackets
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    // A date DateParser cannot read is left out, while the other
                                    // details stay.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    details = details + DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = details + ")";
                        }
                        itemText = title + " " + current.uri;
                    }
                    shareText = itemText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is inserted into the listening_to string and sent as plain text
                // through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            }
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which is reported with a toast
                    // instead.
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackIndex is saved under "Track", the key onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner again into the same container used in onCreate.
        AdLoader.loadBanner(this, ad);
    }

    /**
     * Adds the item only when no item with that id exists yet, so repeated calls for the same code
     * do not duplicate entries. Items go into group 0 with order 0, so the menu keeps the order in
     * which they were added.
     */
    private static void addMenuItem(ContextMenu menu, int code, int id) {
        MenuItem found = menu.findItem(code);
        if (found == null) {
            menu.add(0, code, 0, id);
        }
    }

    /**
     * Every branch except LOADED compares the broadcast's URL with getCurrentUrl and ignores other
     * episodes, so downloads running for other tracks do not touch this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a finished load of one of the two files chosen in onStart or on connect
            // refreshes the menu.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast16206_cache.dat"))) {
                    // Cache file loaded, so update UI
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download in progress, so update the menu items
                // if it's the current episode.
                String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    String current = getCurrentUrl();
                    if (url.equals(current)) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The current file has been downloaded, or it's already
                // in the cache.
                String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // Whether the file was just downloaded or was already cached, the progress bar is
                // hidden and the status reads DOWNLOADED.
                if (url != null && url.length() > 0) {
                    String current = getCurrentUrl();
                    if (url.equals(current)) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        showCacheStatus(CacheState.DOWNLOADED);
                        // Save the playing position, if any, along
                        // with the downloaded state.
                        if (cacheService != null && playlist != null) {
                            // -1 marks that no audio service is bound on this track, in which case
                            // only the DOWNLOADED state is stored and the progress is left as is.
                            int pos = -1;
                            if (isPlayingThisTrack()) {
                                pos = audioService.getPosition();
                            }
                            if (pos != -1) {
                                cacheService.setProgressWithState(url, pos, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(url, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                // status_deleted is shown at once. After 4500 ms it is replaced by PLAYING or
                // PAUSED from the service, or by the cache state when the service is idle or not
                // bound, and the menu items are refreshed.
                String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        // Update state after a delay
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                CacheState state = cacheService.getState(getCurrentUrl());
                                                showCacheStatus(state);
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            CacheState state = cacheService.getState(getCurrentUrl());
                                            showCacheStatus(state);
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears straight away, alongside the status text; it does not
                        // wait for the delayed refresh.
                        Toast.makeText(Podcast16206_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    String current = getCurrentUrl();
                    if (url.equals(current)) {
                        // The status reads CANCELLED and the menu offers the download again.
                        showCacheStatus(CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    String current = getCurrentUrl();
                    if (url.equals(current)) {
                        // Check message
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                        // otherwise the generic ERROR label appears.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URL in the FILE extra, not FROM_URI. The STATUS name
                // goes through CacheState.valueOf, which throws IllegalArgumentException for a
                // name that is not a constant.
                String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (url != null && url.length() > 0) {
                    String current = getCurrentUrl();
                    if (url.equals(current)) {
                        String statusname = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        if (statusname != null) {
                            CacheState state = CacheState.valueOf(statusname);
                            showCacheStatus(state);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the running download of the shown episode through status text and the progress bar,
     * and hides the bar on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Set progress
                String url = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    String current = getCurrentUrl();
                    if (url.equals(current)) {
                        // Both byte counts default to 0; a total of 0 means the size is unknown,
                        // and only the count downloaded so far is shown.
                        long progressBytes = intent
                                .getLongExtra(
                                        "com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES",
                                        0);
                        long totalBytes = intent
                                .getLongExtra(
                                        "com.mivorio.dev476632.app434497.extra.TOTAL_BYTES",
                                        0);
                        if (totalBytes > 0) {
                            String progress = TimeFormatter.formatByteProgress(context,
                                    progressBytes,
                                    totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(progress);
                            // Both values go through TimeFormatter.toProgressValue, so they fit
                            // the bar's int range while keeping the same ratio.
                            int scaledProgressBytes = TimeFormatter
                                    .toProgressValue(progressBytes);
                            int scaledTotalBytes = TimeFormatter
                                    .toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(scaledTotalBytes);
                                downloadProgress.setProgress(scaledProgressBytes);
                                // The bar stays visible until progress reaches the total; with
                                // scaled values 40 of 100 it shows, and at 100 of 100 it hides.
                                int visibility = scaledProgressBytes < scaledTotalBytes ? View.VISIBLE
                                        : View.GONE;
                                downloadProgress.setVisibility(visibility);
                            }
                        } else {
                            String progress = TimeFormatter.formatBytes(context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusText(progress);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String url = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    String current = getCurrentUrl();
                    if (url.equals(current)) {
                        showCacheStatus(CacheState.CANCELLED);
                        // A cancelled download hides the bar and brings the download option back.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    String current = getCurrentUrl();
                    if (url.equals(current)) {
                        // Check message
                        String errorMessage = intent
                                .getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        // Same error handling as the cache receiver, and the progress bar is
                        // hidden as well.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    // Receives playback state, position and track changes
    // from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * State changes count only for player type 2 with a current item, when the shown track is
         * the playlist's current index and the service's item matches it. Any other change shows
         * this episode as not playing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String statename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem current = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                // Check that we're on the right index, and that
                // the file being played also matches
                if (type == 2 && playlist != null && current != null
                        && playlist.getCurrentIndex() == trackIndex
                        && current.isSameAs(playlist.getCurrentItem())) {
                    // This track is playing, so update the buttons
                    // and status from the new state
                    PlaybackState state = PlaybackState.valueOf(statename);
                    // The STATE name goes through PlaybackState.valueOf, which throws for a name
                    // that is not a constant. The mapping matches syncWithService: Preparing
                    // writes buffering text and returns, and any unlisted state returns without
                    // touching the status.
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    CacheState icon = CacheState.NONE;
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        icon = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
                    } else if (state == PlaybackState.Paused) {
                        stopBlink();
                        icon = CacheState.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        icon = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
                    } else if (state == PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem cur = playlist.getItem(trackIndex);
                            if (cur != null) {
                                // If downloadable and not in cache
                                // tell the user we're buffering.
                                if (cur.isDownloadable()) {
                                    boolean isInCache = cacheService != null ? cacheService
                                            .isCacheAvailable(cur.uri) : false;
                                    if (!isInCache) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        return; // So we don't overwrite
                    } else {
                        return;
                    }
                    // Update icon etc
                    showCacheStatus(icon);
                    // Update current track information
                    if (PlaybackState.valueOf(statename) == PlaybackState.Playing) {
                        // Goto-track visibility is recomputed only when playback starts.
                        updateGotoTrackItem();
                    }
                } else {
                    // The state change belongs to another track or player, so this episode is
                    // shown as not playing, with the saved position and the time blinking.
                    resetProgress();
                    // resetProgress zeroes the bar first, then restoreProgress puts back a saved
                    // position, but only when that position is positive.
                    restoreProgress(getCurrentUrl());
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Playback position has changed so reflect that in
                // seekbar and timecurrent
                String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                // Only positions for the shown episode's URL move the bar, and each one is also
                // saved to the cache.
                if (isNowPlaying(url)) {
                    int pos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        String timetext = TimeFormatter.formatTime(pos);
                        setCurrentTimeText(timetext);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(url, pos);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field, so the comparison names the field
                // explicitly. The screen follows the service to its new track only while the
                // service holds this playlist, and a -1 index makes showTrack do nothing.
                int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast16206_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // Errors are shown only while a service is bound; the broadcast carries no URL, so
                // it is not matched against the shown episode.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * A tap on play or on the strip while not playing starts playback with the preferred play
     * mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            String pageTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Pausing is done by pausePlayback, which does nothing unless the service is on this episode.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
}
