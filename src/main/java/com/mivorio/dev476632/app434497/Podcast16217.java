/*
 * Drives a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and turns taps, menus and context menus into requests to background
 * services. Playback goes through AudioService and downloads through AudioCacheService, both bound
 * from onStart and unbound in onStop. Results come back as local broadcasts to four inner
 * receivers, registered in onStart and unregistered in onStop. The playlist field is the shared
 * state: it is replaced when the playlist manager broadcasts a loaded or expanded list, handed to
 * the audio service, and walked by CacheSyncTask on a background thread to bring each item's cache
 * state in line with the files on disk and with the item being played. Track details go through a
 * loading dialog that starts a fetch and then an info dialog, whose contents are kept in fields so
 * they survive recreation through the saved instance state.
 */
package com.mivorio.dev476632.app434497;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the adapter's episode-click and context-menu callbacks, so each list row reports back
 * here with its track index; the View click handler serves the player buttons and the shuffle and
 * repeat indicators.
 */
public class Podcast16217 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getAnalyticsEventName, which gives
     * "podcast_event".
     */
    private static final String CONTENT_TYPE = "Podcast";

    /**
     * Per-screen cache file preloaded into the cache service next to the shared "audio_cache.dat";
     * a LOADED broadcast naming either file makes the receiver start a new CacheSyncTask and
     * redraw the list.
     */
    private static final String CACHE_FILE_NAME = "Podcast16217_cache.dat";
    /**
     * Name of the file the playlist manager service loads from and saves to; it also goes into the
     * load PendingIntent that createPlayIntent attaches to every play intent.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast16217_playlist.json";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. Used as the max age for a
     * playlist load on a fresh create and in onRestart; a restored activity asks for age 0
     * instead.
     */
    private static final long PREFERRED_PLAYLIST_MAX_AGE = 24L * 60L * 60L * 1000L;

    /**
     * Bundle key for lastBadHtml, so the URI whose stats fetch came back empty is still skipped
     * after recreation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Bundle keys for the track info dialog's texts and scroll offset, written in
     * onSaveInstanceState and read back in onCreate so a rotated info dialog shows the same
     * content.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";

    /**
     * Bundle keys for the activity flags and the status text that onSaveInstanceState stores and
     * onCreate restores.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them, so a new dialog needs a new id handled in both.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_LOADING = 3;

    /**
     * Gates the download and download-and-play context menu entries for remote items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    // audio service binding state
    private boolean audioServiceBound = false;
    /**
     * Set when a bind to the audio service has been issued but not yet connected, so onStart does
     * not bind a second time; cleared together with audioServiceBound in onStop.
     */
    private boolean audioServiceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; most callers check
     * it for null first, because it is unset until the connection arrives.
     */
    private AudioService audioService;

    // audio cache service binding state
    private boolean cacheBound;
    /**
     * Same role as audioServiceBinding, for the cache service bind started in onStart.
     */
    private boolean cacheBinding;
    /**
     * Set when the cache connection arrives and cleared in onStop right after unbinding; the
     * context menu, playTrack and CacheSyncTask read it to learn download states and saved
     * progress.
     */
    private AudioCacheService audioCacheService;

    // receiver for updating UI with status from cache service
    private AudioCacheServiceReceiver cacheReceiver;

    // receiver for updating UI with status from audio service
    private AudioServiceReceiver audioServiceReceiver;

    // broadcast manager to receive results from various services
    private LocalBroadcastManager localBroadcastManager;

    // receiver for status from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // receiver for updating UI with status from PlaylistManager service
    private PlaylistManagerReceiver playlistReceiver;

    // task that syncs the cache state with the playlist
    private CacheSyncTask cacheTask;
    /**
     * Assigned each time onCreateDialog builds the info dialog; onPrepareDialog fills its child
     * views and onSaveInstanceState reads the scroll view from it.
     */
    private View infoView; // the view used in the Track Information dialog
    /**
     * True from the moment the info dialog is shown until OK or cancel; saved across recreation,
     * and in onCreate it also forces the playlist load to use max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Chooses the playlist source: when true the list comes from the playlist manager (loaded,
     * expanded, saved in onStop, rechecked in onRestart), otherwise it is built straight from the
     * resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next audio connection or refreshAdapter call plays track 0 if nothing more
     * specific is queued; both paths clear it afterwards, so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only while needRefreshAction is set; while it is null,
     * startRefreshProgress can only record that the spinner is owed.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress; // set when the progress must start once the refresh menu item exists
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists and saved
     * across recreation so the rebuilt menu matches.
     */
    private boolean needRefreshAction;
    /**
     * The list shown on screen; it may be swapped for the audio service's own instance when that
     * one is the same playlist, so index and state changes are shared with the player.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot playlistSource;
    /**
     * Read by progressUpdater and by the POSITION_CHANGED broadcast; set to null in onStop so no
     * update reaches a view of a stopped screen.
     */
    private SeekBar seekBar;
    /**
     * Both views are looked up lazily by setCurrentTimeText and setStatusTextValue; trackTitleView
     * is reset in playTrack and onStop so the next write looks it up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Keeps the last toolbar colour reported by onToolbarSwatchReady; -1 reports leave it
     * unchanged.
     */
    private int toolbarColor;
    /**
     * Last status line shown, kept so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private String statusText;
    /**
     * Passed to AppUtils.getAppName when a share label comes out empty, so the share text names
     * the app instead.
     */
    int fallbackTitle = -1;
    /**
     * Texts shown by the info dialog: filled by showTrackInfoDialog, restored in onCreate, and
     * read by onPrepareDialog, which hides any section whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog's scroll view; captured in onSaveInstanceState, reset to
     * 0 for new info, and reapplied after layout by a post in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Item whose details are being fetched; set before the loading dialog is shown, parcelled into
     * the saved state and read back in onCreate, so the loading dialog's prepare step can find it
     * again.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch; onDestroy and the loading dialog's cancel listener cancel it, and
     * resetTrackInfo or showTrackInfoDialog drop it once it is done.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * URI of the last live stream whose stats fetch came back empty; isNewBadHtml compares against
     * it so that URI is not fetched again. Written from the fetch callback and read when the
     * loading dialog is prepared.
     */
    volatile String lastBadHtml;
    /**
     * Which ringtone type and which track wait on a permission answer; -1 in both means nothing is
     * pending, and each outcome path sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * One Toast reused by the repeat and shuffle messages, so each new message replaces the text
     * of the same toast instead of queueing another one.
     */
    private Toast toast = null;

    private int defaultFlags = -536870913;
    private int otherFlags = -536870913;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector of the
     * ringtone type; 50 identifies the return from the system write-settings screen in
     * onActivityResult.
     */
    private final static int RINGTONE_REQUEST_CODE = 1;
    private final static int NOTIFICATION_REQUEST_CODE = 2;
    private final static int ALARM_REQUEST_CODE = 3;
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * When true the share action is always shown in the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Each gates its context menu group (1 ringtone, 2 notification, 3 alarm); while a flag is
     * false, selecting that group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Track to play on arrival, read from the launching intent's "AutoPlayTrack" extra on a fresh
     * create; -1 means none, and it is consumed by the first audio connection or adapter refresh.
     */
    private int autoPlayTrack = -1;

    /**
     * Created with the activity, so posted runnables run on its thread; used to hand dialog
     * changes from fetch callbacks back to it.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Applies the flag and then flips it, so successive ticks alternate the
                // current-time view between visible and invisible.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Gates both the share entry in the context menu and its handling in onContextItemSelected.
     */
    private boolean shareEnabled = true;

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    // code to run on the UI thread every time the progress seekbar should update
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run reads the player position into the seekbar and the time label, then posts
            // itself again one second later only while the service reports playing, so the loop
            // ends on its own when playback stops and must be posted again to restart.
            if (audioService != null)
            {
                SeekBar bar = seekBar;
                if (bar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the player has no position; the bar still gets -1, which the
                    // seekbar clamps to its minimum, and the label shows 0:00.
                    if (position != -1)
                    {
                        bar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        bar.setProgress(position);
                        final String zero = "0:00";
                        setCurrentTimeText(zero);
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting on the bar ties the next tick to that view's message queue.
                        bar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0. PendingIntents that differ
     * only in extras are treated as the same one, so callers pass a fresh request code to keep one
     * track's play request from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        PendingIntent pendingIntent = null;

        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        if (intent != null)
        {
            pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        }
        return pendingIntent;
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when a playlist is given, the manager's intent prefix and the title when
     * non-empty; it also carries a PendingIntent that asks the playlist manager to load
     * PLAYLIST_FILE_NAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast16217_PlaylistManager.getIntentPrefix());

        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }

        Intent loadIntent = Podcast16217_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
        // A new request code for each call, so this load PendingIntent is not merged with one
        // built for an earlier play intent.
        int requestCode = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Builds the share text for one item: the title, then artist, album and formatted date in
     * parentheses when any is non-empty, then the URI. For title "Ep 1", artist "Ann", album
     * "Show", empty date and uri "e1.mp3" the text is "Ep 1 (Ann, Show) e1.mp3", passed through
     * the listening_to format.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String text = "";
        String title = audioItem != null? audioItem.title : "";
        if (title != null && title.length() > 0)
        {
            String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.date;

            final boolean artistNonEmpty = (artist != null && artist.length() > 0);
            final boolean albumNonEmpty = (album != null && album.length() > 0);
            final boolean yearNonEmpty = (year != null && year.length() > 0);

            text = title;
            // Parts are added in the order artist, album, date, with ", " only between parts that
            // are present; with only a date the result is "Ep 1 (<date>)".
            if (artistNonEmpty || albumNonEmpty || yearNonEmpty)
            {
                String info = title + " (";
                if (artistNonEmpty)
                {
                    info += artist;
                    if (albumNonEmpty)
                    {
                        info += ", " + album;
                    }
                    if (yearNonEmpty)
                    {
                        // The date string is parsed and then formatted as a short date with
                        // abbreviated names, following the device locale.
                        Date d = DateParser.parse(year);
                        info += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (albumNonEmpty)
                {
                    info += album;
                    if (yearNonEmpty)
                    {
                        Date d = DateParser.parse(year);
                        info += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (yearNonEmpty)
                {
                    Date d = DateParser.parse(year);
                    info += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                info += ")";
                text = info;
            }
            // text always holds at least the title here, so a single space always separates the label
            // from the URI.
            if (text.length() > 0)
            {
                text += " ";
            }

            text += audioItem.uri;
        }
        else
        {
            // Without a title the URI alone is used; if the item is null or its URI is empty too,
            // the text stays empty before formatting.
            String title2 = audioItem != null? audioItem.uri : "";
            if (title2 != null && title2.length() > 0)
            {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers the request and track, then checks the storage write permission. If it is missing,
     * it either explains first through a confirm dialog or asks directly, and the answer arrives
     * in onRequestPermissionsResult; if it is held, it sets the sound right away and clears the
     * pending values.
     */
    private void requestRingtonePermissionAndSet(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Reads pendingRequestCode at click time rather than the argument,
                                // so the code stored when the dialog opened is the one requested.
                                ActivityCompat.requestPermissions(Podcast16217.this, permissions, pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending values, so no later permission
                                // result acts on this track.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Backing out of the dialog counts as declining.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // No explanation is needed, so the system prompt is shown at once; its result
                // comes back with this request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else
        {
            // Maps request code 1, 2 or 3 to the RingtoneManager ringtone, notification or alarm
            // type; any other code sets nothing, but the pending values are still cleared below.
            switch (requestCode)
            {
            case RINGTONE_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given age limit;
     * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.action.LOAD", null, this, Podcast16217_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Drops the finished info request, so onDestroy does not cancel it.
    void resetTrackInfo()
    {
        pendingInfoTask = null;
        pendingItem = null;
    }

    // New info text is shown from its top.
    void updateTrackInfoViews()
    {
        infoScrollY = 0;
    }

    // The info dialog is built anew by the next showDialog.
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called when a details fetch finishes. It clears the pending fetch, then posts to the handler
     * so the dialog work runs on the activity's thread: it closes the loading dialog, fills the
     * info fields from the item and any stats, and shows the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final ListenerStats stats)
    {
        pendingInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_LOADING);

                    // Stats count as present only when non-null and not the very object returned
                    // by ListenerStats.empty(); a separate empty instance would pass this identity
                    // test.
                    if (stats != null && stats != ListenerStats.empty())
                    {
                        String title = item.title;
                        String shoutcastText = "";
                        // The song title is appended after a blank line: title "Live" and song
                        // "Song A" give "Live", an empty line, then "Song A".
                        String separator = System.getProperty("line.separator");
                        final String streamTitle = stats.getSongTitle();
                        if (streamTitle.length() > 0)
                        {
                            title += separator + separator + stats.getSongTitle();
                        }
                        // Any non-zero status reads as online, zero as offline.
                        String status = getString(stats.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String statuses = "";
                        statuses += status + separator;
                        statuses += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator;
                        statuses += getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator;
                        statuses += getString(R.string.metadata_max_listeners, stats.maxListeners) + separator;
                        // The stats text has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate; the last has no trailing separator.
                        statuses += getString(R.string.metadata_bitrate, stats.bitrate);
                        shoutcastText = statuses;
                        trackTitle = title;
                        trackShoutcast = shoutcastText;
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked, so those dialog sections stay hidden
                    // whatever a previous track showed.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // New details always open scrolled to the top.
                    infoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the player and the playlist, stores its name under REPEAT_MODE in a
     * private preferences file named after another activity class, and shows msg in the shared
     * toast when it is non-empty. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs =  getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            if (msg != null && msg.length() > 0)
            {
                // The shared toast is created once with empty text and then only has its text
                // replaced.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * True when the URL is non-null and differs from the last URI whose stats fetch came back
     * empty; with lastBadHtml null, any non-null URL gives true, and a null URL always gives
     * false.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean yes = url != null && !url.equals(lastBadHtml);

        return yes;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Remembers the request, then asks through a confirm dialog whether to open the system screen
     * that grants this app the right to change system settings; the return lands in
     * onActivityResult with code 50, which resumes the ringtone flow when the right was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                        // Started for a result, so onActivityResult learns when the user comes
                        // back.
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Stores the text so it can be saved across recreation, and looks the title view up only when
     * the cached reference is null.
     */
    private void setStatusTextValue(String text)
    {
        statusText = text;
        TextView tv = trackTitleView;
        if (tv == null)
        {
            tv = trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (tv != null)
        {
            tv.setText(text);
        }
    }

    /**
     * Same lazy lookup as setStatusTextValue, but the time text is not saved, since
     * progressUpdater rewrites it every second.
     */
    private void setCurrentTimeText(String text)
    {
        TextView tv = timeCurrentView;
        if (tv == null)
        {
            tv = timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (tv != null)
        {
            tv.setText(text);
        }
    }

    /**
     * Marks the track as current, then, only when the audio service is connected, gives the
     * service this playlist with the cache turned on, starts it with a PLAY intent and binds if
     * not yet bound. Without a service only the current index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter; no adapter or a null item means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);

                // The action string comes from the service, so the intent matches what that
                // service instance handles.
                String prefix = audioService.getPlayAction();

                Intent intent = new Intent(prefix, null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);

                if (audioCacheService != null)
                {
                    // Resumes where the cache service last saved this URI's progress; a negative
                    // value means none, so no seek extra is sent and the player starts from its
                    // default.
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition >= 0)
                    {
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                    }
                }
                // Starting before binding keeps the service running after this screen unbinds in
                // onStop.
                startService(intent);

                // Forces the next status write to look the title view up again.
                trackTitleView = null;

                // The binding flag keeps onStart from issuing a second bind while this one is
                // pending.
                if (!audioServiceBound)
                {
                    audioServiceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is a ringtone. Each failure shows a toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    // Live streams have no file to copy, so no sound type can be set from them.
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Podcast16217.this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Podcast16217.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Podcast16217.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Podcast16217.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast16217.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Podcast16217.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * On connection it keeps the service's playlist when it is the same, non-empty playlist
     * (adopting that instance), and hands ours over when the service has none; then it resyncs
     * cache states, plays a queued track once and refreshes the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && p.size() != 0)
                    {
                        // Adopting the service's instance means index and state changes made by
                        // the player show up in this list too; a different non-empty playlist in
                        // the service is left untouched, so connecting does not replace what it is
                        // playing.
                        if (playlist.isSamePlaylist(p))
                        {
                            playlist = p;
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }

                    // Resyncs now that the playing item can be known.
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                    {
                        cacheTask.execute();
                    }

                    // A specific queued track wins over autoPlayPending; both are cleared so the
                    // autoplay happens only once.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        final int anyTrackIndex = 0;
                        playTrack(anyTrackIndex);
                        autoPlayPending = false;
                    }
                }
            }

            // Rebuilds the options menu so items that depend on the service, such as going to the
            // current track, update.
            supportInvalidateOptionsMenu(); // update UI controls when service connects
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };

    /**
     * On connection it points the cache service at the shared cache file and preloads this
     * screen's file, turns on cache use when the service plays this playlist, gives the adapter
     * the cache for row states and starts a resync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Called again in onStart when the service is already bound, so the active file is
            // restored after another screen changes it.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_FILE_NAME);

            if (audioService != null && playlist != null)
            {
                Playlist p = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(p);
                if (playingThisPlaylist)
                {
                    audioService.setUseCache(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }

            cacheTask = new CacheSyncTask();
            if (cacheTask != null)
            {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The adapter loses its cache reference, so rows stop reading download states from a
            // service that is gone.
            playlistSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * Background pass over the playlist that brings cache records in line with the disk and the
     * player: lost kept files lose keepOnDisk, DOWNLOADED entries become kept or NONE, queued
     * remote items start downloading, stale PLAYING or STREAMING marks become STOPPED, and the
     * playing item gets STREAMING, PLAYING or PAUSED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected final void onPostExecute(Object o)
        {
            // doInBackground always returns a Boolean, so the unboxing cannot meet a null.
            boolean changed = (boolean)o;

            // A cancelled pass, as after onStop, leaves the adapter alone.
            if (!isCancelled())
            {
                if (changed && recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // A full redraw, since any row may have changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Read the cache service once, so a stop on the UI thread cannot null it mid-loop.
            final AudioCacheService audioCacheService = Podcast16217.this.audioCacheService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null)
            {
                // Storage and download availability are read once, so the whole pass works from
                // one snapshot.
                boolean isExternalStorageReady = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSamePlaylist(p);

                    // When another playlist is playing, the placeholder item is used; playingItem2
                    // below also requires playingThisPlaylist, so no item is then treated as
                    // current.
                    AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // Checked once per item, so onStop's cancel ends the pass between items
                        // rather than after the whole list.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean playingItem2 = (playingThisPlaylist && item.isSameAs(playingItem));

                            if (audioCacheService.hasCacheItem(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.keepOnDisk)
                                {
                                    // A kept file counts as present only when storage is ready,
                                    // the name is non-empty and the file exists at the path the
                                    // cache service gives for that name.
                                    boolean fileExists = isExternalStorageReady && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        audioCacheService.setKeepOnDisk(fromUri, false);
                                        changed = true; // to make it so the item shows the state has changed
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isExternalStorageReady && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                    {
                                        audioCacheService.setKeepOnDisk(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true; // to make it so the item shows the state has changed
                                }

                                // The state tested below is read from the cache record fetched
                                // before the updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Only remote, non-live items are downloaded, and only while
                                    // downloads are allowed; the false argument matches the one
                                    // the plain download menu entry passes.
                                    boolean onlyStreamable = item.isRemote() && !item.type.isLiveStream();
                                    if (onlyStreamable)
                                    {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // An item marked PLAYING or STREAMING that is not the one
                                    // being played is set to STOPPED, so two rows never both show
                                    // as playing.
                                    if (!playingThisPlaylist || !playingItem2)
                                    {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true; // to make it so the item shows the state has changed
                                    }
                                }
                            }

                            // The playing item's state follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped player leaves the
                            // record as it is.
                            if (playingThisPlaylist && playingItem2)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true; // to make it so the item shows the state has changed
                                    }
                                    else
                                    {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true; // to make it so the item shows the state has changed
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true; // to make it so the item shows the state has changed
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no audio service, can't assume we know what is playing
                    int count = playlist.size();
                    // Without the player nothing is known about playback, so this pass only
                    // reconciles disk files and touches neither play states nor queued downloads.
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (audioCacheService.hasCacheItem(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.keepOnDisk)
                                {
                                    boolean fileExists = isExternalStorageReady && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        audioCacheService.setKeepOnDisk(fromUri, false);
                                        changed = true; // to make it so the item shows the state has changed
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isExternalStorageReady && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                    {
                                        audioCacheService.setKeepOnDisk(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true; // to make it so the item shows the state has changed
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }
    }

    /**
     * Handles cache broadcasts while the screen is started: STATUS_CHANGE redraws the list,
     * DELETED shows a toast when the URI belongs to this playlist, LOADED for either cache file
     * triggers a resync and redraw, and ERROR shows the message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                    {
                        Toast.makeText(Podcast16217.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // The two names are the files selected and preloaded in onStart and in the cache
                // connection, so loads of other screens' files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals(CACHE_FILE_NAME)))
                {
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null)
                    {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast16217.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles player broadcasts only while the service plays this screen's playlist: a state
     * change redraws the rows, a position change moves the seekbar and time label, and an error
     * replaces the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                // if not the same playlist, ignore the broadcast
                return;
            }

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action))
            {
                final String playbackState = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0, which moves the bar to the start.
                    int pos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Goes through setStatusTextValue, so the message is also saved across
                    // recreation.
                    setStatusTextValue(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's two result actions between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action))
            {

            }

        }
    }

    /**
     * LOADED adopts the manager's list, keeps the old repeat and shuffle modes, syncs it to the
     * player, refreshes the rows and saves it; NOT_LOADED falls back to expanding from resources;
     * EXPANDED adopts like LOADED without saving and stops the spinner; an ERROR_EXPANDING status
     * also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares against the old list; it
                // is also true when the player has no playlist at all.
                final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Read before the replacement too, so the new list inherits the shuffle mode of
                // the old one, or of the player when there was none.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list comes through the manager's static holder, not through the
                // broadcast intent.
                final Playlist p = Podcast16217_PlaylistManager.getLoadedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    // Every loaded or expanded playlist keeps the repeat mode of the one it
                    // replaces, whatever was stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Saves right away so the file holds the modes just applied.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays through
                // the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Podcast16217_PlaylistManager.getLoadedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save here: the expand request itself asked the manager to save after
                    // expanding.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when no list came back, so the spinner always stops after an
                // expansion.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // hands the new playlist to the audio service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebugEnabled();
                // By now the field already holds newPlaylist, so this tests whether the player's
                // list matches the new one; if it does not, and it is not even the same playlist,
                // the player keeps its list untouched.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keeps the player's index when it still points at the playing item; otherwise
                    // searches the new list by item and then by URI. Example: playing item X at
                    // old index 3, the new list holds X at 5, so indexOf gives 5 and the new
                    // list's current index becomes 5.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        // find the current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1)
                            {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newTrackIndex = -1;
                        }
                    }
                    // A track not found leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(newTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copies the player's state so rows and menus built from playlist.state match the
                // player.
                newPlaylist.state = audioService.getPlaybackState();
            }

            // Also reached when the player had no playlist, so this is where a first playlist is
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout, which holds the recycler and the banner container looked
        // up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores the dialog, refresh and status state from the bundle, reads a
     * one-time autoplay track on fresh launches, then gets the playlist either from the manager or
     * from resources, and finally sets the volume stream, loads the banner and records the
     * rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16217_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not resize the recycler, so it need not relayout itself on each
        // adapter change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restored;
        if (savedInstanceState != null)
        {
            // The activity counts as restored when the info dialog was showing or a details fetch
            // was pending; restored screens ask for a playlist of max age 0.
            restored = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (restored || pendingItem != null)
            {
                restored = true;
            }

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                // Shows the saved status again at once.
                setStatusTextValue(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
        {
            restored = false;
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            final String TRACK_INDEX = "AutoPlayTrack";
            final String REMOTE_AUTO_PLAY = "fromNotification";
            autoPlayTrack = intent.getIntExtra(TRACK_INDEX, -1);
            intent.getBooleanExtra(REMOTE_AUTO_PLAY, false);
        }

        autoPlayPending = false;

        // When the manager is already loading, its broadcast will deliver the list; here only the
        // refresh flags and the spinner are set.
        if (!Podcast16217_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16217_track_types, R.array.Podcast16217_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Example: a fresh start with no dialog asks for a list at most 86,400,000 ms old;
                // a restored activity passes 0.
                long maxAge = showingTrackInfo || restored? 0 : PREFERRED_PLAYLIST_MAX_AGE;
                loadPlaylist(maxAge);
            }
            else
            {
                // build the playlist from the resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The name, source, repeat mode and activity class match those expandPlaylist sets
                // on its list.
                playlistBuilder.name = "Podcast16217/podcast_playlist_40";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast16217_track_files, R.array.Podcast16217_track_titles, R.array.Podcast16217_track_descriptions, R.array.Podcast16217_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16217_Episode";

                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // After recreation the saved flags are kept; only a fresh create works them out
                // again from the resource arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16217_track_types, R.array.Podcast16217_track_files);
            }

            // Shows the spinner, or defers it until the menu exists, while an expansion is still
            // running.
            if (Podcast16217_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The default display's rotation is read once.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * The shuffle mode of the playlist, else of the player, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved under "listIndex" in this activity's preferences, 0 when absent;
     * refreshAdapter calls it after the adapter exists.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            LinearLayoutManager manager = layoutManager;
            if (manager != null)
            {
                manager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) mapped to 0, plus the
     * playlist's state name and current index; commit writes synchronously.
     */
    private void saveScrollPosition()
    {
        LinearLayoutManager manager = layoutManager;
        if (manager != null)
        {
            int pos = manager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1)
            {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the player is connected and its playlist is the same as this one; false
     * whenever either is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean current = false;
        if (audioService != null && playlist != null)
        {
            Playlist p = audioService.getPlaylist();

            current = playlist.isSamePlaylist(p);
        }
        return current;
    }

    /**
     * Context menu group that opens the track details flow.
     */
    private static final int TRACK_INFO_MENU_GROUP = 6;

    /**
     * Builds a track's context menu from its cache and playback state; each entry's group id names
     * the action (11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17
     * stop, 18 rewind, 19 delete, 4 share) and its item id is the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null)
        {
            int trackCount = playlist.isValidIndex(trackIndex) ? 1 : 0;
            if (trackCount > 0)
            {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Without the cache service only the share entry can be offered.
                if (audioCacheService != null)
                {
                    // Remote, non-live items not yet available in the cache get download and
                    // stream entries; local, live or cached items get the play-control branch
                    // below.
                    if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isCacheAvailable(item.uri))
                    {
                        if (downloadEnabled)
                        {
                            // check status and disable as needed
                            String uri = item.uri;

                            boolean downloadable = false;
                            CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getState(uri) : CacheItem.CacheState.NONE;
                            // Example: state NONE offers both download entries; STREAMING offers
                            // only plain download, because of the check just below; QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING offer neither.
                            downloadable = (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);

                            if (downloadable)
                            {
                                CacheItem.CacheState state = audioCacheService.getState(item.uri);
                                if (state != CacheItem.CacheState.STREAMING)
                                {
                                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                            }
                        }

                        String uri2 = item.uri;
                        // Cancel is offered only while the file is downloading.
                        boolean cancellable = (audioCacheService != null && audioCacheService.getState(uri2) == CacheItem.CacheState.DOWNLOADING) ? true : false;

                        if (cancellable)
                        {
                            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                        }

                        boolean streamable = false;

                        String fromUri = item.uri;
                        CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getState(fromUri) : CacheItem.CacheState.NONE;
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        streamable = (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);

                        if (streamable)
                        {
                            menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                        }

                        // True only when the player runs this playlist and this row is its current
                        // track.
                        boolean currentChannel = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);

                        if (currentChannel && audioService.isPlaying())
                        {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop, and rewind when the player is past 0, appear for the current track
                        // while playing or paused; other tracks get rewind only when they have
                        // saved progress above 0.
                        if (currentChannel && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0)
                            {
                                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else
                        {
                            int progress = audioCacheService.getProgress(item.uri);
                            if (progress > 0)
                            {
                                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else
                    {
                        boolean currentChannel2 = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
                        // This branch reads playlist.state, the copy of the player's state,
                        // instead of asking the player.
                        AudioService.PlaybackState playbackState = playlist.state;

                        // Play is offered unless this very track is current and playing.
                        if (!currentChannel2 || playbackState != AudioService.PlaybackState.Playing)
                        {
                            menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                        }

                        if (currentChannel2)
                        {
                            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                            {
                                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped)
                            {
                                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0)
                            {
                                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else
                        {
                            int progress = audioCacheService.getProgress(item.uri);
                            if (progress > 0)
                            {
                                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete appears only when the cache holds the file.
                        if (item != null && audioCacheService.isCacheAvailable(item.uri))
                        {
                            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (shareEnabled)
                {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, as set up in
     * onCreateItemContextMenu; an id of -1 belongs to a submenu header and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        int groupId = item.getGroupId();
        boolean handled = true;
        switch (trackIndex)
        {
        case -1:
            // submenu cannot be selected directly
            handled = false;
            break;

        default:
            switch (groupId)
            {
            // The ringtone, notification and alarm flows first need the right to change system
            // settings; without it they go to the settings screen first, and onActivityResult
            // resumes them.
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermissionAndSet(RINGTONE_REQUEST_CODE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermissionAndSet(NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            case 3: // alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermissionAndSet(ALARM_REQUEST_CODE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            case 4: // share
            {
                if (shareEnabled)
                {
                    String label = null;

                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // The label falls back to the app's name when empty.
                            label = buildTrackLabel(audioItem);

                            if (label.length() == 0)
                            {
                                label = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitle));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 11: // download and play
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
                    {
                        Intent intent;
                        PendingIntent pendingIntent = null;

                        // A new request code per download, so each autoplay PendingIntent stays
                        // distinct.
                        int requestCode = RequestCodes.next();
                        pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, item2.title, requestCode);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Passes autoplay with the play PendingIntent, so the cache
                                // service receives what to fire for playback along with the
                                // download.
                                boolean fromUserRequest = false;
                                audioCacheService.startDownload(item2.uri, fromUserRequest, true /*autoplay*/, pendingIntent);
                            }
                            else
                            {
                                // When the cache service is not bound, the same request goes out
                                // as a DOWNLOAD intent, which also starts the service.
                                intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: // download
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
                    {
                        Intent intent;

                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item2.uri, false);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: // cancel download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }

            // Stream and play share playTrack; the menu only changes which label is shown.
            case 14: // stream
            case 15: // play
            {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: // pause
            {
                // Pause acts only on the current track of the playlist the player runs; other
                // tracks are ignored.
                boolean currentChannel = (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)));
                if (currentChannel)
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: // stop
            {
                boolean currentChannel = (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)));
                if (currentChannel)
                {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: // rewind to start
            {
                // Records whether any progress was reset, so the list redraws only then.
                boolean foo = false;
                if (audioService != null && playlist != null)
                {
                    boolean currentChannel = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    // The playing track is sought to 0 and its saved progress zeroed; any other
                    // track only has its saved progress zeroed.
                    if (currentChannel)
                    {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0); // seek to start
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        foo = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        foo = true;
                    }

                    if (foo)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes through the bound service, or through a DELETE intent that starts the
            // service when it is not bound.
            case 19: // delete
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item2.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case TRACK_INFO_MENU_GROUP:
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    // pendingItem is set before showDialog, because preparing the loading dialog
                    // reads it to start the fetch.
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_LOADING);
                }
                break;

            default:
                handled = false;
                break;
            }
            break;
        }

        if (!handled)
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the menu, pins or removes share, keeps refresh only when needed and starts a
     * spinner owed from earlier now that the item exists, then passes on to the base class's
     * three-argument menu setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                // The refresh item exists now, so a spinner deferred by startRefreshProgress can
                // start.
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view to show progress; when the item does not exist yet it
     * only sets refreshInProgress, and onCreateOptionsMenu calls back here once the item is found.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
        {
            // start the progress once the refresh menu item exists
            refreshInProgress = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no item, so a later menu build does not start a
     * spinner for a finished refresh.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Puts the current list in the manager's static holder before starting SAVE, so the service
     * writes this list to PLAYLIST_FILE_NAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.action.SAVE", null, this, Podcast16217_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Podcast16217_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Treated as having telephony when no manager is returned or the phone type is not NONE; a
        // device without a radio gives false.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and other states give false.
     */
    private static boolean isExternalStorageMounted()
    {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Creates the adapter on first use or hands it the new playlist and cache, restores the scroll
     * position, and then, when the player is connected, plays a queued autoplay track once.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return; // recycler view disappeared
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            // The activity serves as context, click listener and context-menu listener; the cache
            // may still be null here and is supplied later by the cache connection.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16217));
        }
        else
        {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;

                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    playlistAdapter.setCache(audioCacheService);
                }
            }
        }
        // must happen after the PlaylistAdapter is created
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the player is stopped, or paused on another playlist.
                // Example: paused on this playlist, no play happens; stopped, the queued track
                // plays.
                if ((audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)))
                {
                    final int newTrackIndex = autoPlayTrack;
                    playTrack(newTrackIndex);
                }
                // The queued track is consumed even when it was not played, so it never fires
                // later.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)))
                {
                    final int newTrackIndex = 0;
                    playTrack(newTrackIndex);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Opens the episode screen for the tapped track; negative indices are ignored. The list
     * travels through the manager's static holder, and the launch goes through
     * AdLoader.showInterstitial with an ActivityLauncher for the intent.
     */
    @Override
    public void onEpisodeClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast16217_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast16217_PlaylistManager.setLoadedPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    private static String getAnalyticsEventName()
    {
        // Lowercases CONTENT_TYPE, giving "podcast_event".
        return CONTENT_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast16217_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return CONTENT_TYPE;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int brightness)
    {
        // -1 leaves the stored colour unchanged.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the classes that may act as parent come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position and the playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * On return from the write-settings screen, resumes the pending ringtone flow when the right
     * is now granted and both pending values are set; otherwise clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case WRITE_SETTINGS_REQUEST_CODE:
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels a running details fetch with interruption, drops the pending item and the player
     * reference, then lets the base class finish.
     */
    @Override
    public void onDestroy()
    {
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending item, the URI to skip, the dialog flag and live scroll, the info texts,
     * the refresh flags and the status, so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // Read from the live view and also kept in infoScrollY.
                int scrollY = view.getScrollY();
                infoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLL_KEY, scrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

        outState.putBoolean(START_PROGRESS_KEY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * For manager-backed lists, checks the manager's saved status after the screen comes back:
     * EXPANDED rebuilds from resources, SAVED reloads the file with the one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast16217_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PREFERRED_PLAYLIST_MAX_AGE);
            }
        }
    }

    /**
     * Refreshes the play mode, binds the player and cache services unless bound or binding, and
     * registers the four receivers; each receiver is created only when null, so repeated starts do
     * not register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;

            // START carries player type 2 and is only bound here, not started.
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            int playerType = 2;
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", playerType);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it; BIND_IMPORTANT raises its priority while bound.
            startService(intent);

            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, cacheConnection, flags);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Already bound from an earlier start: the active file and preload are set again.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_FILE_NAME);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast16217.AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast16217.AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast16217.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast16217.PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves a manager-backed list unless a save is already running, cancels the sync task, unbinds
     * both services, drops the adapter's cache and asks for the cache to be saved, then
     * unregisters the receivers, forgets the views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast16217_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelled before unbinding, so the background pass stops touching the services at its
        // next item check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter's cache reference is dropped before the service reference is cleared, so
        // rows stop reading from it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache((CacheSnapshot)null);
        }

        // Called before the cache service reference is cleared below, so it still receives the
        // bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Handles the options menu: preferences, repeat and shuffle modes, going to the current track,
     * refresh, share and stop; unhandled items, and the shuffle items, which set the mode without
     * marking it handled, go on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.preferences:
            {
                final Intent foo = new Intent(this, PodcastPreferences.class);
                startActivity(foo);
                handled = true;
                break;
            }

        case R.id.repeat_mode_off:
            {
                // Repeat modes apply only when a playlist exists; setRepeatMode also tells the
                // player and stores the choice.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null)
                {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

        case R.id.repeat_mode_single:
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null)
                {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

        case R.id.repeat_mode_all:
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null)
                {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    playlist.shuffleMode = mode;
                }
                break;
            }

        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    playlist.shuffleMode = mode;
                }
                break;
            }

        case R.id.goto_current_track:
            {
                boolean canGoto = false;
                if (playlist != null && audioService != null)
                {
                    // Opens the episode screen for the playing track only when the player runs
                    // this playlist and it has a current index; otherwise a toast says there is
                    // none.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && trackIndex != -1)
                    {
                        final Intent intent = new Intent(this, Podcast16217_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast16217_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        canGoto = true;
                    }
                }
                if (!canGoto)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

        case R.id.refresh:
            {
                // The scroll position is saved first, so refreshAdapter restores it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

        case R.id.share:
            {
                String label = "";

                // Share text comes from the player's now-playing text plus the current URI while
                // the player is active; otherwise from the playlist's current item; otherwise from
                // the app name. Example: now-playing "Song A" with uri "e1.mp3" gives the
                // listening_to text for "Song A" followed by " e1.mp3".
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Empty text, or the player's no_track placeholder, adds no listening_to part.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        label = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (label.length() > 0)
                        {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }

                if (label.length() == 0)
                {
                    label = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitle));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);

                startActivity(shareIntent);
                handled = true;
                break;
            }

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to entry is visible under the same condition its handler checks.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean canGoto = false;
            if (playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && trackIndex != -1)
                {
                    canGoto = true;
                }
            }
            gotoItem.setVisible(canGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play, pause and stop send intents to the player; previous and next go to the player when it
     * runs this playlist, otherwise they move this list's index and redraw; the shuffle indicator
     * toggles the mode, and the repeat indicator steps OFF, then ONE_TRACK, then ALL_TRACKS, then
     * OFF again.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    final String prefix = audioService.getPlayAction();
                    final Intent intent = new Intent(prefix, null, this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    final int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
                    int playerType = 2;
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", playerType);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                boolean playingThisPlaylist = isPlayingCurrentPlaylist();
                if (playingThisPlaylist)
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // The player is on another list or absent, so only the on-screen selection
                        // moves.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                boolean playingThisPlaylist = isPlayingCurrentPlaylist();
                if (playingThisPlaylist)
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                String msg = "";
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();
            }
            else if (id == R.id.indicator_repeat)
            {
                String msg = "";
                // A missing playlist or mode counts as OFF, so the first tap turns on single-track
                // repeat.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, msg);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, msg);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, msg);
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The info dialog inflates its view into infoView and clears showingTrackInfo on OK or cancel;
     * the loading dialog is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            infoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_TRACK_LOADING:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only with a running fetch does cancelling stop it, clear the pending
                        // item and remove the dialog, so the next showDialog builds a new one.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_LOADING);
                        }
                    }
                });
                break;
            }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }


    /**
     * Fills the info dialog from the stored texts, showing each section's heading, rule and text
     * only when that text is non-empty; preparing the loading dialog starts the details fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            if (this.showingTrackInfo)
            {
                if (infoView != null)
                {
                    {
                        TextView tv = (TextView)infoView.findViewById(R.id.title_text);
                        if (tv != null)
                        {
                            // An empty title shows the track_has_no_title text instead.
                            tv.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                        }
                    }
                    {
                        View header = infoView.findViewById(R.id.artist_heading);
                        View rule = infoView.findViewById(R.id.artist_line);
                        TextView tv = (TextView)infoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0)
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View header = infoView.findViewById(R.id.album_heading);
                        View rule = infoView.findViewById(R.id.album_line);
                        TextView tv = (TextView)infoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0)
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View header = infoView.findViewById(R.id.year_heading);
                        View rule = infoView.findViewById(R.id.year_line);
                        TextView tv = (TextView)infoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0)
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View header = infoView.findViewById(R.id.shoutcast_heading);
                        View rule = infoView.findViewById(R.id.shoutcast_line);
                        TextView tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0)
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View header = infoView.findViewById(R.id.description_heading);
                        View rule = infoView.findViewById(R.id.description_line);
                        TextView tv = (TextView)infoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0)
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(trackDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so the scroll runs after the new text is laid out;
                                    // scrolling earlier would be limited by the old content
                                    // height.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (header != null)
                            {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null)
                            {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;

        case DIALOG_TRACK_LOADING:
            {
                // Live streams fetch listener stats unless this URI last came back empty; asset
                // items read their details from the bundled asset; other items go through
                // StreamMetadataTask. Every path ends in showTrackInfoDialog.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    final String html = item.uri;
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(html))
                        {
                            pendingItem = item;
                            RemoteTrackInfoTask.FetchListener listener = new RemoteTrackInfoTask.FetchListener()
                            {
                                @Override
                                public void onFetched(ListenerStats stats)
                                {
                                    // An empty result records the URI, so the next request for it
                                    // shows the item's details without fetching.
                                    if (stats == null || stats == ListenerStats.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfoDialog(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code)
                                {
                                    // onFetched follows with empty stats.
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingInfoTask = task;
                            task.execute(new String[]{html});
                        }
                        else
                        {
                            // A URI known to return nothing gets the info dialog at once, without
                            // stats.
                            showTrackInfoDialog(item, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // The dialog is filled from the item's own fields with empty
                                // stats.
                                showTrackInfoDialog(item, ListenerStats.empty());
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoLoader loader = new AssetInfoLoader(listener);
                            pendingInfoTask = loader;
                            try
                            {
                                String assetFile = html;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when non-empty: folder "pod" and
                                // uri "e1.mp3" open "pod/e1.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    assetFile = folder + "/" + assetFile;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch then closes the loading dialog and
                                // shows an error.
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                // Posted through the handler so the dialog is removed after this
                                // prepare call returns.
                                final Handler foo = handler;
                                if (foo != null)
                                {
                                    foo.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_TRACK_LOADING);
                                            Toast.makeText(Podcast16217.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            pendingInfoTask = task;
                            task.execute(new String[]{html});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the loading dialog is
                    // closed and an error toast shown.
                    final Handler foo = handler;
                    if (foo != null)
                    {
                        foo.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_TRACK_LOADING);
                                Toast.makeText(Podcast16217.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards, seeding the manager's static holder with a playlist built without adding tracks,
     * so the manager has the name and modes; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16217_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast16217/podcast_playlist_40";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // The shuffle mode is carried over from the current list or the player, while repeat
        // starts OFF; the receiver then reapplies the old repeat mode.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16217_Episode";

        Podcast16217_PlaylistManager.setLoadedPlaylist(builder.build());

        int extra = R.array.Podcast16217_track_files;
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", extra);

        extra = R.array.Podcast16217_track_titles;
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", extra);

        extra = R.array.Podcast16217_track_descriptions;
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", extra);

        extra = R.array.Podcast16217_track_types;
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", extra);

        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast calls
        // stopRefreshProgress.
        startRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner again into the same container once a delayed ad load is signalled.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * A grant in the first result slot sets the sound for the pending track with the type the
     * request code names; a denial does nothing more. The pending values are cleared in every
     * case, since nothing more can be tried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // reset the pending data because there's nothing more to try
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M) the right is granted with the app, so true; from M on
        // Settings.System.canWrite decides.
        boolean can = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }
        return can;
    }
}
