/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stream, download, cancel, delete and share it. In onStart the activity takes the playlist from
 * Podcast16235_PlaylistManager, binds to the audio playback service and the audio cache service,
 * and registers three local broadcast receivers; onStop unbinds them and drops those references.
 * Until a binding completes, the service fields are null, so the helpers hide menu items or send
 * actions through startService intents instead. loadTrack is the central refresh: it sets
 * trackIndex and redraws title, date, description, times, status and menu state for that playlist
 * item. Playback state then comes back through STATE_CHANGED, POSITION_CHANGED and TRACK_CHANGED
 * broadcasts and a self-reposting one-second progress runnable, while cache and downloader
 * broadcasts update the status line, progress bar and menu items only when their URI equals the
 * displayed track's URI.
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

/*
 * Podcast episode detail activity
 */

public class Podcast16235_Episode extends MivorioActivity {
    /**
     * Class-wide switch read by onPrepareOptionsMenu and onCreateContextMenu. When false, the
     * options menu hides Download, Cancel and Delete together, and the context menu leaves out its
     * two download entries. Being static, it is shared by every instance of this activity.
     */
    private static boolean downloadEnabled = true;

    // access checker
    private static MivorioActivity.ParentChecker accessChecker = new MivorioActivity.ParentChecker();

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are added with group 0 by addMenuItem and matched in onContextItemSelected. They
     * must stay distinct from each other, because addMenuItem skips any id that the menu already
     * holds.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // instance data
    int podcastId = -1;
    /**
     * A value of -1 means no track is shown yet. loadTrack changes it only after the playlist
     * returns an item for the new index. It is saved under the key Track and read back in
     * onCreate.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM but is overwritten in every onStart with the preferred mode. The Play
     * button and the context Play entry pass it to startPlayback, while the context Stream entry
     * always passes STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the receivers,
     * so those calls depend on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These stay null until onCreateOptionsMenu runs, which can happen after loadTrack or a
     * service callback. For that reason every method that toggles them checks for null first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by hideDownloadProgress and by the downloader PROGRESS handler, so it is
     * only found once one of those runs.
     */
    private ProgressBar downloadProgress;

    // Player controls
    private SeekBar seekBar;
    /**
     * timeCurrent is filled in lazily by setCurrentTime. startBlinking and the blink runnable do
     * nothing while it is null, so blinking cannot begin before some time text has been set.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * audioServiceConnecting is set just before bindService, and audioServiceBound only once the
     * connection hands back a non-null service. onStart checks both flags so it does not start a
     * second bind while one is pending. onStop unbinds if either flag is set.
     */
    private boolean audioServiceBound;
    private boolean audioServiceConnecting;
    private AudioService audioService;
    /**
     * Comes from Podcast16235_PlaylistManager. In audioConnection it is replaced by the player's
     * own instance when isSamePlaylist says the two match, or when the player's playlist belongs
     * to this podcast.
     */
    private Playlist playlist;
    /**
     * cacheServiceRequested blocks a repeat start-and-bind in onStart while the first request is
     * still in flight. cacheServiceBound becomes true in cacheConnection, and onStop clears both
     * flags when it unbinds.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceRequested;
    private AudioCacheService cacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart creates and
     * registers a receiver when its field is null, and onStop unregisters it and nulls the field.
     * Calling onStart twice therefore registers nothing twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;

    /**
     * Used only by the DELETED handler, which posts a status refresh 4500 ms after the deleted
     * message is shown. The Handler runs on the thread that constructs the activity.
     */
    private final Handler uiHandler = new Handler();

    // visibility state of the blinking time-current display
    private boolean blinkVisible;

    /**
     * Holds the last real swatch background, set only when onToolbarSwatchReady gets a value other
     * than -1.
     */
    private int toolbarColor;
    /**
     * The tint used for the play and pause icons and the five labels until applyToolbarColor
     * replaces it with a toolbar or theme text color.
     */
    private int tintColor = 0xDFFFFFFF;

    // Custom button listeners
    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Single listener instances shared by the two buttons and the buttons container.
     * updatePlayButtons re-points the container's click between them to follow the playing state.
     */
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Looks the seek bar up again whenever the field is null, for example after onStop clears it.
     * Callers test getSeekBar() != null and then use the field directly, because the call fills
     * the field in.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Methods implementing MivorioActivity
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances, passing this activity and a
        // fixed key.
        return accessChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than being built in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        // Supplies the episode layout to the base class; the controls stub and the views looked up
        // below all live in it.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color is available
        if (backgroundColor != 0xFFFFFFFF) {
            // A background of -1 (0xFFFFFFFF as an int) means no swatch. In that case the controls
            // bar and the episode header keep their layout backgrounds, but the text color is
            // still applied below in every case.
            toolbarColor = backgroundColor;

            // Apply backgrounds
            LinearLayout llButtons = (LinearLayout)findViewById(R.id.music_controls);
            if (llButtons != null) {
                llButtons.setBackgroundColor(toolbarColor);
            }

            LinearLayout llHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (llHeader != null) {
                llHeader.setBackgroundColor(toolbarColor);
            }
        }

        // Apply text color
        applyToolbarColor(textColor);
    }

    /**
     * Chooses the tint and paints it onto the play and pause icons and five labels. A color of -1
     * asks the toolbar theme for its text color; if the theme attribute resolves to 0, tintColor
     * keeps its previous value, so the call from onCreate can leave the default tint. Any other
     * color is used as it is. SRC_IN keeps each icon's opaque shape and fills it with the tint.
     * Every view is null-checked, so a layout without one of these ids is fine.
     */
    private void applyToolbarColor(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == 0xFFFFFFFF) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }

        // Tint Buttons
        ImageView imgPlay = (ImageView)findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgPause = (ImageView)findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint Text
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(tintColor);

        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) tv.setTextColor(tintColor);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(tintColor);

        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) tv.setTextColor(tintColor);

        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) tv.setTextColor(tintColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16235_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    // Support AdMob Integration
    @Override
    public void onDelayedAdLoad() {
        // Loads a banner into contentAdLayout after the base class's delayed-ad handling. onCreate
        // also loads a banner into the same container.
        super.onDelayedAdLoad();
        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adParent);
    }

    // Menu Overrides
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Keeps references to the items whose visibility changes later, so updateMenuItems and
        // updateGoToItem can toggle them without searching the menu again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // grab and store menu items we will need to modify
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // shareEnabled controls whether the Share item is shown
        if (shareEnabled == false) {
            menu.removeItem(R.id.share);
        }
        else {
            // Find and set the share item to be shown as an action
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // When sharing is enabled, Share is forced to show as an action with the share
                // icon, whatever the menu resource says.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // enable Go To Track so long as we have a playlist
        if (goToTrackItem != null) {
            // Go To Track appears only when the player holds this same playlist and that
            // playlist's current index is a real track other than the one shown. For example, if
            // track 2 is displayed while the playlist's current index is 5, the item shows; if the
            // index is 2 or -1, it stays hidden.
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                goToTrackItem.setVisible(same && (index != -1) && (index != trackIndex));
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }

        // Download and cancel need a downloadable item not yet in the cache, and delete needs a
        // cached copy. With downloads disabled or no cache service or playlist, all are hidden.
        if (downloadEnabled == true && cacheService != null && playlist != null) {
            // downloadable means the item can be downloaded and has no cached copy. Download also
            // needs a state outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and Cancel needs
            // QUEUED or DOWNLOADING. For example, a queued uncached item shows Cancel but not
            // Download, and Delete depends only on whether a cached copy exists.
            String currentFile = getCurrentFile();
            boolean downloadable = false;
            AudioItem item;
            item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isDownloadable()) {
                    downloadable = !cacheService.isCacheAvailable(currentFile);
                }
            }

            // control menu item display based on download state
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentFile()));
            }
        }
        else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Cases that finish their own work return true at once. Preferences and Share only build
        // an intent and break out to the single startActivity at the end. Unknown ids go to the
        // base class.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    // Cancel works only through the bound cache service; unlike Delete and
                    // Download, it has no startService fallback, so the tap does nothing while the
                    // service is unbound.
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    // Without a binding, the delete request goes to the cache service as an intent
                    // carrying the URI in FROM_URI, so it still reaches the service through
                    // startService.
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    // The bound path passes false as the second startDownload argument; the
                    // fallback intent matches it by setting AUTOPLAY to false.
                    cacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // apply currently playing index
                    int index = playlist.getCurrentIndex();

                    // Loads the track the shared playlist marks as current; a toast reports when
                    // there is no current track or no playlist at all.
                    if (index != -1) {
                        // load new track
                        loadTrack(index);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            // Rewind acts whenever the player holds this playlist, even if it is on another track.
            // It seeks the player to 0 and stores 0 as the saved progress of the playlist's
            // current item, which may not be the displayed one. The seek bar and time label reset
            // only when the displayed track is the one playing.
            case R.id.rewind:
                // rewind playing track to start
                if (isPlayingPlaylist()) {
                    // reset player position
                    audioService.seekTo(0);

                    // remember rewind position
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // update seekbar
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share:
                // Builds title, then optional details in parentheses, then the item URI. For
                // example, a title Ep 3 with artist A, no album and a parsable date gives Ep 3 (A,
                // formatted date) followed by a space and the URI. Without a playlist, the
                // activity title is shared instead.
                String shareText = "";
                String title = getTitle().toString();

                // Get description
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

                        // The parentheses are added only when at least one of artist, album or
                        // date is non-empty. Artist comes before album, which comes before the
                        // date, and a date that DateParser cannot parse is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = itemTitle + " (";
                            if (hasArtist) {
                                details += artist;

                                if (hasAlbum) {
                                    details += ", " + album;
                                }

                                if (hasDate) {
                                    Date dateParsed = DateParser.parse(date);
                                    if (dateParsed != null) {
                                        details += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;

                                if (hasDate) {
                                    Date dateParsed = DateParser.parse(date);
                                    if (dateParsed != null) {
                                        details += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // Date only
                                Date dateParsed = DateParser.parse(date);
                                if (dateParsed != null) {
                                    details += DateUtils.formatDateTime(this, dateParsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            // close parenthesis
                            itemTitle = details + ")";
                        }

                        // item URI as last thing after separator space
                        shareText = itemTitle + " " + item1.uri;
                    }
                    // With a playlist but no item at trackIndex, shareText is still empty, so the
                    // shared title becomes an empty string rather than the activity title.
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The finished title is placed into the listening_to format string, and the result
                // is sent as plain text through the system chooser flow for ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;

            case R.id.stop:
                // stop playing
                if (isPlayingPlaylist()) {
                    // Stop is sent to the audio service as a STOP action intent rather than
                    // through the bound object, and only while the player holds this playlist.
                    startService(new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();

        super.onBackPressed();

        return;
    }

    // Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The setup order matters. The control stub must be inflated before the play, pause and
        // container views can be found, and podcastId and any saved track index must be set before
        // onStart fetches the playlist and loads a track.
        super.onCreate(savedInstanceState);

        // Set up local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set Localized Title
        setToolbarTitle(R.string.Podcast16235_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the episode_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout instead of taking a new one from the stub.
        if ( stub != null ) {
          stub.setLayoutResource(R.layout.episode_controls);
          stub.setInflatedId(View.NO_ID);
          if (stub.inflate() == null) {
              // inflate failed, hide the stub
              stub.setVisibility(View.GONE);
          }
        }

        // Wire up the Play and Pause buttons if they were loaded
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // A tap on Play starts playback in the current playMode. Registering for a context menu
        // lets a long press open the menu built by onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        // Attach a context menu to the buttons container
        if (buttonsView == null) {
            // The container gets a context menu here; its click listener is set later by
            // updatePlayButtons.
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get podcastId from Class Name
        if (podcastId == -1) {
            // Resolved once per instance from the fixed class name; later calls keep any value
            // already set.
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16235");
        }

        // Restore State
        if (savedInstanceState != null) {
            // If restoring view state, then grab track index from prior state
            trackIndex = savedInstanceState.getInt("Track");

            // trackIndex is restored even while playlist is still null. onStart then loads it once
            // it has fetched the playlist.
            if (playlist != null) {
                // load the track information
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        // check for playlist definition
        if (playlist != null && trackIndex == -1) {
            // grab track reference from intent
            Intent intent = getIntent();
            // This branch runs only if playlist was already set and no index was restored. It
            // refetches the manager's playlist and loads the track from the TRACK_INDEX extra; a
            // missing extra gives -1, and loadTrack returns early when the playlist has no item
            // for it.
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast16235_PlaylistManager.getCurrentPlaylist();

                // load track
                loadTrack(track);
            }
        }

        // Load an ad
        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // A banner is also loaded by onDelayedAdLoad into the same container.
        AdLoader.loadBanner(this, adParent);

        // Set up for content playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 will be replaced by the theme's toolbar color
        applyToolbarColor(0xFFFFFFFF);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, including the one in onStart, see the new
            // extras. The playlist is replaced only when the manager has one, and a track is
            // loaded only when the extra is present.
            setIntent(intent);

            // Get playlist properties - will be null if we haven't done an activity startup yet
            Playlist pl = Podcast16235_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                playlist = pl;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the displayed index under Track; onCreate reads it back when the activity is
        // recreated.
        super.onSaveInstanceState(savedInstanceState);

        // store track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get playlist properties - will be null if we haven't done an activity startup yet
        if (playlist == null) {
            // The manager's playlist is fetched only when none is held yet, so a playlist adopted
            // from the player in audioConnection survives a restart.
            playlist = Podcast16235_PlaylistManager.getCurrentPlaylist();
        }

        // Load track information from current playlist
        if (playlist != null) {
            // load the track information
            if (trackIndex != -1) {
                // A restored or earlier loaded index takes priority over the launching intent.
                // After recreation, the track that was being viewed comes back rather than the one
                // first requested.
                loadTrack(trackIndex);
            } else {
                // grab track reference from intent
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);

                    // load track
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Use the preferred playback mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playback service
        if (audioServiceBound == false && audioServiceConnecting == false) {
            // The START intent with player type 2 is the bind intent. The same value 2 is written
            // by startPlayback and audioConnection and checked by the STATE_CHANGED handler and by
            // playlist adoption, so all of these must agree.
            audioServiceConnecting = true;

            Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // start and bind to the cache service
        if (cacheServiceBound == false && cacheServiceRequested == false) {
            // The service is started before it is bound. A started service keeps running until it
            // is stopped, so it outlives this binding. BIND_IMPORTANT raises the bound service's
            // priority to that of this client.
            cacheServiceRequested = true;

            // First we start the service so it's not tied to the activity then bind to it
            Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound) {
            // re-establish our active cache files
            if (cacheService != null) {
                // When the binding is already live, the same two cache files are selected as in
                // cacheConnection: audio_cache.dat becomes active and the podcast's own file is
                // preloaded.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast16235_cache.dat");
            }
        }

        // Register broadcast receivers
        if (audioReceiver == null) {
            // Playback broadcasts are matched by action. Adding CATEGORY_DEFAULT lets intents that
            // carry that category match; intents with no category match either way.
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

        if (fileDownloadReceiver == null) {
            // The downloader's progress, completion, cancel and error broadcasts go to
            // FileDownloaderReceiver, which ignores any that are not about the displayed track's
            // URI.
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            // Cache service broadcasts for the listed actions go to AudioCacheServiceReceiver,
            // which acts only when FROM_URI or FILE equals the displayed track's URI.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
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

        // Reflect the playback state of the audio service immediately
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // requestSaveCache receives the current cacheService field, which can be null if the
        // binding never completed.
        super.onStop();

        // Save active cache file
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding happens even while a bind is only pending. Clearing both flags lets the next
        // onStart bind afresh, and nulling audioService stops the helpers from calling a released
        // service.
        if (audioServiceBound == true || audioServiceConnecting == true) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceConnecting = false;
            audioService = null;
        }

        // Only a completed binding is released here. Resetting cacheServiceRequested allows the
        // next onStart to start and bind the cache service again.
        if (cacheServiceBound == true) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceRequested = false;
            cacheService = null;
        }

        // unregister our broadcast receivers
        if (audioReceiver != null) {
            // Receivers are unregistered in onStop so no broadcast updates views while the
            // activity is stopped; onStart registers fresh ones.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // null out our local references
        statusText = null;
        // Dropping these cached view references forces getSeekBar, showStatus and setStatusMessage
        // to look them up again later. While seekBar is null, progressUpdater does nothing when it
        // fires.
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the base class tears down, so it no longer changes
        // timeCurrent once the activity is gone.
        stopBlinking();
        super.onDestroy();
    }

    // Context Menu Overrides
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from the cache state of the displayed track. Uncached
        // downloadable items get Download and Play, Download, Cancel, Stream, Pause and Stop as
        // their state allows. Anything else gets Play, Pause and Stop. Rewind and Delete are added
        // in both cases, and without a cache service or playlist only the header is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = null;
            boolean downloadable = false;

            item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isDownloadable()) {
                    downloadable = !cacheService.isCacheAvailable(getCurrentFile());
                }
            }

            // show appropriate menu options based on current state/progress
            if (downloadable) {
                // Both download entries need the global switch and a state outside QUEUED,
                // DOWNLOADING, DOWNLOADED and PLAYING.
                if (downloadEnabled == true && (isDownloadable(getCurrentFile()))) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                // Cancel appears for QUEUED or DOWNLOADING, whatever the state of the download
                // switch.
                if (isQueuedOrDownloading(getCurrentFile()) == true) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // add stream if nothing is active for this file
                if ((getCacheStatus(getCurrentFile()) != CacheItem.CacheState.STREAMING) &&
                        (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.DOWNLOADING) &&
                        (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.DOWNLOADED) &&
                        (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.PLAYING) &&
                        (getCacheStatus(getCurrentFile()) != CacheItem.CacheState.PAUSED)) {
                    // Streaming is offered only when the file is in none of these five active
                    // states. For example, it appears for NONE, QUEUED or CANCELLED.
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrent checks audioService for null first, so isPlaying and isPaused
                // are only called on a bound service.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                // This branch covers items that are cached or not downloadable. Play shows unless
                // this track is already playing; Pause shows only while it plays; Stop shows while
                // it plays or is paused.
                if (audioService != null) {
                    // add play and pause as appropriate
                    if (isPlayingCurrent() == false || audioService.isPlaying() == false) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // add play as appropriate
                    if (isPlayingCurrent() == false || audioService.isPlaying() == false) {
                        // With no audio service, isPlayingCurrent is false, so the first test is
                        // already true and Play is added without calling the service.
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }

            // Reads the field directly. Rewind appears only if the bar has been looked up since
            // the last onStop and sits past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever a cached copy of the displayed file exists, even while it is
            // playing.
            if (cacheService.isCacheAvailable(getCurrentFile()))
            {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry unless its id is already present, so repeated calls for one id leave a single
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        // add the item only once
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Cases that end with break fall through to the analytics title call and return true;
        // these are Stream, Play, and Download and Play when an item was found. The remaining
        // cases return directly, and unknown ids go to the base class.
        switch (menuItem.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Download with an autoplay intent
                        int nRequestCode = RequestCodes.next();
                        // A request code from RequestCodes.next is passed to
                        // buildPlaybackPendingIntent for this playlist and track. The resulting
                        // PendingIntent goes to the cache service, either directly or as the
                        // AUTOPLAY_INTENT extra with AUTOPLAY true.
                        PendingIntent playIntent = Podcast16235.buildPlaybackPendingIntent(this, playlist, trackIndex, item.title, nRequestCode);

                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        }
                        else {
                            Intent intent1 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                            intent1.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            intent1.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent1);
                        }
                        break;
                    }
                }
                return true;

            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent intent1 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent1.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent1.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent1);
                }
                return true;

            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case MENU_STREAM:
                // The Stream entry always streams, whatever the preferred playMode.
                startPlayback(PlayMode.STREAM);
                break;

            case MENU_PLAY:
                startPlayback(playMode);
                break;

            case MENU_PAUSE:
                // Pause is sent only when the player is on the displayed track of this playlist;
                // pause() checks the same condition again.
                if (isPlayingCurrent()) {
                    pause();
                }
                return true;

            case MENU_STOP:
                // stop playing
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same rewind steps as the options menu: seek to 0, store 0 for the playlist's current
            // item, and reset the bar only when the displayed track is the one playing.
            case MENU_REWIND:
                // rewind playing track to start
                if (isPlayingPlaylist()) {
                    // reset player position
                    audioService.seekTo(0);

                    // remember rewind position
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // update seekbar
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
            return true;

            // As in the options menu, delete goes through the bound service, or through a DELETE
            // intent carrying FROM_URI when no binding exists.
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent intent1 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent1.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent1);
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        getActivityTitleForAnalytics();

        return true;
    }
    /**
     * Starting the service first keeps playback going after this activity unbinds. If not yet
     * bound, the play intent is reused as the bind intent, and the connection callback refreshes
     * the UI. If already bound, the seek bar and buttons are refreshed at once.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);

        if (audioServiceBound == false) {
            //  bind to the playback service
            audioServiceConnecting = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // refresh the status to reflect the service running our stream
            updateSeekBar();
        }
    }

    /*
    *   loadTrack - load states and titles for track item
    *       Load the track that corresponds to the index passed in
    *       0 through the number of tracks minus one. Set trackIndex
    *       to the new track before its U/I elements are updated
    * */
    private void loadTrack(int index) {
        // Make sure we have a valid playlist
        if (playlist == null) return;

        // An index with no item leaves trackIndex and every view unchanged.
        AudioItem item = playlist.getItem(index);
        if (item == null) return;

        // update to new index
        trackIndex = index;

        // Load the local variables
        String pageTitle = item.title;
        // A parsable date is shown relative to now at minute resolution with abbreviated units. A
        // date string DateParser cannot parse is shown as it is, and a null or empty date hides
        // the date line.
        String pageDescription = item.description;
        String pageDate = "";

        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();
            if (d != null) {
                pageDate = DateUtils.getRelativeTimeSpanString(d.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pageDate = item.date;
            }
        }

        TextView tv;

        // Set the Title Text
        tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) tv.setText(pageTitle);

        // Set track information
        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shows the one-based position. For example, index 0 in a playlist of 10 passes 1 and
            // 10 to the x_of_y format.
            String trackStatus = getString(R.string.x_of_y, new Object[]{trackIndex+1, playlist.size()});
            if (tv != null) {
                tv.setText(trackStatus);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tv != null) tv.setVisibility(View.GONE);
        }

        // Set date information
        tv = (TextView) findViewById(R.id.date_text);
        if (pageDate != null && pageDate.length() > 0) {
            if (tv != null) {
                tv.setText(pageDate);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tv != null) tv.setVisibility(View.GONE);
        }

        // Set the description
        tv = (TextView)findViewById(R.id.description_text);
        if (tv != null) {
            // A null description is replaced with the no_description string; an empty one is shown
            // as it is.
            tv.setText((pageDescription == null) ? getString(R.string.no_description) : pageDescription);
        }
        // Update the artist section
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

        String artistString = "";
        if (artistString.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artistString);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        // Refresh Status
        refreshStatus(getCurrentFile());

        // Refresh download progress display
        CacheItem.CacheState cacheState = getCacheStatus(getCurrentFile());
        // The download progress bar is hidden unless the file is DOWNLOADING; the downloader
        // PROGRESS broadcasts show it again.
        if (cacheState != CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Set track length
        if (item.duration > 0) {
            // The item duration is in seconds and is multiplied by 1000 for the bar, so an item of
            // 125 seconds gives a maximum of 125000. A duration of 0 leaves the previous total
            // text and maximum in place. Afterwards loadTrack restores the saved position, updates
            // Go To Track and the download items, and syncs the buttons with the player.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restore saved position if we have one
        restoreDownloadProgress(getCurrentFile());

        // Update visibility of goto menu item
        updateGoToItem();

        // Download and file controls
        updateMenuItems();

        // Reflect the current playback state
        syncPlaybackState();

        // Analytics title for this track
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getAppName(this, podcastId)).append(")");
    }

    /**
     * Returns the displayed item's URI. It returns an empty string when there is no playlist or
     * item, and every broadcast handler and isCurrentFile refuse to match an empty name.
     */
    private String getCurrentFile() {
        // return the uri of the displayed playlist item
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Reports NONE while the cache service is unbound, which the context menu treats the same as a
     * file with no state.
     */
    private CacheItem.CacheState getCacheStatus(String albumUri) {
        if (cacheService != null) {
            return cacheService.getState(albumUri);
        }

        return CacheItem.CacheState.NONE;
    }

    // Returns the cached state of the file, or the given state when the cache has none
    private CacheItem.CacheState resolveStatus(String file, CacheItem.CacheState defaultState) {
        // Prefers the cache's own state and falls back to the given default only for NONE. For
        // example, a DOWNLOADED file that starts playing still shows DOWNLOADED, while an uncached
        // file shows the PLAYING default.
        CacheItem.CacheState state;
        if (cacheService != null) {
            state = cacheService.getState(file);
        }
        else {
            state = CacheItem.CacheState.NONE;
        }

        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return defaultState;
    }

    /**
     * The stored value is a seek-bar position: every setProgress call in this class stores a bar
     * or player position. Only values above 0 move the bar and time text, so 0 leaves the current
     * display unchanged.
     */
    private void restoreDownloadProgress(String uri) {
        if (cacheService != null) {
            int progressPercent = cacheService.getProgress(uri);

            if (progressPercent > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progressPercent);
                    setCurrentTime(TimeFormatter.formatTime(progressPercent));
                }
            }
        }
    }

    /**
     * The rule here is that the player holds this playlist and the playlist's current index
     * differs from the shown track. The menu is invalidated only when visibility actually changes,
     * and invalidation runs onPrepareOptionsMenu, which then recomputes this item with its own
     * rule.
     */
    private void updateGoToItem() {
        if (goToTrackItem != null) {
            boolean isVisible = goToTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlayingPlaylist() && !isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download-item rules without waiting for the menu to be prepared. Unlike
     * onPrepareOptionsMenu, Cancel here shows only for DOWNLOADING. Invalidation is requested once
     * and only when at least one item changed visibility.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            boolean downloadable = false;
            AudioItem item;
            item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isDownloadable()) {
                    downloadable = !cacheService.isCacheAvailable(currentFile);
                }
            }

            // control menu item display based on download state
            if (downloadItem != null) {
                boolean downloadItemVisible = (downloadable && isDownloadable(currentFile));
                if (downloadItem.isVisible() != downloadItemVisible) {
                    downloadItem.setVisible(downloadItemVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelItemVisible = (downloadable && isDownloading(currentFile));
                if (cancelDownloadItem.isVisible() != cancelItemVisible) {
                    cancelDownloadItem.setVisible(cancelItemVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteItemVisible = cacheService.isCacheAvailable(getCurrentFile());
                if (deleteItem.isVisible() != deleteItemVisible) {
                    deleteItem.setVisible(deleteItemVisible);
                    menuChanged = true;
                }
            }
        }
        else {
            // handle if cacheService or playlist not set yet
            if (downloadItem != null && downloadItem.isVisible()) { downloadItem.setVisible(false); menuChanged = true; }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) { cancelDownloadItem.setVisible(false); menuChanged = true; }
            if (deleteItem != null && deleteItem.isVisible()) { deleteItem.setVisible(false); menuChanged = true; }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False while unbound; otherwise true only for the DOWNLOADING state.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) return false;

        CacheItem.CacheState state = cacheService.getState(url);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False while unbound; true for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) return false;

        CacheItem.CacheState state = cacheService.getState(url);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False while unbound. Any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts
     * as downloadable, for example NONE, CANCELLED, ERROR, STREAMING or PAUSED.
     */
    private boolean isDownloadable(String url) {
        if (cacheService == null) return false;

        CacheItem.CacheState state = cacheService.getState(url);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Acts only when the player holds this playlist on the displayed track. The cache state is set
     * to PAUSED before the PAUSE intent is sent, so status reads taken before the service replies
     * already show paused.
     */
    private void pause() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex)
        {
            // update state
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            // pause playback
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * True when the bound player holds this same playlist, on any track.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Narrower than isPlayingPlaylist: the player must also be on the displayed track. It does not
     * check whether audio is actually playing.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
    }

    /**
     * Compares the displayed index with the playlist's own current index without consulting the
     * player; a null playlist gives false.
     */
    private boolean isCurrentTrack() {
        if (playlist != null) {
            if (playlist.getCurrentIndex() == trackIndex) {
                return true;
            }
        }

        return false;
    }

    /**
     * Plays the displayed track in one of four ways. Local files and assets play at once. A cached
     * downloadable item plays from the cache. In STREAM mode an uncached item is streamed;
     * otherwise its download is started. Any other item, such as a live stream, starts nothing
     * here. Each play path passes the bar position as SEEK_TO and stores it as the saved progress
     * first.
     */
    private void startPlayback(PlayMode playMode) {
        // Validate the track index
        if ((playlist == null) || (playlist.isValidIndex(trackIndex) == false)) {
            return;
        }

        // hand our playlist to the player
        if (audioService != null) {
            // The playlist is handed to the bound player before the play intent is sent. If the
            // service is not bound yet, the PLAY intent alone carries the track index and player
            // type.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (item.isLocalFile() || item.isAsset()) {
            // create an intent to issue to start playing
            Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

            // start from the seekbar position
            int seekTo = getSeekProgress();
            // The bar position doubles as the resume point and is stored with setProgress, so a
            // later reload restores it.
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);

            // remember the start position
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }
            showStatus(CacheItem.CacheState.PLAYING);

            // handle the service start action
            startAudioService(playIntent);
        }
        else if (!item.isLiveStream() && item.isDownloadable()) {
            // A cached copy is played from the cache and never re-streamed, whichever playMode was
            // asked for.
            if (cacheService != null) {
                if (cacheService.isCacheAvailable(item.uri)) {
                    // create an intent to issue to start playing the cached file
                    Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                    // start from the seekbar position
                    int seekTo = getSeekProgress();
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);

                    // remember the start position and set the state
                    cacheService.setProgress(item.uri, seekTo);
                    CacheItem.CacheState cacheState;
                    // Shows STREAMING if the player is already streaming this same file, and
                    // PLAYING otherwise.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        cacheState = CacheItem.CacheState.STREAMING;
                    }
                    else {
                        cacheState = CacheItem.CacheState.PLAYING;
                    }
                    showStatus(cacheState);

                    // handle the service start action
                    startAudioService(playIntent);
                }
                else if (playMode == PlayMode.STREAM) {
                    // create an intent to issue to start streaming
                    Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                    // start from the seekbar position
                    int seekTo = getSeekProgress();
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);

                    // remember the start position and set the state
                    cacheService.setProgress(item.uri, seekTo);
                    CacheItem.CacheState cacheState;
                    // The mirror case: shows PLAYING if the player is already playing this file
                    // from the cache, and STREAMING otherwise.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                        cacheState = CacheItem.CacheState.PLAYING;
                    }
                    else {
                        cacheState = CacheItem.CacheState.STREAMING;
                    }
                    showStatus(cacheState);

                    // handle the service start action
                    startAudioService(playIntent);
                }
                else if (isDownloadable(item.uri)) {
                    // A download starts only when the file is not already queued, downloading,
                    // downloaded or playing; otherwise the tap does nothing. The bar position is
                    // stored first, so playback can later resume from it.
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        // we have a file we should be able to download
                        if (StorageUtils.isExternalStorageAvailable() == true) {
                            // mark the current position, then start the download
                            cacheService.setProgress(item.uri, getSeekProgress());
                            // This path passes true as the second startDownload argument, where
                            // the menu download paths pass false. A false result is reported with
                            // a toast.
                            if (cacheService.startDownload(uri, true) == false) {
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
                // Downloadable items cannot be played at all without the cache service, and a
                // toast says so.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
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
     * A null or empty name never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String file) {
        if (file != null && file.length() > 0) {
            String current = getCurrentFile();
            if (current != null && file.equals(current) == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing while the cache service is unbound, leaving the status text as it was.
     */
    private void refreshStatus(String file) {
        if (cacheService != null) {
            showStatus(cacheService.getState(file));
        }
    }
    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void showStatus(CacheItem.CacheState state) {
        String status = "";
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((state != CacheItem.CacheState.STOPPED) &&
                (state != CacheItem.CacheState.READY)) {
                status = state.getLabel(this);
                statusText.setText(status);
            }
            else {
                statusText.setText("");
            }
        }
    }

    /**
     * Shows free text such as buffering, deleted or an error message. The next showStatus call
     * replaces it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setTotalTime(String duration) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(duration);
        }
    }

    /**
     * Sets the bar to 0 and the time label to 0:00; the label is updated even if the bar cannot be
     * found.
     */
    private void resetSeekBar() {
        // return the status back to zero
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String duration) {
        // get current time label
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(duration);
        }
    }
    /**
     * Exactly one of Play and Pause is visible at a time. A tap on the container does what the
     * visible button does: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean bIsPlaying) {
        // load play and pause button references if not loaded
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
            buttonsView.setOnClickListener(bIsPlaying ? pauseListener : playListener);
        }

        // Update play buttons
        if (playButton != null) {
            playButton.setVisibility(bIsPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(bIsPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Polls the bound player instead of waiting for a broadcast and applies the same state
     * handling as the STATE_CHANGED receiver. When the player is not on the displayed track, only
     * Play is shown and blinking stops. Nothing happens while unbound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isPlayingCurrent()) {
                updatePlayButtons(false);
                stopBlinking();
                return;
            }
            updatePlayButtons(audioService.isPlaying());

            // Set status for player state
            CacheItem.CacheState cacheState;
            AudioService.PlaybackState serviceState = audioService.getPlaybackState();
            if (serviceState == AudioService.PlaybackState.Playing) {
                // Start the seekbar progress going again
                updateSeekBar();

                startBlinking();
                cacheState = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                showStatus(cacheState);
            }
            else if (serviceState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                showStatus(CacheItem.CacheState.PAUSED);
            }
            else if (serviceState == AudioService.PlaybackState.Stopped) {
                // Reset the seekbar
                resetSeekBar();

                startBlinking();
                cacheState = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                showStatus(cacheState);
            }
            else if (serviceState == AudioService.PlaybackState.Preparing) {
                startBlinking();

                // display buffering state
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable() && (cacheService == null || !cacheService.isCacheAvailable(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Always looks the bar up again, then returns early when the bar or the player is missing. For
     * the player's own track it takes the duration and position from the player; otherwise it
     * shows the saved position. It re-installs the drag listener and sets the buttons on every
     * call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // skip all this if we don't have a valid seekBar reference
        if (seekBar == null || audioService == null) return;

        // Only take the player's values if it is playing our track
        boolean bDisplayingCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));

        // Get initial state time values for seekbar
        if (audioService.isPrepared() && bDisplayingCurrentTrack) {
            // Player values are used only when the player is prepared and on this exact track;
            // another track's position would mislead.
            seekBar.setMax(audioService.getDuration());

            // Set current seekBar position
            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Set the duration time from the audio service
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatTime(duration));
            }
            else {
                setTotalTime("0:00");
            }

            // If we're playing, re-launch the progress updater
            if (audioService.isPlaying()) {
                // Restarts the once-a-second progress updater when the player is already playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Show the saved position of the displayed track
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            // For a track the player is not on, the saved cache position is shown. With no saved
            // value above 0, the bar and label fall back to 0 and 0:00.
            if (cacheService != null && item != null) {
                int iProgressPercent = cacheService.getProgress(item.uri);

                if (iProgressPercent > 0) {
                    seekBar.setProgress(iProgressPercent);
                    setCurrentTime(TimeFormatter.formatTime(iProgressPercent));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or item, only the bar is zeroed and the time text keeps
                // its old value.
                seekBar.setProgress(0);
            }
        }

        // Seek the player when the user drags the seekbar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Only drags by the user count. They seek the player only when it is on this
                // track, but always update the label and store the saved progress, so a track that
                // is not playing can be positioned before it starts.
                if (fromTouch && audioService != null) {
                    boolean bDisplayingCurrentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
                    if (bDisplayingCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFile(), progress);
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

        // The Pause button is shown only when the player is playing and on the displayed track.
        boolean bIsPlaying = (audioService.isPlaying() && bDisplayingCurrentTrack);

        // Update play buttons
        updatePlayButtons(bIsPlaying);
    }

    /**
     * Runs through seekBar.postDelayed and reposts itself every 1000 ms while the player plays. A
     * run while paused still updates the bar but does not repost, so the chain ends; updateSeekBar
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() == true || audioService.isPaused()) {
                    boolean bDisplayingCurrentTrack = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        bDisplayingCurrentTrack = audioService.trackIndex == trackIndex;
                    }

                    // Set current seekBar position
                    if (bDisplayingCurrentTrack) {
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatTime(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // If we're still playing, then we run again in the future
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // blinking timer for the time-current display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible value and then flips it, so timeCurrent
        // alternates between visible and invisible. Nothing happens until timeCurrent has been
        // looked up.
        @Override
        public void run() {
            if (timeCurrent != null) {
                int visibility = View.INVISIBLE;

                if (blinkVisible == true) {
                    visibility = View.VISIBLE;
                }
                timeCurrent.setVisibility(visibility);

                // flip it off or on
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer but leaves timeCurrent at whatever visibility the last tick set.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Starts the timer and shows the label right away, so blinking begins from a visible state. It
     * does nothing until setCurrentTime has found timeCurrent.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /*
    * Receives state, position, track and error broadcasts from the audio service.
    * */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts. STATE_CHANGED updates buttons, status and blinking for this
         * track; POSITION_CHANGED moves the bar; TRACK_CHANGED follows the player to another
         * track; ERROR shows the error status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                // The state is applied only for player type 2, with an item present and the
                // playlist's current index on the displayed track, and with the broadcast item the
                // same as that current item. Any other state change resets the display to the
                // saved position.
                if (type == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem()) == true) {

                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // null or unknown name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                    // set buttons state
                    updatePlayButtons(newState == AudioService.PlaybackState.Playing);

                    if (newState == AudioService.PlaybackState.Playing) {
                        // Start the seekbar progress going again
                        updateSeekBar();

                        startBlinking();
                        CacheItem.CacheState cacheState = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        showStatus(cacheState);
                    }
                    else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (newState == AudioService.PlaybackState.Stopped) {
                        // Reset the seekbar
                        resetSeekBar();
                        startBlinking();

                        CacheItem.CacheState cacheState = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        showStatus(cacheState);
                    }
                    else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        // display buffering state
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && (cacheService == null || !cacheService.isCacheAvailable(audioItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Go To Track can only change when playback starts, so it is refreshed just
                    // for Playing.
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGoToItem();
                    }
                }
                else {
                    // Reset the seekbar
                    resetSeekBar();
                    // Another track or player is active. The bar is reset and then the saved
                    // position of the displayed track is restored, so the view shows where this
                    // track was left.
                    restoreDownloadProgress(getCurrentFile());

                    // set buttons state
                    updatePlayButtons(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position of the current file
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");

                // Only positions for the displayed file move the bar. The same value is stored in
                // the cache, so it survives leaving the screen.
                if (isCurrentFile(filename)) {
                    int nSeekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(nSeekPosition);
                        setCurrentTime(TimeFormatter.formatTime(nSeekPosition));
                    }

                    // remember the position
                    if (cacheService != null) {
                        cacheService.setProgress(filename, nSeekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now playing text
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // change the displayed track
                int index = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                // Follows the player to its new track only when it holds this playlist and the
                // index differs from the one shown.
                if (index != trackIndex && isPlayingPlaylist()) {
                    loadTrack(index);
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // An error status is shown only while bound, so broadcasts that arrive during a
                // binding gap are ignored.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts. Each branch except LOADED acts only when its URI equals
     * the displayed file, and then refreshes the status line and the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                // Refresh menu items when one of our cache files was loaded
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Only the two cache files this activity selects in cacheConnection trigger a menu
                // refresh.
                if (filename != null && ((filename.equals("audio_cache.dat") || filename.equals("Podcast16235_cache.dat")))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download of the displayed file starting changes which download items apply, so
                // the menu is refreshed.
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // indicate that the item was downloaded
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the progress bar,
                // refresh the menu, and show the downloaded status.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    showStatus(CacheItem.CacheState.DOWNLOADED);

                    // Store the player position along with the downloaded state
                    if (filename != null && cacheService != null && playlist != null) {
                        // A position of -1 means no player is bound on this track, so only the
                        // DOWNLOADED state is stored and the saved position stays as it was.
                        int position = -1;
                        // A position of -1 stays only when the player is not on this track. For
                        // example, while this track plays at 42000, the state and that position
                        // are stored together; otherwise only the state is stored and the saved
                        // position is left untouched.
                        if (isPlayingCurrent()) {
                            position = audioService.getPosition();
                        }

                        if (position != -1) {
                            cacheService.setProgressWithState(filename, position, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setState(filename, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted message shows first; a delayed refresh then replaces it with the
                // live status.
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // display deleted message on status briefly, followed by current state
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (uiHandler != null) {
                        // After 4500 ms the status comes from the player if it is playing or
                        // paused, and from the cache otherwise. The menu is refreshed then,
                        // because Delete and Download visibility changed.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // refresh status based on current file state
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showStatus(cacheService.getState(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showStatus(cacheService.getState(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // A long toast confirms the deletion alongside the status line text.
                    String message = context.getString(R.string.downloaded_file_deleted);
                    Toast toast = Toast.makeText(Podcast16235_Episode.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                // change status to indicate the item download was cancelled
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // The cancelled status is shown and the menu refreshed, so Download can reappear.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                // show the download error
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // A non-empty ERROR_MESSAGE is shown inside the error_message format; otherwise
                // the generic ERROR label is used.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        // treat as a generic error
                        showStatus(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // change the current status to indicate the download state
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                // The STATUS extra must name a CacheState constant; valueOf throws otherwise, and
                // a missing extra is ignored.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String statusState = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (statusState != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusState);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles raw downloader broadcasts for the displayed file: byte progress and the progress
     * bar, cancellation, and errors. Each one ends with a menu refresh.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

                    // Report generic progress when we don't know total bytes
                    if (totalBytes > 0) {
                        // With a known total, the status text shows both byte counts through the
                        // downloading_x_of_y_bytesize format.
                        String status = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);

                        // Scale bytes for the progress bar
                        int corrected_progress = TimeFormatter.toProgressValue(progressBytes);
                        // Both counts go through the same toProgressValue scaling, so their ratio
                        // holds on the bar even when the byte counts are large.
                        int corrected_total = TimeFormatter.toProgressValue(totalBytes);

                        // Update the progress bar
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(corrected_total);
                            downloadProgress.setProgress(corrected_progress);
                            // The bar stays visible only while progress is below the total. For
                            // example, equal scaled values hide it at completion.
                            downloadProgress.setVisibility(corrected_progress < corrected_total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Without a total, only the bytes received so far are shown and the
                        // progress bar is left as it was.
                        String status = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }

                    // Refresh menu state to show current options
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Handle cancellation
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // Cancellation by the downloader hides the bar and shows the cancelled status.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheState.CANCELLED);

                    // hide the download progress
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

                // Download errors show the service's message when one is given, and the bar is
                // hidden either way.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // Report the message from the download service
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }

                    // hide the download progress
                    hideDownloadProgress();

                    // Refresh menu with current options
                    updateMenuItems();
                }
            }
        }
    }

    // Click handlers for the play and pause buttons
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts playback in the preferred mode; the analytics title call follows, as in the
         * context menu.
         */
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pause() itself checks that the player is on the displayed track before sending
            // PAUSE.
            pause();
        }
    }

    /**
     * When the player connects, this callback reconciles playlists. An empty player is given this
     * playlist. A player holding the same playlist has its instance adopted here. A player with a
     * different playlist is overwritten only when it is not preparing, playing or paused. Without
     * a local playlist, the player's playlist is adopted if it belongs to this podcast.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference; a null result leaves the
            // flags unchanged and the service unused.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;

            audioServiceBound = true;

            // Grab status and enable U/I if currently playing
            updateSeekBar();

            if (playlist != null) {
                Playlist plist = audioService.getPlaylist();

                // The first case that matches wins. An empty or missing player playlist is always
                // replaced, even during playback.
                if (plist == null || plist.size() == 0) {
                    // Nothing loaded in the player, so hand it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(plist)) {
                    // Track the playlist instance the player is using
                    playlist = plist;
                } else {
                    // Only replace the player's playlist when it is not active
                    AudioService.PlaybackState playbackState = plist.state;
                    if (playbackState != AudioService.PlaybackState.Preparing &&
                            playbackState != AudioService.PlaybackState.Playing &&
                            playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Update menu
                supportInvalidateOptionsMenu();

                // apply status
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    // Make sure the paused item is the one we're pointing to
                    AudioItem playlistItem = playlist.getCurrentItem();
                    // When the player is paused on this playlist's current item and that item is
                    // the displayed one, blinking is stopped to match the paused display.
                    if (playlistItem != null) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (playlistItem.isSameAs(currentItem) == true) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // adopt the player's playlist if it belongs to this podcast
                if (audioService != null) {
                    // Adoption requires a non-empty playlist on player type 2 that names this
                    // activity class or whose owner name appears in this class name. The player's
                    // current track is then loaded.
                    Playlist plist = audioService.getPlaylist();
                    if (plist != null && plist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast16235_Episode.this.getClass().getName();
                        if (className.equals(plist.activityClassName) || className.contains(plist.ownerName)) {
                            playlist = plist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioServiceConnecting keeps its value, so onStop
            // still unbinds the connection.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Marks the cache as bound before use. With a live service it selects the active and
            // preload cache files, then shows the displayed track's state.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            // set active cache file and preload this podcast's cache file
            if (cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast16235_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Show state
                        refreshStatus(item.uri);

                        // the player already provides the position when it plays this track
                        boolean bDownloadPositionAlreadyBound = false;
                        // When the player is on this exact track it supplies the position itself,
                        // so the saved value is not applied over it.
                        if (audioService != null) {
                            bDownloadPositionAlreadyBound = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        }

                        // restore saved position
                        if (bDownloadPositionAlreadyBound == false) {
                            restoreDownloadProgress(item.uri);
                        }
                    }

                    // The menu is refreshed only when a playlist exists, because the download
                    // items depend on the displayed item.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference so every helper falls back to its unbound behavior, such as
            // hidden download items and startService intents.
            cacheServiceBound = false;
            cacheService = null;
        }
    };
}
