/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, share or delete its audio. onStart binds an audio player service and an audio cache
 * service and registers three local broadcast receivers, and onStop releases all of them.
 * showTrack fills the text views for the chosen index and then pulls cache state and saved
 * position. Callbacks from both service connections and broadcasts from the player, the downloader
 * and the cache keep the seek bar, status line, play/pause buttons and menu items in step. The
 * playlist, track index and service references are shared fields, and handlers test them for null
 * or -1 before use.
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
 * Which episode is shown depends on two fields, playlist and trackIndex. The service and receiver
 * fields record what onStart set up, so onStop knows what to tear down. View fields are looked up
 * lazily and may be null before layout inflation or after onStop.
 */
public class Podcast10718_Episode extends MivorioActivity {

    /**
     * Passed to the cache service as its active file, both when it connects and on each later
     * onStart while still bound. The LOADED branch of the cache receiver also compares incoming
     * file names against it.
     */
    private static final String AUDIO_CACHEFILENAME = "audio_cache.dat";

    /**
     * Preloaded by the cache service right after the active file is set. It is the second name the
     * LOADED branch accepts before refreshing the menu items.
     */
    private static final String CACHEFILENAME        = "Podcast10718_cache.dat";


    /**
     * Bundle key that onSaveInstanceState writes trackIndex under and onCreate reads back, so the
     * same episode returns after recreation.
     */
    private static final String STATE_TRACK = "Track";




    /**
     * Item ids for the long-press menu. onCreateContextMenu adds entries under these ids,
     * onContextItemSelected switches on them, and addMenuItem uses them to avoid adding the same
     * entry twice.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Episode list shared with the audio service. When the service already holds an equal list,
     * its instance replaces this one, so getCurrentIndex here follows the player. It stays null
     * until onStart, onNewIntent or the service connection supplies one.
     */
    private Playlist playlist;
    /**
     * Filled once in onCreate from AppUtils.getActivityIndex. showTrack passes it to
     * AppUtils.getAppName when building a title string.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode, or -1 when none is shown. showTrack only stores an index for
     * which the playlist returned an item. onSaveInstanceState persists it and onCreate restores
     * it.
     */
    private int trackIndex = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar with an
     * icon or removed from the menu.
     */
    private boolean showShareOption = true;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * delivers a service. onStart binds only when both are false, so a start that happens while a
     * bind is pending does not bind a second time.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService cacheService;
    /**
     * cacheBound is set as soon as the connection callback runs. cacheBindRequested stops onStart
     * from binding again while the first request is still pending.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Starts as STREAM and is replaced on every onStart by the user's preference. The play button
     * and the context menu's Play entry pass it to playItem.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Toggled by each blink timer tick. It chooses whether the current-time text is shown or
     * hidden on the next tick, which makes the text flash while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Last toolbar swatch colour that onToolbarSwatchReady received, used as the background of the
     * controls and the header.
     */
    private int swatchColor;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists. Every updater checks for
     * null before toggling visibility.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Static switch shared by all instances. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu offers no download entries.
     */
    private static boolean cacheEnabled = true;





    /**
     * One checker shared by every instance of the activity, because the field is static.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Delegates the reachability test to the shared checker, passing this activity and a fixed
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reads the parent class names from a string-array resource, so the list can change without
     * code changes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }









    /**
     * Created while the activity is being constructed on the main thread, so posted runnables run
     * on the UI thread. The DELETED branch of the cache receiver uses it to restore the status
     * text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Colour applied to the play/pause icons and the time, status, track and date texts. applyTint
     * replaces it, and keeps the previous value when the toolbar theme attribute cannot be
     * resolved.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Builds the controls and wires the buttons but does not bind any service; binding waits for
     * onStart. A restored track index is kept in trackIndex, and onStart then shows it because it
     * is no longer -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Podcast10718_activity_title);


        // Swaps the stub's layout for the episode controls before inflating it. An inflated id of
        // -1 (View.NO_ID) lets the inflated root keep the id from its own layout. If inflation
        // returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found by updatePlayPauseButtons, so they are looked up
        // only when still null. Each one gets a click listener and is registered so that a long
        // press opens the menu built in onCreateContextMenu.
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
        // The container around the buttons also opens the context menu. updatePlayPauseButtons
        // later sets its click listener to play or pause, depending on the playback state.
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }



        // Resolved only while the field still has its initial -1, so a value set earlier is never
        // replaced.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast10718");
        }



        // A saved index is restored before any intent extra is read. The intent branch below runs
        // only when no index was restored, so a saved episode takes priority over the launch
        // request.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(STATE_TRACK);

            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                // The launching intent may name an episode by index. -1 is the default when the
                // extra is absent, and showTrack then finds no item and leaves the screen
                // unchanged.
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast10718_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }


        // Requests a banner ad for the content layout. onDelayedAdLoad requests one again later
        // for the same layout.
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Ensure hardware volume keys control media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xFFFFFFFF equals -1 as a Java int, so applyTint takes its theme branch. It reads the
        // text colour from the toolbar theme instead of applying the literal, until
        // onToolbarSwatchReady supplies a colour.
        applyTint(0xFFFFFFFF);
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Plays the shown episode in the play mode that onStart read from the preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playItem(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Forwards to pausePlayback, which does nothing unless the service is on this playlist and on
     * the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Only the track index is saved. The playlist is fetched again from
     * Podcast10718_PlaylistManager in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_TRACK, trackIndex);
    }



    /**
     * Returns without any change when there is no playlist or the index yields no item, so an
     * out-of-range or -1 index leaves the current episode on screen. Otherwise it stores the
     * index, fills the title, position, date and description views, and then syncs the cache
     * status, download bar, seek range, saved progress, menu items and playback controls.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        this.trackIndex = trackIndex;
        String title = currentItem.title;
        String description = currentItem.description;
        String dateText = "";

        // A date that DateParser can read is shown relative to now, at minute resolution with
        // abbreviated units and months. A date it cannot read is shown as the raw string. An empty
        // or null date leaves dateText empty, and the date view is hidden.
        if ((currentItem.date != null) && currentItem.date.length() > 0) {
            Date date = DateParser.parse(currentItem.date);
            Date now = new Date();

            if (date != null) {
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateText = relativeTime.toString();
            } else {
                dateText = currentItem.date;
            }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        String number_of_tracks = null;
        textView = (TextView)findViewById(R.id.track_text);
        if ((this.trackIndex != -1) && (playlist != null)) {
            // The one-based position goes into the x_of_y string. For example, index 0 in a
            // 12-item playlist passes 1 and 12. The view is hidden when no index is stored.
            number_of_tracks = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());

            if (textView != null) {
                textView.setText(number_of_tracks);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)findViewById(R.id.date_text);
        if ((dateText != null) && (dateText.length() > 0)) {
            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description text. An empty, non-null description is
            // set as is.
            if ((description != null)) {
                textView.setText(description);
            } else {
                String default_description = getString(R.string.no_description);
                textView.setText(default_description);
            }
        }

        // artist is an empty literal here, so the length test below fails and the artist heading,
        // divider and text are hidden.
        String artist = "";

        TextView heading = (TextView)findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Shows the cache state for this uri. This needs the cache service; before it binds, the
        // status text stays as it was until the connection callback calls updateStatus.
        updateStatus(currentItem.uri);
        // The download bar stays visible only while this uri is downloading. Without a cache
        // service, getDownloadStatus returns NONE, so the bar is hidden.
        if (getDownloadStatus(currentItem.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Durations are in seconds, but the seek bar works in milliseconds to match the positions
        // from the audio service. A 95-second item gets a maximum of 95000. A zero duration leaves
        // the previous range and total time in place until setupSeekBar reads the real duration
        // from the service.
        if (currentItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(currentItem.duration * 1000);
            }
        }
        // Moves the bar to the stored position for this uri. This happens before
        // refreshPlaybackUi, which replaces it with the live position if the service is playing
        // this track.
        restoreProgress(currentItem.uri);

        // Menu visibility depends on the new trackIndex, so both updaters run after the index
        // changes.
        updateGoToTrackItem();
        updateMenuItems();

        refreshPlaybackUi();
        String analyticsTitle = getActivityTitleForAnalytics();
        String actionTitle = "Podcast (";
        actionTitle = actionTitle + AppUtils.getAppName(this, podcastId);
        actionTitle = actionTitle + ")";

    }

    /**
     * A colour of -1 means the tint comes from the toolbar theme's text colour. If the theme
     * attribute does not resolve, the previous tintColor is kept. SRC_IN recolours each icon's
     * visible pixels and keeps its shape and alpha. The same colour is applied to the time,
     * status, track and date texts.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int toolbarResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarResId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }
    /**
     * ServiceBinder exposes the service through a reference that can be empty. In that case,
     * nothing is marked bound and the screen keeps showing stored progress.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = ((AudioService)binder.serviceReference.get());

            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // The seek bar can show live values only now that the service exists. Before this,
            // onStart's setupSeekBar call returned early.
            setupSeekBar();
            // Reconciles the two playlists. An empty service list receives ours. An equal list
            // replaces ours with the service's instance. A different list is replaced only when it
            // is not Preparing, Playing or Paused, so a connection never interrupts another list
            // that is playing or paused.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                } else if ((currentPlaylist.state != PlaybackState.Preparing) && (currentPlaylist.state != PlaybackState.Playing) && (currentPlaylist.state != PlaybackState.Paused)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-current-track item depends on the service's playlist, so the menu is
                // rebuilt now that the service is known.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on the item this screen shows, the current time
                    // starts blinking, as it would after a Paused broadcast.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if ((playlistItem != null) && playlistItem.isSameAs(serviceItem)) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {

                // With no playlist of its own, the screen adopts the service's list. This happens
                // only if the list is non-empty, the player type is 2, and the list names this
                // activity's class or its class name contains the list's owner name. It then shows
                // the service's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String activityName = getClass().getName();
                        if (activityName.equals(currentPlaylist.activityClassName) || activityName.contains(currentPlaylist.ownerName)) {

                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears the service reference so every handler falls back to its no-service path until a
        // new bind connects.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * cacheBound is set before the null check, so onStop still unbinds even when the binder held
     * no service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = ((AudioCacheService)binder.serviceReference.get());
            cacheBound = true;
            if (cacheService == null) {
                return;
            }

            // The active file is chosen before the other file is preloaded, matching the order
            // used in onStart when the service is already bound.
            cacheService.setActiveFile(AUDIO_CACHEFILENAME);
            cacheService.preloadFile(CACHEFILENAME);
            if (playlist != null) {
                AudioItem currentAudioItem;
                currentAudioItem = playlist.getItem(trackIndex);

                if (currentAudioItem != null) {
                    updateStatus(currentAudioItem.uri);

                    // The stored position is applied only when the audio service is not on this
                    // same track. Otherwise the live position shown by setupSeekBar would be
                    // replaced with an older saved value.
                    boolean isTrackPlaying = false;
                    if (audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) && (audioService.trackIndex == trackIndex)) {
                            isTrackPlaying = true;
                        }
                    }
                    if (!isTrackPlaying) {

                        restoreProgress(currentAudioItem.uri);
                    }
                }
                updateMenuItems();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. The timer starts while
     * playback of the shown item is paused, and stopBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run()
        {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (!blinkVisible);
            }
        }
    });
    /**
     * Runs every 1000 ms while the service plays, reposting itself on the seek bar. It stops when
     * playback pauses or stops, or when onStop nulls the seek bar. The bar moves only when the
     * service is on this playlist and track, so another episode's progress never appears here.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null) {
                return;
            }
            if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {

                boolean currentTrack = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((playlist != null) && (playlist.isSamePlaylist(currentPlaylist)) && (audioService.trackIndex == trackIndex))
                    currentTrack = true;
                }
                if (currentTrack) {
                    int seekPosition = audioService.getPosition();
                    // A zero or negative position shows as 0:00 with the bar at the start.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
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
     * True whenever the service holds an equal playlist, whether it is playing, paused or stopped.
     * It does not check the playback state.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null) {
            return false;
        }
        if ((playlist == null) || !(playlist.isSamePlaylist(audioService.getPlaylist()))) {
            return false;
        }
        return true;
    }

    /**
     * Adds a second test to isPlaylistPlaying: the service's track index must also be the shown
     * one. Like that method, it does not check whether audio is actually running.
     */
    private boolean isPlayingCurrent() {
        if (audioService == null) {
            return false;
        }
        if ((playlist == null) || !(playlist.isSamePlaylist(audioService.getPlaylist())) || (audioService.trackIndex != trackIndex)) {
            return false;
        }
        return true;
    }

    /**
     * Compares the playlist's own current index with the shown one. The service is not consulted,
     * so this works before binding.
     */
    private boolean isCurrentTrack() {
        if (playlist == null) {
            return false;
        }
        return (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * A null or empty name never matches, even when no episode is shown.
     */
    private boolean isCurrentFile(String currentFile) {
        return (currentFile != null) && (currentFile.length() > 0) && (currentFile.equals(getCurrentFile()));
    }


    /**
     * The playlist and track are settled first. The services are then bound, and the receivers
     * registered. setupSeekBar runs last but returns early until the audio service connects, at
     * which point the connection callback calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();


        if (playlist == null) {
            playlist = Podcast10718_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int newTrackIndex;

            // A saved or previously shown index takes priority. Otherwise the intent extra is
            // used, and showTrack is skipped when the extra is absent.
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

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent carries player type 2, the same value that the receivers and the
        // connection callback compare against.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // If it is already bound, only the active and preloaded files are set again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound && (cacheService != null)) {
            cacheService.setActiveFile(AUDIO_CACHEFILENAME);
            cacheService.preloadFile(CACHEFILENAME);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
            }
        }

        setupSeekBar();
    }

    /**
     * A swatch of -1 leaves the backgrounds unchanged. The text colour is applied either way, and
     * a text colour of -1 makes applyTint fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyTint(textColor);
    }
    /**
     * setIntent makes later getIntent calls see the new extras. The playlist is replaced only when
     * the manager has one, and the track changes only when the intent names an index.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            int trackIndex;
            Playlist intentPlaylist = Podcast10718_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * The four item references are kept so that onPrepareOptionsMenu, updateMenuItems and
     * updateGoToTrackItem can toggle them without searching the menu. The share item is either
     * pinned with an icon or removed. The three-argument super call is the base class's own
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Visibility is recomputed on every preparation. Go-to-current appears only when the service
     * holds our list and its current index is set and differs from the shown one. Download appears
     * only for a downloadable item that is not cached and whose state allows it. Cancel appears
     * only while the item is queued or downloading, and Delete only when a cached copy exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist == null) || (audioService == null)) {
                goToCurrentTrackItem.setVisible(false);
            } else {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackId = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(playlistPlaying && (currentTrackId != -1) && (currentTrackId != trackIndex));
            }
        }

        if ((!cacheEnabled) || (cacheService == null) || (playlist == null)) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            boolean isAvailable = false;
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isDownloadable() && (!cacheService.isCacheAvailable(file))) {
                isAvailable = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(isAvailable && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isAvailable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentFile()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A download is refused when there is no cache service, or when the file is already QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING. Every other state, such as NONE, CANCELLED or ERROR,
     * allows a new download.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getState(file);
        if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING) || (status == CacheState.DOWNLOADED) || (status == CacheState.PLAYING)) {
            return false;
        }
        return true;
    }

    /**
     * Used for the cancel entries. Both queued and active downloads count, so a download can be
     * cancelled before it starts.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getState(file);
        if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING)) {
            return true;
        }
        return false;
    }

    /**
     * Narrower than isQueuedOrDownloading: only an active download counts. updateMenuItems uses it
     * for the cancel item.
     */
    private boolean isDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getState(file);
        if (status == CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch(itemId) {
        case R.id.goto_current_track:
            // message starts at -1 and is given a string id on both failure paths before the
            // toast. A successful jump returns before the toast is shown.
            int message = -1;
            if (playlist == null) {
                message = R.string.error_no_playlist;
            } else {
                int trackId = playlist.getCurrentIndex();
                if (trackId == -1) {
                    message = R.string.no_current_track;
                } else {
                    showTrack(trackId);
                    return true;
                }
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return true;

        // The seek goes to the service's current item, which may differ from the shown one. That
        // item's saved progress is set to zero. The bar and time label here reset only when the
        // shown track is the one playing.
        case R.id.rewind:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if ((cacheService != null) && (playlist != null)) {
                    AudioItem item1 = playlist.getCurrentItem();
                    if (item1 != null) {
                        cacheService.setProgress(item1.uri, 0);
                    }
                }
                if ((getSeekBar() != null) && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        // Stopping goes through a STOP intent to the service, not a direct call. It is sent only
        // when the service holds this playlist.
        case R.id.stop:
            if (isPlaylistPlaying()) {
                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        // With a bound cache service the download starts directly. Otherwise a DOWNLOAD intent
        // carries the uri and autoplay false, and startService creates the service if needed.
        case R.id.download:
            if (cacheService != null) {
                cacheService.startDownload(getCurrentFile(), false);
            } else {
                Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                startService(intent);
            }

            return true;

        // Unlike download and delete, cancel has no intent fallback and does nothing until the
        // cache service is bound.
        case R.id.cancel_download:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }
            return true;

        // Deletion follows the same pattern as download: a direct call when bound, a DELETE intent
        // with the uri otherwise.
        case R.id.delete:
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentFile());
            } else {
                Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;

        // Builds the shared text as the title with artist, album and date in parentheses, followed
        // by a space and the uri. For example, title "Ep 5" with only album "Show" gives "Ep 5
        // (Show) " plus the uri. With no playlist, the activity title is shared. With a playlist
        // but no item, the shared title is empty.
        case R.id.share: {
                String title = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String itemTitle = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String itemDate = currentItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasItemDate = (itemDate != null) && (itemDate.length() > 0);

                        if (hasArtist || hasAlbum || hasItemDate) {
                            title = itemTitle + " (";
                            if (hasArtist) {
                                title = title + artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }

                                if (hasItemDate) {
                                    Date date = DateParser.parse(itemDate);
                                    if (date != null) {
                                        // The date is reformatted as an abbreviated absolute date.
                                        // A date that does not parse is left out, while the
                                        // surrounding commas and parentheses still depend on the
                                        // has-flags.
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasItemDate) {
                                    Date date = DateParser.parse(itemDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasItemDate) {
                                Date date = DateParser.parse(itemDate);
                                if (date != null) {
                                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = title + ")";
                        } else {
                            title = itemTitle;
                        }
                        title = title + " ";
                        shareText = title + currentItem.uri;
                    }
                    title = shareText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and sent as plain text
                // through the system chooser for ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                Intent intent = shareIntent;

                startActivity(intent);
                return true;
            }

        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The header is always set, but entries are added only when the cache service and playlist are
     * present. A cached or non-downloadable item offers Play, Pause and Stop. Otherwise the menu
     * offers download, cancel and stream entries, plus Pause and Stop while this track is active.
     * Rewind and Delete follow from the bar position and the cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService == null) || (playlist == null)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);

        if ((item == null) || (!item.isDownloadable()) || cacheService.isCacheAvailable(getCurrentFile())) {
            // With no service, isPlayingCurrent returns false, so the negated test is true and the
            // or short-circuits. Play is added without touching the null service.
            if (audioService == null) {
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            if (cacheEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered unless the file is already STREAMING, DOWNLOADING, DOWNLOADED,
            // PLAYING or PAUSED.
            String file = getCurrentFile();
            boolean show = false;
            if (cacheService != null) {
                CacheState status = cacheService.getState(file);
                show = (status != CacheState.STREAMING) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING) && (status != CacheState.PAUSED);
            }
            if (show) {
                addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
            }
            // isPlayingCurrent is false when audioService is null, so the and short-circuits
            // before audioService is dereferenced.
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind is offered only after the bar has moved past zero, whether from live playback or
        // a restored position.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (cacheService.isCacheAvailable(getCurrentFile())) {
            addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Skips an id already in the menu, so one entry never appears twice even if two branches ask
     * for it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int title)    {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, title);
        }
    }

    /**
     * Mirrors the options menu for the shared actions. Play uses the preferred mode, Stream forces
     * STREAM, and Download and Play passes a PendingIntent to the cache service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PlayMode playerType;
        Intent intent;

        switch (item.getItemId()) {
        case CONTEXT_MENU_PLAY:
            playItem(playMode);
            getActivityTitleForAnalytics();
            return true;

        case CONTEXT_MENU_PAUSE:
            // Pause requires the service to be on the shown track, so a long press here never
            // pauses a different episode.
            if (isPlayingCurrent()) {
                pausePlayback();
            }
            return true;

        case CONTEXT_MENU_STOP:
            if (isPlaylistPlaying()) {
                intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case CONTEXT_MENU_REWIND:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if ((cacheService != null) && (playlist != null)) {
                    AudioItem item1 = playlist.getCurrentItem();
                    if (item1 != null) {
                        cacheService.setProgress(item1.uri, 0);
                    }
                }
                if ((getSeekBar() != null) && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        case CONTEXT_MENU_STREAM:
            playerType = PlayMode.STREAM;
            playItem(playerType);
            getActivityTitleForAnalytics();
            return true;

        // RequestCodes.next gives each PendingIntent its own request code, so the system does not
        // merge it with earlier play intents. With a bound service the intent goes straight to
        // startDownload. Otherwise it travels as an extra with autoplay true.
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(trackIndex);
                if (item1 != null) {
                    int requestCode = RequestCodes.next();
                    PendingIntent intent1 = Podcast10718.buildPlayPendingIntent(this, playlist, trackIndex, item1.title, requestCode);
                    if (cacheService != null) {
                        cacheService.startDownload(getCurrentFile(), false, true, intent1);
                    } else {
                        Intent downloaderIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        downloaderIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                        downloaderIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                        downloaderIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", intent1);
                        startService(downloaderIntent);
                    }
                    getActivityTitleForAnalytics();
                }
            }
            return true;

        case CONTEXT_MENU_DOWNLOAD:
            if (cacheService != null) {
                cacheService.startDownload(getCurrentFile(), false);
            } else {
                Intent downloaderIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloaderIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                downloaderIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                startService(downloaderIntent);
            }

            return true;

        case CONTEXT_MENU_CANCEL_DOWNLOAD:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }
            return true;

        case CONTEXT_MENU_DELETE:
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentFile());
            } else {
                Intent downloaderIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                downloaderIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                startService(downloaderIntent);
            }
            return true;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Repeats the banner request from onCreate when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * finish runs before the default handling, so the activity is closed even if the base
     * implementation does more.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The cache is asked to save first, while cacheService is still set. Then both services are
     * unbound, the three receivers are unregistered, and the status and seek bar references are
     * dropped. A null seekBar stops progressUpdater at its first check, and the views are looked
     * up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        // A bind that is still pending is also released, because unbindService accepts a
        // connection whose bind has not delivered yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Dropping seekBar makes any posted progressUpdater return at its null check instead of
        // updating a stopped screen.
        statusText = null;
        seekBar = null;
    }

    /**
     * Stops the blink timer so it does not keep toggling the time text after the activity is gone.
     */
    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * The base class should not apply its own window colour for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Marks this screen as a detail screen for the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The base class shows a toolbar for this screen; onCreate sets its title.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Supplies the layout the base class inflates, which holds the controls stub and all the views
     * looked up here.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns the activity title string as the name reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast10718_activity_title);
    }

    /**
     * Fixed type label reported to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Cases are tried in order. A local file or asset plays directly. A live stream or a
     * non-downloadable item does nothing. A missing cache service shows a toast. A cached copy
     * plays, STREAM mode streams, and otherwise the file is downloaded with autoplay.
     */
    private void playItem(PlayMode playerType) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist before any PLAY intent is sent, so the TRACK_INDEX extra
        // refers to this list.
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
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            // The bar position in milliseconds becomes the SEEK_TO extra and is also saved as this
            // uri's progress, so playback resumes where the bar shows.
            int seekPosition = getSeekProgress();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekPosition);
            }
            setStatusText(CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        if (item.isLiveStream() || !item.isDownloadable()) {
            return;
        }

        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (cacheService.isCacheAvailable(item.uri)) {
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            // The status reads STREAMING only when the service is already streaming this same
            // file. Otherwise the cached copy is reported as PLAYING.
            setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        if (playerType == PlayMode.STREAM) {
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            // Reversed test: PLAYING is shown only when the service already plays this file from
            // cache, and STREAMING otherwise.
            setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheState.PLAYING : CacheState.STREAMING);
            startAudioService(intent);
            return;
        }

        // Otherwise download the file first and play it when done
        if (canDownload(item.uri)) {
            String file = item.uri;
            if ((file != null) && (file.length() > 0)) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setProgress(item.uri, getSeekProgress());
                    if (!cacheService.startDownload(file, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and shown track. The cache state is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService == null) {
            return;
        }
        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex)) {

            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * The service is started so that it outlives the binding. Binding happens only when not yet
     * bound; once bound, just the seek bar is refreshed for the new playback.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Starting the blink timer makes the current-time text flash; this is used while the shown
     * item is paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time text visible, so a tick that had hidden the text does
     * not leave it hidden. This needs currentTimeText to have been looked up.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at zero and the time label at 0:00; the total time and maximum are left as they
     * are.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * When the service is prepared on this exact track, the bar takes the live duration and
     * position, and progressUpdater starts if playing. Otherwise it shows the cache's stored
     * position for this uri, or zero. The seek listener is attached again and the play/pause
     * buttons are synced either way.
     */
    private void setupSeekBar() {
        String currentTimeString;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }
        AudioItem item = null;
        boolean currentTrack = false;
        Playlist currentPlaylist = audioService.getPlaylist();
        if ((playlist != null) && (playlist.isSamePlaylist(currentPlaylist)) && (audioService.trackIndex == trackIndex)) {
            currentTrack = true;
        }
        if (audioService.isPrepared() && currentTrack) {
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                currentTimeString = TimeFormatter.formatTime(seekPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeString = "0:00";
            }
            setCurrentTime(currentTimeString);
            // seekPosition is reused for the duration in milliseconds; a zero or negative duration
            // shows 0:00 as the total.
            seekPosition = audioService.getDuration();
            currentTimeString = "0:00";
            if (seekPosition > 0) {
                currentTimeString = TimeFormatter.formatTime(seekPosition);
            }
            setTotalTime(currentTimeString);
            // Polling starts only while audio is playing; a paused track shows a fixed position.
            if (audioService.isPlaying()) {

                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if ((cacheService != null) && (item != null)) {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    currentTimeString = TimeFormatter.formatTime(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTime(currentTimeString);
            } else {
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {}

            // Only user drags count. The service seeks only when it is on this track, but the time
            // label and the saved progress update either way. A drag on an idle episode thus sets
            // where the next play starts, because playItem reads the bar position.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || (audioService == null)) {
                    return;
                }
                boolean currentTrack = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((playlist != null) && (playlist.isSamePlaylist(currentPlaylist)) && (audioService.trackIndex == trackIndex)) {
                        currentTrack = true;
                    }
                }
                if (currentTrack) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatTime(progress));
                if (cacheService != null) {
                    cacheService.setProgress(getCurrentFile(), progress);
                }
            }
        });
        // The pause button shows only when the service plays the shown track; any other state
        // shows Play.
        updatePlayPauseButtons((audioService.isPlaying() && currentTrack));
    }

    /**
     * Exactly one of play and pause is visible. The container's click switches to the listener
     * that matches, so tapping anywhere in it plays or pauses.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each text setter looks up its view on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatusText(CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheState.STOPPED) || (status == CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or item. Callers
     * compare broadcasts against it, so non-matching broadcasts are ignored.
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

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the service's current state directly, following the same branches as the
     * STATE_CHANGED handler. When the service is not on the shown track, it shows Play and stops
     * blinking.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (!isPlayingCurrent()) {
            updatePlayPauseButtons(false);
            stopBlink();
            return;
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);

        PlaybackState state = audioService.getPlaybackState();
        if (state == PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            CacheState cacheState = CacheState.PLAYING;
            // Playing uses the cache's own state when it has one. A downloaded file therefore
            // reads DOWNLOADED, and PLAYING is shown only when the cache reports NONE.
            cacheState = resolveCacheStatus(getCurrentFile(), cacheState);
            setStatusText(cacheState);
        } else if (state == PlaybackState.Paused) {
            startBlink();
            CacheState cacheState = CacheState.PAUSED;
            setStatusText(cacheState);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            CacheState cacheState = CacheState.STOPPED;
            cacheState = resolveCacheStatus(getCurrentFile(), cacheState);
            setStatusText(cacheState);
        } else if (state == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                // The buffering message appears only for a downloadable item without a cached
                // copy; local or cached items keep their previous status.
                if ((currentItem != null) && currentItem.isDownloadable() && ((cacheService == null) || !cacheService.isCacheAvailable(currentItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }





    /**
     * The menu is invalidated only when visibility actually changes, so repeated calls from
     * showTrack and Playing broadcasts do not rebuild it needlessly.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Only a positive stored value moves the bar. A zero or missing value leaves the bar where it
     * is.
     */
    private void restoreProgress(String file) {
        if (cacheService == null) {
            return;
        }
        int progressMillis = cacheService.getProgress(file);
        if ((progressMillis > 0) && (getSeekBar() != null)) {
            seekBar.setProgress(progressMillis);
            setCurrentTime(TimeFormatter.formatTime(progressMillis));
        }
    }

    /**
     * For example, a cache state of DOWNLOADED replaces a default of PLAYING. With no service or a
     * NONE state, the default is returned.
     */
    private CacheState resolveCacheStatus(String currentFile, CacheState defaultStatus) {
        CacheState status = CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getState(currentFile);
        }
        if (status == CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Without a cache service, the status line keeps its current text.
     */
    private void updateStatus(String file) {
        if (cacheService != null) {
            CacheState status = cacheService.getState(file);
            setStatusText(status);
        }
    }

    /**
     * Returns the bar position in milliseconds, or 0 when there is no seek bar, so playback then
     * starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Reports NONE when no cache service is bound; showTrack then hides the download bar.
     */
    private CacheState getDownloadStatus(String file) {
        if (cacheService != null) {
            CacheState status = cacheService.getState(file);
            return status;
        }
        return CacheState.NONE;
    }

    /**
     * Looks the bar up again after onStop has cleared the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Each item's visibility is compared with what it should be. Changes are gathered and the menu
     * is invalidated once at the end. Without a cache service or playlist, all three cache items
     * are hidden.
     */
    private void updateMenuItems() {
        boolean supportInvalidateOptionsMenu = false;
        if ((cacheService != null) && (playlist != null)) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasCache = (item != null) && item.isDownloadable() && (!cacheService.isCacheAvailable(file));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = hasCache && canDownload(file);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    supportInvalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = hasCache && isDownloading(file);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    supportInvalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = cacheService.isCacheAvailable(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    supportInvalidateOptionsMenu = true;
                }
            }
        } else {
            boolean visible;
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                if (visible) {
                    downloadItem.setVisible(false);
                    supportInvalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                if (visible) {
                    cancelDownloadItem.setVisible(false);
                    supportInvalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                if (visible) {
                    deleteItem.setVisible(false);
                    supportInvalidateOptionsMenu = true;
                }
            }
        }
        if (supportInvalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles player broadcasts. State changes update the buttons, blink and status. Position
     * changes move the bar and save progress. Track changes follow the player to the next episode,
     * and errors update the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                // A broadcast applies only when it is for player type 2, carries an item, the
                // playlist's current index is the shown track, and the item matches the playlist's
                // current item. Any other broadcast returns the screen to its idle look with the
                // stored progress.
                if ((playerType != 2) || (playlist == null) || (currentItem == null) || (playlist.getCurrentIndex() != trackIndex) || !currentItem.isSameAs(playlist.getCurrentItem())) {

                    resetSeekBar();
                    restoreProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    stopBlink();
                    return;
                }
                // The STATE extra must be the exact name of a PlaybackState constant, or valueOf
                // throws.
                PlaybackState state = PlaybackState.valueOf(value);
                updatePlayPauseButtons(state == PlaybackState.Playing);
                CacheState cacheState = null;
                if (state == PlaybackState.Playing) {
                    setupSeekBar();
                    stopBlink();
                    cacheState = CacheState.PLAYING;
                    cacheState = resolveCacheStatus(getCurrentFile(), cacheState);
                } else if (state == PlaybackState.Paused) {
                    startBlink();
                    cacheState = CacheState.PAUSED;
                } else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    cacheState = CacheState.STOPPED;
                    cacheState = resolveCacheStatus(getCurrentFile(), cacheState);
                } else if (state == PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem currentPlaylistItem = playlist.getItem(trackIndex);
                        if ((currentPlaylistItem != null) && currentPlaylistItem.isDownloadable() && ((cacheService == null) || !cacheService.isCacheAvailable(currentPlaylistItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                if (cacheState != null) {
                    setStatusText(cacheState);
                }
                // Only Playing refreshes the go-to-current item, because playback may have moved
                // to another track of the same list.
                if (PlaybackState.valueOf(value) == PlaybackState.Playing) {
                    updateGoToTrackItem();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. A matching one moves the bar and is saved
                // as progress, so the episode resumes there later.
                String currentFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(currentFile)) {
                    int progress = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(currentFile, progress);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text changed - do nothing
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the player to a new track only when the service holds this
                // playlist and the index differs from the shown one.
                int trackId = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (trackId != trackIndex && isPlaylistPlaying()) {
                    showTrack(trackId);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action) && (audioService != null)) {
                setStatusText(CacheState.ERROR);
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown uri only. Progress updates the status text and
     * the download bar; cancellation and errors hide the bar and refresh the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    // stringId holds the bytes received so far and i the total, with 0 as the
                    // default when an extra is absent.
                    long stringId = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long i = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

                    // With a known total, both counts pass through the same conversion before the
                    // int casts, so the bar's maximum and progress share one scale. The bar hides
                    // once progress reaches the total.
                    if (i > 0) {
                        String text = TimeFormatter.formatByteProgress(context, stringId, i, context.getString(R.string.downloading_x_of_y_bytesize));

                        setStatusMessage(text);
                        stringId = TimeFormatter.toProgressValue(stringId);
                        i = TimeFormatter.toProgressValue(i);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax((int)i);
                            downloadProgress.setProgress((int)(stringId));
                            downloadProgress.setVisibility((stringId < i) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // An unknown total shows only the bytes received, and the bar is left
                        // unchanged.
                        String text = TimeFormatter.formatBytes(context, stringId, context.getString(R.string.downloading_x_bytesize));

                        setStatusMessage(text);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    CharSequence text = null;
                    // An error message from the downloader is wrapped in error_message; without
                    // one, the generic ERROR label is shown.
                    String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        text = context.getString(R.string.error_message, message);
                        setStatusMessage(text.toString());
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache broadcasts for the shown uri. Completion, deletion, cancellation, errors and
     * state changes update the status line and the menu items; LOADED reacts to the two cache file
     * names.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {

                    // The download bar is hidden and the menu is refreshed before the state is
                    // written, so Delete appears and Download disappears.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
                        // -1 marks "no position for this track". When the service holds this
                        // track, its current position is stored together with the DOWNLOADED
                        // state. Otherwise, only the state changes.
                        int seekPosition = -1;
                        if ((audioService != null) && isPlayingCurrent()) {
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            cacheService.setProgressWithState(fromUri, seekPosition, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
                        int seekPosition = -1;
                        if ((audioService != null) && isPlayingCurrent()) {
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            cacheService.setProgressWithState(fromUri, seekPosition, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    // Shows the deleted message at once, then after 4500 ms restores a status from
                    // the live player or the cache. The menu is refreshed at that point, not
                    // immediately.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentFile()));
                                    }
                                }
                                else if (cacheService != null) {
                                    setStatusText(cacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast uses the activity as context, so it appears even though the status
                    // change is delayed.
                    Toast.makeText(Podcast10718_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // The cache's own cancellation shows CANCELLED but, unlike the downloader's,
                // leaves the download bar as it is.
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    CharSequence text = null;
                    String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        text = context.getString(R.string.error_message, message);
                        setStatusMessage(text.toString());
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The STATUS extra must name a CacheState constant, because valueOf throws on any
                // other value; a null status is skipped.
                String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile()))) {
                    String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (status != null) {
                        CacheState cacheState = CacheState.valueOf(status);
                        setStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // A cache file finished loading; only the two names this screen uses trigger a
                // menu refresh.
                if ((fileName != null) && ((fileName.equals(AUDIO_CACHEFILENAME)) || (fileName.equals(CACHEFILENAME)))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // A download began for the shown uri, so Download and Cancel change visibility.
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    updateMenuItems();
                }
            }
        }
    }
}
