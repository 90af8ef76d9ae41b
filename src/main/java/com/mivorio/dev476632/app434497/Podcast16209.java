/*
 * Shows a podcast's episode list and lets the user play, stream, download, rewind, delete, share
 * or set as a ringtone each episode. Playback goes through a bound AudioService and downloads
 * through a bound AudioCacheService. Playlist loading and expansion is done by the
 * Podcast16209_PlaylistManager service, which reports back by local broadcast. onStart binds both
 * services and registers four broadcast receivers, and onStop undoes all of it, so the service and
 * receiver fields are only usable between those two calls. The playlist field is the shared state:
 * connection callbacks and receivers may swap it for the service's or the manager's instance, then
 * rebind the adapter and start CacheStatusTask to reconcile download states.
 */
package com.mivorio.dev476632.app434497;

import android.annotation.SuppressLint;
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

public class Podcast16209 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Passed as the order argument to every menu.add call, so context menu entries appear in the
	 * order they are added.
	 */
	private static final int NO_CONTEXT_MENU_ORDER = 0;
	/**
	 * Group ids for the episode context menu. Each entry's item id carries the playlist position,
	 * and onContextItemSelected switches on the group id to pick the action.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11,
							 CONTEXT_MENU_DOWNLOAD = 12,
                             CONTEXT_MENU_STOP_DOWNLOAD = 13,
                             CONTEXT_MENU_STREAM = 14,
							 CONTEXT_MENU_PLAY = 15,
                             CONTEXT_MENU_PAUSE = 16,
                             CONTEXT_MENU_STOP = 17,
							 CONTEXT_MENU_REWIND = 18,
	                         CONTEXT_MENU_DELETE = 19;
	/**
	 * Also used as the request code for the storage permission request, which is how
	 * onRequestPermissionsResult knows which ringtone type to apply.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1,
                             CONTEXT_MENU_NOTIFICATION = 2,
							 CONTEXT_MENU_ALARM = 3;
	/**
	 * Share and info group ids, handled in onContextItemSelected alongside the ones above; their
	 * values must not clash with the other group ids.
	 */
	private static final int CONTEXT_MENU_SHARE = 4,
							 CONTEXT_MENU_INFO = 6;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to
	 * continue the ringtone permission flow.
	 */
	private static final int ACTIVITY_APP_SETTINGS = 50;
	/**
	 * Set as audioService.playerType and sent as the PLAYER_TYPE extra wherever this screen starts
	 * or hands a playlist to the service.
	 */
	private static final int PODCAST_PLAYER_TYPE = 2;

	/**
	 * Keys in this activity's own preferences, written by savePlaybackState. Only the list index
	 * is read back, by restoreScrollPosition.
	 */
	private static final String PREF_LIST_INDEX = "listIndex",
								PREF_PLAYER_STATE = "playerState",
								PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Static switch for the Download and Download-and-play context menu entries.
	 */
	private static boolean downloadEnabled = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheBound and audioCacheStarted keep onStart from starting or binding the cache
	 * service twice before the connection callback arrives. onStop resets both.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the most recent reconciliation task so onStop can cancel it. Each new start replaces
	 * the reference.
	 */
	private CacheStatusTask cacheStatusTask;
	private View infoView;
	/**
	 * infoScrollY and the info strings below are the track info dialog's content.
	 * onSaveInstanceState saves them and onCreate restores them, so the dialog survives
	 * recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null, preparing the loading dialog starts
	 * a fetch. It is saved as a parcelable so a fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch task. Cancelling the loading dialog or calling onDestroy cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI that isNewBadHtml compares against: a live stream whose URI equals it skips the remote
	 * stats fetch. It is saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding by the playlist manager. onRestart uses
	 * it to reload or re-expand, and onStop uses it to save the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the service are available. It is
	 * cleared once used.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh item doubles as a progress indicator. If progress is requested before the menu
	 * exists, refreshProgressShown remembers it and onCreateOptionsMenu applies it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressShown;
	/**
	 * Whether the options menu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up. It decides whether onPrepareDialog fills the dialog
	 * and whether its scroll position is saved.
	 */
	boolean showingTrackInfo;

	/**
	 * Current episode list. It may be replaced by the service's own instance on connect, so
	 * position and state changes the service makes show up in the list.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheStatus;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * Passed to AppUtils.getAppName for the fallback share text.
	 */
	int stationIndex = -1;
	/**
	 * pendingPermissionType and pendingTrackIndex carry the requested ringtone action through the
	 * asynchronous permission dialogs and results. A value of -1 means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * One Toast reused for shuffle and repeat messages, so rapid taps replace its text rather than
	 * queueing new toasts.
	 */
	private Toast toast = null;

    private int lastKnownPosition = -536870913;
	private int lastKnownDuration = -536870913;

	/**
	 * audioStartRequested stops a second bind from being issued after a bind request but before
	 * onServiceConnected sets audioBound. onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean audioStartRequested = false;

	/**
	 * These gate the ringtone, notification and alarm actions in onContextItemSelected. While one
	 * is false, selecting that action is consumed and does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled controls the Share context menu entry and its handler; showShareAction controls
	 * the toolbar share item.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Toggled by each titleBlinker tick to alternate the elapsed-time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the UI thread. Task callbacks use it
	 * to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once, when
	 * both the playlist and the service are ready, then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, reconciles the activity's playlist with whatever the service already holds,
	 * configures the service for this screen, starts a cache reconciliation and performs any
	 * pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service. Its result may be null, so every use
			// below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				// Check if audioService is currently playing a different playlist.
				// If it is, switch.
				Playlist svcPlaylist = audioService.getPlaylist();
				// The service already has tracks. Its list is adopted only if it is the same
				// playlist; otherwise the service keeps playing its own list and this screen
				// leaves it alone.
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						// Service is currently playing this same playlist, or
						// one just like it: use the service's copy
						playlist = svcPlaylist;
						audioService.playerType = PODCAST_PLAYER_TYPE;
						audioService.setUseCache(true);

						// Replace adapter's reference to playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else
				{
					// Service is not currently playing
					audioService.setPlaylist(playlist);
					audioService.playerType = PODCAST_PLAYER_TYPE;
					audioService.setUseCache(true);
				}

                // Kick off an initial caching operation.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null)
                {
                    cacheStatusTask.execute();
                }

				// Play first track if we just reattached to service with async playlist
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
                {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
            // that a service exists.
            supportInvalidateOptionsMenu();
        }

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			// Selects the shared cache file and preloads this screen's own cache file. onStart
			// repeats the same two calls when the service is already bound.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast16209_cache.dat");
			// If the service is already on this playlist, it is told to use the cache now that the
			// cache service exists.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				// Audio service is already playing current playlist. Let it know about cache service.
				audioService.setUseCache(true);
			}
			// Update adapter's copy of audioCacheService
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}
			// Kick off an initial caching operation.
			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null)
			{
				cacheStatusTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			// On disconnect, the adapter gets a null snapshot so rows stop reading a service that
			// is gone.
			cacheStatus = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. Starting with
	 * blinkVisible false, the first tick hides the view and sets the flag true, so the next tick
	 * shows it.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the elapsed-time label. It reschedules
	 * itself every 1000 ms only while the service reports playing, so the loop ends on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					seekBar.setProgress(position);
					// A position of -1 is shown as 0:00 rather than passed to the formatter.
					String timeString = (position != -1)
									? TimeFormatter.formatTime(position)
                                    : "0:00";

					if (currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(timeString);
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent as a service PendingIntent. PendingIntents are matched without regard
	 * to extras, so callers pass a fresh requestId to keep one track's intent from being reused
	 * for another.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestId)
	{
		Intent intent = createPlayIntent(context, playlist, position, title);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestId, intent, 0);
		return pendingIntent;
	}
	/**
	 * Builds the play action for AudioService with track index, player type, playlist id, manager
	 * prefix and an optional title. It also nests a PendingIntent for the manager's load of the
	 * saved playlist file, so whoever receives this intent can trigger that load.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title)
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", position);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast16209_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
		}
		Intent loadIntent = Podcast16209_PlaylistManager.createLoadIntent(context, "Podcast16209_playlist.json");
		// The nested PendingIntent gets its own fresh request code, separate from the outer one.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}
	/**
	 * Builds share text as title, an optional parenthesised album, artist and date, then the URI.
	 * For example, title "Ep 1", no album, artist "Ann" and a year gives "Ep 1 (Ann, <date>)
	 * <uri>". With no title the URI alone is used; with neither, an empty string is wrapped.
	 */
	private String buildTrackText(AudioItem currentTrack)
	{
		String result = "";
		if (currentTrack != null && currentTrack.title != null && currentTrack.title.length() > 0)
		{
			String trackTitle = currentTrack.title;
			String trackAlbum = currentTrack.album;
			String trackArtist = currentTrack.artist;
			String trackYear = currentTrack.year;
			boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
			boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
			boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
			// Parentheses are added only when at least one of album, artist or year is non-empty.
			if (hasTrackAlbum || hasTrackArtist || hasTrackYear)
			{
				trackTitle += " (";
				if (hasTrackAlbum)
				{
					trackTitle += trackAlbum;
					if (hasTrackArtist)
					{
						trackTitle += ", " + trackArtist;
						if (hasTrackYear)
						{
							// The year text goes through DateParser and is shown as an abbreviated
							// date in the device locale.
							trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasTrackYear)
					{
						trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (hasTrackArtist)
				{
					trackTitle += trackArtist;
					if (hasTrackYear)
					{
						trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (hasTrackYear)
				{
					trackTitle += DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				trackTitle += ")";
			}
			// The title is non-empty in this branch, so a space always separates the text from the
			// URI.
			if (trackTitle.length() > 0)
			{
				trackTitle += " ";
			}

			trackTitle += currentTrack.uri;
			result = trackTitle;
		}
		else if (currentTrack != null && currentTrack.uri != null && currentTrack.uri.length() > 0)
		{
			result = currentTrack.uri;
		}
		// The result is always wrapped in the listening_to format, even when it is empty.
		return getString(R.string.listening_to, result);
	}
	/**
	 * Stores the pending action before anything else, because the rationale dialog and
	 * onRequestPermissionsResult complete it later. The ringtone group id doubles as the
	 * permission request code. If storage permission is already held, the action runs at once and
	 * the pending values are cleared.
	 */
	private void requestStoragePermissionAndSet(int requestedPermissionType, int menuIndex)
	{
		pendingPermissionType = requestedPermissionType;
		pendingTrackIndex = menuIndex;
	    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {
	        // When a rationale is due, the dialog comes first: OK starts the system request, and
	        // Cancel or back clears the pending action.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	            showPermissionDialog(getString(R.string.file_save_permission_request),
						            new DialogInterface.OnClickListener()
						            {
						                public void onClick(DialogInterface dialog, int which)
						                {
						                    switch (which)
						                    {
						                        case DialogInterface.BUTTON_POSITIVE:
						                            ActivityCompat.requestPermissions(Podcast16209.this,
						                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                                    pendingPermissionType);
						                            break;
						                        case DialogInterface.BUTTON_NEGATIVE:
						                        default:
						        					pendingPermissionType = -1;
						        					pendingTrackIndex = -1;
						                            break;
						                    }
						                }
						            },
						            new DialogInterface.OnCancelListener()
						            {
										@Override
										public void onCancel(DialogInterface dialog)
										{
				        					pendingPermissionType = -1;
				        					pendingTrackIndex = -1;
										}
						            }
	            );
	        }
	        else
	        {
	            // The outcome arrives in onRequestPermissionsResult, which reads
	            // pendingTrackIndex.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestedPermissionType);
	        }
	    }
	    else
	    {
	        // Permission has already been granted, so execute the action.
	        switch (requestedPermissionType)
	        {
	        case CONTEXT_MENU_RINGTONE:
	        	// Each group id maps to its RingtoneManager type.
	        	setAsRingtone(menuIndex, RingtoneManager.TYPE_RINGTONE);
	        	break;
	        case CONTEXT_MENU_NOTIFICATION:
	        	setAsRingtone(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
	        case CONTEXT_MENU_ALARM:
	        	setAsRingtone(menuIndex, RingtoneManager.TYPE_ALARM);
	        	break;
	        default:
	        	break;
	        }
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
	    }
	}
	/**
	 * Asks the playlist manager to load the saved playlist JSON, passing the maximum age allowed.
	 * The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which falls back to a full expansion.
	 */
	private void startPlaylistLoad(long maxAgeInMilliSecs)
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.action.LOAD", null, this, Podcast16209_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16209_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		startService(intent);
	}
	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo()
	{
		infoTask = null;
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
	 * Called when a fetch finishes; it may run on another thread, so all dialog work is posted to
	 * the UI handler. The task references are cleared first so onDestroy does not cancel a
	 * finished request.
	 */
	void showTrackInfo(AudioItem item, ListenerStats listenerStats)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			final AudioItem i = item;
			final ListenerStats stats = listenerStats;
			handler.post(new Runnable() {
				public void run()
				{
					// The loading dialog is removed before the info dialog is shown, so the two
					// never stack.
					Podcast16209.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
					// ListenerStats.empty() is compared by identity. The stream's song title is
					// appended below the item title, separated by a blank line.
					if (stats != null && stats != ListenerStats.empty())
					{
						String endl = System.getProperty("line.separator");
                        // If the stream reports a song title, it is added under the item title
                        // after two line separators, giving "Episode", a blank line, then "Song".
                        infoTitle = (stats.getSongTitle().length() > 0) ? (i.title + endl + endl + stats.getSongTitle()) : (i.title);
						// Builds the listener stats section: online or offline (status non-zero
						// means online), current and unique listeners, peak, max and bitrate, one
						// per line.
						infoShoutcast = Podcast16209.this.getString(((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + endl + 
										Podcast16209.this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + endl + 
										Podcast16209.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + endl + 
										Podcast16209.this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + endl + 
										Podcast16209.this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
					}
					else
					{
						infoTitle = i.title;
						infoShoutcast = "";
					}
					// Artist, album and year are blanked for these items so onPrepareDialog hides
					// those sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = i.description;
					infoScrollY = 0;
					Podcast16209.this.showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies the info fields into the
					// views.
					Podcast16209.this.showDialog(DIALOG_TRACK_INFO);
					Podcast16209.this.isNewBadHtml(i.uri);
				}
			});
		}
	}
	/**
	 * Applies the repeat mode to the service and to the playlist, persists its name under
	 * REPEAT_MODE in a shared preferences file with a synchronous commit, and shows a toast only
	 * when a message is given. The options menu path passes null, so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers back and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancel)
	{
	    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancel).create().show();
	}
	/**
	 * Returns false for a missing service or an empty name. Otherwise it asks the cache service
	 * for the file's path and checks that the file exists on disk.
	 */
	private boolean cacheFileExists(AudioCacheService audioCacheService, String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	/**
	 * Returns false for a null URL and for the URL recorded in lastBadHtml; any other URL is new.
	 */
	private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }
	/**
	 * Opens the system write-settings screen for this package when the user agrees. The return
	 * lands in onActivityResult with ACTIVITY_APP_SETTINGS, which moves on to the storage
	 * permission step.
	 */
	private void requestSettingsPermissionAndSet(int requestedPermissionType, int menuIndex)
    {
        pendingPermissionType = requestedPermissionType;
        pendingTrackIndex = menuIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
					        new DialogInterface.OnClickListener()
					        {
					            public void onClick(DialogInterface dialog, int which)
					            {
					                switch (which)
					                {
					                    case DialogInterface.BUTTON_POSITIVE:
					                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					                        intent.setData(Uri.parse("package:" + Podcast16209.this.getPackageName()));
					                        startActivityForResult(intent, ACTIVITY_APP_SETTINGS);
					                        break;
					                    case DialogInterface.BUTTON_NEGATIVE:
					                    default:
					                        pendingPermissionType = -1;
					                        pendingTrackIndex = -1;
					                        break;
					                }
					            }
					        },
					        new DialogInterface.OnCancelListener()
					        {
								@Override
								public void onCancel(DialogInterface dialog)
								{
				                    pendingPermissionType = -1;
				                    pendingTrackIndex = -1;
								}
					        }
        );
    }
	// Hands the new playlist to the audio service, keeping the service on its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.isDebugEnabled();
				// If the service's list differs from the activity's playlist field, the new list
				// is adopted only when it is the same playlist. A service playing some other list
				// is left untouched by the early return.
				if (!svcPlaylist.matches((Object) playlist))
				{
					if (!svcPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's own index is trusted only if it still points at the item the
					// service is playing. Otherwise the playing item is looked up in the new list.
					int svcPlaylistCurrentTrack = svcPlaylist.getCurrentIndex();
					if (svcPlaylistCurrentTrack == -1 ||
						!AudioItem.areSame(svcPlaylist.getItem(svcPlaylistCurrentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null)
						{
							// For example, if a refresh moved the playing episode from index 2 to
							// 5, indexOf finds 5 and the new list is set to it.
							svcPlaylistCurrentTrack = newPlaylist.indexOf(currentTrackItem);
							if (svcPlaylistCurrentTrack == -1)
							{
								// no exact match found. Use URL to find a match
								svcPlaylistCurrentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						}
						else
						{
							svcPlaylistCurrentTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(svcPlaylistCurrentTrack))
					{
						newPlaylist.setCurrentIndex(svcPlaylistCurrentTrack);
					}
				}
				// The new list takes the service's playback state so rows show the correct play or
				// pause state.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PODCAST_PLAYER_TYPE;
		}
	}
    /**
     * The text is kept in statusText so it can be saved and restored. The view is looked up lazily
     * because playTrackAt and onStop reset titleView to null.
     */
    private void setStatusText(String statusText)
    {
    	this.statusText = statusText;
        if (titleView == null)
        {
        	titleView = (TextView)findViewById(R.id.track_title);
        }
    	if (titleView != null)
    	{
    		titleView.setText(statusText);
    	}
    }
	/**
	 * The index is also looked up through the adapter, so it must be a valid adapter position.
	 * Nothing is started while the service is unbound. If the cache service knows a saved progress
	 * of 0 or more for the track, it is sent as SEEK_TO so playback resumes there.
	 */
	private void playTrackAt(int index)
	{
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem targetTrack = null;
		if (adapter != null) {
			targetTrack = (AudioItem) adapter.getItem(index);
		}
		if (targetTrack != null && audioService != null)
		{
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setUseCache(true);
			// Uses the service's own play action and class instead of a fixed action string.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				int resumeFrom = audioCacheService.getProgress(targetTrack.uri);
				if (resumeFrom >= 0)
				{
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", resumeFrom);
				}
			}
			startService(intent);
            // Forces setStatusText to look up the title view again.
            titleView = null;
            // Binding with the same intent connects the activity if it is not yet bound.
            // audioStartRequested keeps onStart from binding a second time.
            if (!audioBound) {
                audioStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
		}
	}
	/**
	 * Checks each precondition in turn and reports the first failure with a toast: storage not
	 * mounted, no playlist, invalid index, live stream, or the ringtone type refused when
	 * isNonMobileDevice() is false. If all pass, SetRingtoneService does the work with the item,
	 * the playlist folder and the type.
	 */
	private void setAsRingtone(int ringtoneIndex, int ringtoneType)
	{
		AudioItem item = null;
		if (isExternalStorageMounted()) {
			if (playlist != null)
			{
				if (playlist.isValidIndex(ringtoneIndex))
				{
					item = playlist.getItem(ringtoneIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String ringtoneTypeName = ringtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
								Toast.LENGTH_LONG).show();
					}
					else if (!isNonMobileDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Set the ringtone via an intent service
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = ringtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps a RingtoneManager type to a display string. Callers pass only the alarm, notification
	 * and ringtone constants; any other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int typeResId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			typeResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeResId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeResId);
	}
	/**
	 * Evaluates to "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	/**
	 * Registers a fresh playlist (current shuffle mode, repeat OFF) as the manager's current
	 * playlist, then asks the manager to expand the four track resource arrays and save the
	 * result. Progress stays shown until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it. The
	 * receiver puts back the user's repeat and shuffle modes afterwards.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16209_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.name = "Podcast16209/podcast_playlist_33";
		pb.source = Playlist.PlaylistSource.MANUAL;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.activityClassName = "com.mivorio.dev476632.app434497.Podcast16209_Episode";
		Podcast16209_PlaylistManager.setCurrentPlaylist(pb.build());

		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16209_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16209_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16209_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16209_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16209_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		showRefreshProgress();
	}
	/**
	 * Creates the adapter the first time and afterwards swaps in the current playlist and cache,
	 * then restores the saved scroll position. Auto-play happens only if the service is stopped,
	 * or paused on a different list, so current playback is not interrupted. For example, a
	 * service paused on this same list skips playback but still clears autoPlayTrack.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			final PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16209);
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCache(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!playFirstTrack)
				{
					// playFirstTrack is already false here, so returning early leaves nothing to
					// reset.
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrackAt(0);
				}
			}
			playFirstTrack = false;
		}
	}
	/**
	 * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Changes only the playlist object; the service is not called, and gets the mode through
	 * whichever playlist instance it holds.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}
	/**
	 * Scrolls to the saved first-visible row, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's state
	 * name and current index, with a synchronous commit. Nothing is saved before the layout
	 * manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisiblePosition == RecyclerView.NO_POSITION)
			{
				completelyVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, completelyVisiblePosition);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Before Android 6.0 no runtime grant is needed, so this reports true.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings()
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
        return true;
	}
	/**
	 * A missing TelephonyManager makes this return true.
	 */
	private boolean isNonMobileDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}	
	/**
	 * If the refresh item does not exist yet, the request is remembered in refreshProgressShown
	 * for onCreateOptionsMenu; otherwise the item's action view is expanded now.
	 */
	private void showRefreshProgress()
	{
		refreshProgressShown = refreshMenuItem == null;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	/**
	 * Collapses the progress view and clears the remembered request.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}
	/**
	 * Publishes the playlist through the manager's static current-playlist slot before the SAVE
	 * intent, which writes it to the JSON file. The PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.action.SAVE", null, this, Podcast16209_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16209_playlist.json");

		Podcast16209_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Opens the episode screen for a row. The playlist is passed through the manager's static slot
	 * rather than the intent, and CLEAR_TOP reuses an existing episode screen. The launch runs
	 * after an interstitial ad via ActivityLauncher.
	 */
	@Override
	public void onEpisodeClick(int position)
	{
		if (position < 0)
		{
			return; // user is clicking on group header, or else null playlist
		}

		Intent intent = new Intent(this, Podcast16209_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast16209_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}
	/**
	 * Builds the per-row menu with the playlist position as every entry's item id. Remote
	 * downloadable items that are not yet cached get options driven by the cache service's state.
	 * Local, cached or non-downloadable items get options driven by the playlist's playback state.
	 * Everything except Share needs the cache service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null)
		{
			if (item != null && item.isDownloadable() && !item.isLocalFile() &&
				!audioCacheService.isCacheAvailable(item.uri))
			{
				// download and download&play don't work if item is playing -- the file IS being streamed, not downloaded
				if (downloadEnabled)
				{
					CacheItem.CacheState state;
					// Download entries appear only when the cache state is none of QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING, and Download-and-play is also left out
					// while STREAMING. For example, a STREAMING item offers only plain Download.
					boolean downloadItemExists = audioCacheService != null &&
							(state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
					if (downloadItemExists)
					{ 
						if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                        {
							menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_download_and_play);
                        }
						menu.add(CONTEXT_MENU_DOWNLOAD, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_download);
					}
				}
				// Cancel is offered only while the item is actively downloading.
				boolean stopDownloadItemExists = audioCacheService != null &&
						audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
				if (stopDownloadItemExists)
				{
					menu.add(CONTEXT_MENU_STOP_DOWNLOAD, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamState;
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing; a QUEUED item can still be streamed.
				boolean streamItemExists = audioCacheService != null &&
						(streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING &&
						streamState != CacheItem.CacheState.DOWNLOADED &&
						streamState != CacheItem.CacheState.PLAYING;
				if (streamItemExists)
				{ 
					menu.add(CONTEXT_MENU_STREAM, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_stream);
				}

				// True when this row is the service's current track on this list, whatever its
				// playback state.
				boolean isCurrentAndPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isCurrentAndPlaying && audioService.isPlaying())
				{
					menu.add(CONTEXT_MENU_PAUSE, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_pause);
				}
				// Stop applies while playing or paused. Rewind appears when the position is past
				// 0, or, for a row that is not current, when the cache holds saved progress.
				if (isCurrentAndPlaying && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(CONTEXT_MENU_STOP, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(CONTEXT_MENU_REWIND, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_rewind);
					} 
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(CONTEXT_MENU_REWIND, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean isCurrentAndPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// Uses the playlist's own state, which matches the service's when the two share
				// one instance.
				AudioService.PlaybackState playbackState = playlist.state;
				// Play is offered unless this row is the current track and already Playing.
				if (!isCurrentAndPlaying || playbackState != AudioService.PlaybackState.Playing)
				{
					menu.add(CONTEXT_MENU_PLAY, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_play);
				}
				if (isCurrentAndPlaying)
				{
					// Pause also covers Preparing, so a track still starting can be paused.
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
					{
						menu.add(CONTEXT_MENU_PAUSE, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped)
					{
						menu.add(CONTEXT_MENU_STOP, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(CONTEXT_MENU_REWIND, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(CONTEXT_MENU_REWIND, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_rewind);
				}
				// Delete appears only when a cached file exists for the item.
				if (item != null && audioCacheService.isCacheAvailable(item.uri))
				{
					menu.add(CONTEXT_MENU_DELETE, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_delete);
				}
			}
		}
		// Share depends only on shareEnabled, so it appears even without the cache service.
		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, position, NO_CONTEXT_MENU_ORDER, R.string.audio_context_menu_share);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast16209_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * Handles the return from the write-settings screen. If the grant is now in place and an
	 * action is pending, it moves on to the storage permission step; otherwise the pending action
	 * is dropped. super always receives the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        switch (requestCode)
        {
            case ACTIVITY_APP_SETTINGS:
                {
                    if (canWriteSettings())
                    {
                        if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        {
                            requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                        }
                    }
                    else
                    {
                    	pendingPermissionType = -1;
                    	pendingTrackIndex = -1;
                    }
                }
                break;
        default:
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
	 * Handles the transport buttons. Play hands the playlist to the service and plays its current
	 * index, or 0 with no playlist. Prev and Next go through the service when it is on this list;
	 * otherwise they only move the list's current index and redraw the rows, without playing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
	            audioService.setPlaylist(playlist);
	            audioService.playerType = PODCAST_PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                startService(intent);
    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A null repeat mode counts as OFF. Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateItemContextMenu; -1 marks entries
		// that are not per-row and goes to super.
		final int playlistItemIndex = item.getItemId();
		if (playlistItemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
		// Ringtone, notification and alarm each check the write-settings grant first and the
		// storage permission second. Both paths can finish asynchronously and end in
		// setAsRingtone.
		case CONTEXT_MENU_RINGTONE:
			if (canSetRingtone)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionAndSet(CONTEXT_MENU_RINGTONE, playlistItemIndex);
				}
				else
				{
					requestSettingsPermissionAndSet(CONTEXT_MENU_RINGTONE, playlistItemIndex);
				}
			}
			break;
		case CONTEXT_MENU_NOTIFICATION:
			if (canSetNotification)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionAndSet(CONTEXT_MENU_NOTIFICATION, playlistItemIndex);
				}
				else
				{
					requestSettingsPermissionAndSet(CONTEXT_MENU_NOTIFICATION, playlistItemIndex);
				}
			}
			break;
		case CONTEXT_MENU_ALARM:
			if (canSetAlarm)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionAndSet(CONTEXT_MENU_ALARM, playlistItemIndex);
				}
				else
				{
					requestSettingsPermissionAndSet(CONTEXT_MENU_ALARM, playlistItemIndex);
				}
			}
			break;
		case CONTEXT_MENU_SHARE:
			{
				if (shareEnabled)
				{
					String shareText = "";
					AudioItem streamItem = null;
					Intent shareIntent = null;
					if (playlist != null)
					{
						streamItem = playlist.getItem(playlistItemIndex);
						if (streamItem != null)
						{
							shareText = buildTrackText(streamItem);
							if (shareText.length() == 0)
							{
								// Fallback share text using the app name.
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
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
			}
			break;
		// Only records the item and shows the loading dialog; onPrepareDialog for that dialog
		// starts the actual fetch.
		case CONTEXT_MENU_INFO:
			{
				if (playlist != null)
				{
					AudioItem item0 = playlist.getItem(playlistItemIndex);
					if (item0 != null)
					{
						pendingItem = item0;
						showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
			}
			break;
        // Creates a play PendingIntent with a fresh request code and gives it to the cache
        // service, so playback can start when the download completes. If the cache service is
        // unbound, the same request is sent as a DOWNLOAD intent. Live streams are excluded.
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        	if (playlist != null)
        	{
        		AudioItem item0 = playlist.getItem(playlistItemIndex);
    			if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream())
    			{
    				int requestCode = RequestCodes.next();
    				PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, playlistItemIndex, item0.title, requestCode);
    				if (autoPlayIntent != null)
    				{
                		if (audioCacheService != null)
                		{
                			audioCacheService.startDownload(item0.uri, false, true, autoPlayIntent);
                		}
                		else
                		{
                			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                			intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item0.uri);
                			intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                			intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoPlayIntent);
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
        // Same routing as above, but without auto-play.
        case CONTEXT_MENU_DOWNLOAD:
        	if (playlist != null)
        	{
        		AudioItem item0 = playlist.getItem(playlistItemIndex);
    			if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream())
    			{
            		if (audioCacheService == null)
            		{
            			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            			intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item0.uri);
            			intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                        startService(intent);
            		}
            		else
            		{
                		audioCacheService.startDownload(item0.uri, false);
            		}
    			}
        	}
        	break;
        case CONTEXT_MENU_STOP_DOWNLOAD:
        	if (playlist != null && audioCacheService != null)
        	{
        		AudioItem item0 = playlist.getItem(playlistItemIndex);
    			if (item0 != null)
    			{
                    audioCacheService.cancelDownload(item0.uri);
    			}
        	}
        	break;
        // Stream and Play both go through playTrackAt.
        case CONTEXT_MENU_STREAM:
        case CONTEXT_MENU_PLAY:
            playTrackAt(playlistItemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case CONTEXT_MENU_PAUSE:
            // Pause and Stop act only when the row is the service's current track on this list.
            if (audioService != null &&
            	playlist != null &&
            	(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemIndex)))
            {
                audioService.playerType = PODCAST_PLAYER_TYPE;
                audioService.setUseCache(true);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case CONTEXT_MENU_STOP:
            if (audioService != null &&
            	playlist != null &&
            	(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemIndex)))
            {
                audioService.playerType = PODCAST_PLAYER_TYPE;
                audioService.setUseCache(true);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // For the current track, Rewind seeks the service to 0 and clears the saved progress. For
        // any other row, only the saved progress is cleared, which needs the cache service. Rows
        // are redrawn only if something changed.
        case CONTEXT_MENU_REWIND:
        	if (audioService != null && playlist != null)
        	{
        		boolean rewindStarted = false;
        		boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (isCurrentPlaylist && playlist.isCurrentIndex(playlistItemIndex))
        		{
        		    audioService.playerType = PODCAST_PLAYER_TYPE;
        		    audioService.setUseCache(true);
        		    audioService.seekTo(0);
        		    if (audioCacheService != null)
        		    {
        				audioCacheService.setProgress(playlist.getUri(playlistItemIndex), 0);
        		    }
        		    rewindStarted = true;
        		}
        		else if (audioCacheService != null)
        		{
        			// rewind file that is NOT being streamed.
        			audioCacheService.setProgress(playlist.getUri(playlistItemIndex), 0);
        			rewindStarted = true;
        		}
        		if (rewindStarted)
        		{
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		}
        	}
            break;
        // Deletes through the bound service, or with a DELETE intent when unbound; the DELETED
        // broadcast then shows a toast.
        case CONTEXT_MENU_DELETE:
        	if (playlist != null)
        	{
        		AudioItem item0 = playlist.getItem(playlistItemIndex);
    			if (item0 != null)
    			{
            		if (audioCacheService == null)
            		{
            			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            			intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item0.uri);
            			startService(intent);
            		}
            		else
            		{
                        audioCacheService.deleteCachedFile(item0.uri);
            		}
    			}
        	}
        	break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Sets up the list, restores the saved dialog and status state, and reads the auto-play extra
	 * on a fresh launch only. It then gets the playlist. If the manager is idle, an expandable
	 * list is loaded from the saved file, and any other list is built at once from resource
	 * arrays. If the manager is busy, its broadcast delivers the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast16209_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means a fetch was in flight, so it counts as pending track
			// info.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;
		if (!Podcast16209_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16209_track_types, R.array.Podcast16209_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The age limit is 24*60*60*1000 = 86,400,000 ms, or 0 when the info dialog is
				// showing or pending.
				startPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 24*60*60*1000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.name = "Podcast16209/podcast_playlist_33";
				// A list that needs no expansion is built synchronously from the four resource
				// arrays and bound straight away.
				Playlist.PlaylistBuilder loaded = pb.addTracks(this, R.array.Podcast16209_track_files,
						R.array.Podcast16209_track_titles, R.array.Podcast16209_track_descriptions,
						R.array.Podcast16209_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.activityClassName = "com.mivorio.dev476632.app434497.Podcast16209_Episode";
				playlist = loaded.build();
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh launch recomputes expandability here; after recreation the saved
				// values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16209_track_types, R.array.Podcast16209_track_files);
			}
			if (Podcast16209_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}
	/**
	 * Builds the two managed dialogs. Closing the info dialog by OK or cancel clears
	 * showingTrackInfo. Cancelling the loading dialog cancels the running fetch and removes the
	 * dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
			        LayoutInflater inflater = LayoutInflater.from(this);
					infoView = inflater.inflate(R.layout.audio_track_info, null); // we don't attach, because AlertDialog does that
					dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				}
				break;
			case DIALOG_LOADING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								Podcast16209.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * The toolbar share item is kept as an always-shown action or removed. The refresh item is
	 * kept only when needed, and a progress request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any running fetch and drops the service reference; the binding itself was released
	 * in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}
	/**
	 * Handles the options menu. "Go to current track" opens the episode screen only when the
	 * service is on this list with a current index. Refresh saves the scroll and state and then
	 * re-expands the list. The repeat and shuffle items change mode silently. Share prefers the
	 * service's now-playing text plus the current URI, then the playlist's current item, then the
	 * app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			{
				boolean gotoCurrentTrack = false;
				if (playlist != null && audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int playlistCurrentTrack = playlist.getCurrentIndex();
					if (isCurrentPlaylist && playlistCurrentTrack != -1)
					{
						gotoCurrentTrack = true;
                        intent = new Intent(this, Podcast16209_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", playlistCurrentTrack);
						Podcast16209_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				if (!gotoCurrentTrack)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
			}
			break;
		case R.id.preferences:
			{
	            intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
			}
			break;
		case R.id.refresh:
			{
				savePlaybackState();
				refreshPlaylist();
    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
                handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			if (playlist != null)
			{
				setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
			}
			break;
		case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.isActive())
				{
					// We are definitely playing something
					String trackTitle = audioService.getNowPlayingText();
					// Now-playing text equal to the no_track string counts as absent.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null)
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1 )
				{
					shareText = buildTrackText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
							AppUtils.getAppName(this, stationIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
			}
            handled = true;
			break;
		default:
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}
	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position and playback state each time the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}
	/**
	 * Managed dialogs are prepared on every showDialog and again when restored after recreation.
	 * The info dialog copies each field into its section and hides the heading, divider and text
	 * of any empty one. The loading dialog starts the fetch for pendingItem, or removes itself
	 * when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					if (showingTrackInfo && infoView != null)
					{
						TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							String titleValue = (infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title);
							titleText.setText(titleValue);
						}
						View artistHeading = infoView.findViewById(R.id.artist_heading);
						View artistLine = infoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
						if (infoArtist != null && infoArtist.length() > 0)
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null)
							{
								artistText.setText(infoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}
						View albumHeading = infoView.findViewById(R.id.album_heading);
						View albumLine = infoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
						if (infoAlbum != null && infoAlbum.length() > 0)
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null)
							{
								albumText.setText(infoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}
						View yearHeading = infoView.findViewById(R.id.year_heading);
						View yearLine = infoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
						if (infoYear != null && infoYear.length() > 0)
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null)
							{
								yearText.setText(infoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
						if (infoShoutcast != null && infoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setText(infoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = infoView.findViewById(R.id.description_heading);
						View descriptionLine = infoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
						if (infoDescription != null && infoDescription.length() > 0)
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null)
							{
								descriptionText.setText(infoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// the text was just set, so the scroll position has to be restored after layout
								final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable() {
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
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
					break;
				}
			case DIALOG_LOADING_TRACK_INFO:
				{
					// A local copy lets the callbacks below keep the item after the field is
					// cleared.
					final AudioItem pendingItem = this.pendingItem;
					if (pendingItem != null)
					{
						// Live streams fetch remote listener stats unless their URI equals
						// lastBadHtml, in which case the dialog shows with empty stats.
						if (pendingItem.type.isLiveStream())
						{
	                        if (isNewBadHtml(pendingItem.uri))
	                        {
								this.pendingItem = pendingItem;
								// Passed to RemoteTrackInfoTask as its fetch listener. The task is
								// kept in infoTask so it can be cancelled.
								RemoteTrackInfoTask.FetchListener statsListener = new Podcast16209$15(this, pendingItem);
								RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(statsListener);
								infoTask = remoteInfoTask;
		                        remoteInfoTask.execute(pendingItem.uri);
	                        }
	                        else
	                        {
								showTrackInfo(pendingItem, ListenerStats.empty());
	                        }
						}
						else
						{
							this.pendingItem = pendingItem;
							TrackInfoListener callback = new TrackInfoListener()
							{
								@Override
								public void onTrackInfo(TrackInfo info)
								{
									String title = (info != null) ? info.title : "";
									String album = (info != null) ? info.album : "";
									String artist = (info != null) ? info.artist : "";
									String year = (info != null) ? info.year : "";
									infoTask = null;
									Podcast16209.this.pendingItem = null;
									Podcast16209.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
									// If the metadata has no title, the playlist item's title is
									// used.
									infoTitle = (title != null && title.length() > 0) ? title : pendingItem.title;
									infoAlbum = album;
									infoArtist = artist;
									infoYear = year;
									infoShoutcast = "";
									infoDescription = pendingItem.description;
									infoScrollY = 0;
									showingTrackInfo = true;
									Podcast16209.this.showDialog(DIALOG_TRACK_INFO);
								}
							};
							if (pendingItem.isAsset())
							{
								AssetInfoLoader assetInfoTask = new AssetInfoLoader(callback);
								infoTask = assetInfoTask;
								try
								{
									String filename = pendingItem.uri;
									String assetDir = playlist != null ? playlist.folder : null;
									// Bundled assets are opened under the playlist folder; for
									// example folder "podcasts" and URI "ep1.mp3" open
									// "podcasts/ep1.mp3".
									if (assetDir != null && !"".equals(assetDir))
									{
										filename = assetDir + "/" + filename;
									}
									assetInfoTask.execute(getAssets().openFd(filename));
								}
								catch (IOException e)
								{
									// If the asset cannot be opened, the dialog still appears,
									// showing only the item's own title and description.
									e.printStackTrace();
									infoTask = null;
									this.pendingItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												showTrackInfo(pendingItem, null);
											}
										});
									}
								}
							}
							else
							{
								// Any other item has its metadata read from its URI.
								StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
								infoTask = streamInfoTask;
								streamInfoTask.execute(pendingItem.uri);
							}
						}
					}
					else
					{
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// With nothing to fetch, the loading dialog is removed in a
									// posted runnable, after the current showDialog call returns.
									Podcast16209.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
								}
							});
						}
					}
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Shows "go to current track" only when the service is on this list and a current index is
	 * set. supportInvalidateOptionsMenu calls after connecting or loading re-run this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null)
		{
			boolean enableGotoCurrentTrackItem = false;
			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1)
				{
					enableGotoCurrentTrackItem = true;
				}
			}
			gotoCurrentTrackItem.setVisible(enableGotoCurrentTrackItem);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		// The request code is the ringtone group id passed to requestPermissions. A denial does
		// nothing, and the pending values are cleared on every path, including request codes
		// handled by super.
		switch (requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
    }
	/**
	 * On returning to an expandable list, the manager's saved status decides what happens:
	 * EXPANDED triggers another expansion, and SAVED reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast16209_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24*60*60*1000);
			}
		}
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
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Every key written here must match the read in onCreate. The info dialog's scroll offset is
	 * captured only while it is showing; otherwise the last stored value is kept in the field.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// always save info about last bad HTML features!
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null)
		{
			// Capture scroll position
			View scrollViewView = infoView.findViewById(R.id.scrollview);
			if (scrollViewView != null)
			{
				infoScrollY = scrollViewView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds the audio service, and starts and binds the cache service, each guarded by flags so a
	 * repeated onStart does not bind twice. It registers the four local receivers once each.
	 * onStop reverses all of this, so the two must stay paired.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		Intent intent;

		if (!audioBound && !audioStartRequested) {
			audioStartRequested = true;
			// The audio service is only bound here; playback starts later from play intents.
			intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;
			intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is also started, so it keeps running after onStop unbinds it.
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			// Already bound: the cache file selection is simply re-applied.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast16209_cache.dat");
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}
	/**
	 * Saves an expandable playlist when the manager is not already saving or expanding, then
	 * cancels the reconciliation task and releases both services and all four receivers. View
	 * references are dropped and the refresh progress is collapsed.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable &&
			!Podcast16209_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioStartRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter is detached from the cache before the service reference is nulled below.
			adapter.setCache((CacheSnapshot) null);
		}
		// Runs before audioCacheService is set to null, so the save request still receives the
		// live service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkColor)
	{
		// A swatch color of -1 leaves the previous toolbar color in place.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
		}
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart so ringtone results are received; both outcomes need no action on this
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing further to do
			}
			else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action))
			{
				// nothing further to do
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both swap in the manager's list while
	 * keeping the user's repeat and shuffle modes, sync the service and rebind the adapter. LOADED
	 * also saves, and EXPANDED hides the progress. NOT_LOADED falls back to expansion, and ERROR
	 * hides the progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap: true when the service has no list or is on this one.
				// In that case the service is explicitly given the new list after syncing.
				boolean wasPlaying = (audioService != null && 
									  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode userRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode userShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast16209_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = userRepeatMode;
					playlist.shuffleMode = userShuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PODCAST_PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = (audioService != null && 
									  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode userRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode userShuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast16209_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = userRepeatMode;
					playlist.shuffleMode = userShuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PODCAST_PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.mivorio.dev476632.app434497.Podcast16209.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. Status changes redraw the rows, a deletion from this
	 * list shows a toast, and loading either cache file re-runs the reconciliation. Errors with a
	 * message are shown as a toast.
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
				String cachedUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (cachedUri != null && cachedUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(cachedUri);
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
			{
				String deletedUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (deletedUri != null && deletedUri.length() > 0)
				{
					if (playlist != null && playlist.indexOfUri(deletedUri) != -1)
					{
						Toast.makeText(Podcast16209.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast16209_cache.dat"))
					{
						// The cache contents just changed, so states are reconciled again.
						cacheStatusTask = new CacheStatusTask();
						if (cacheStatusTask != null)
						{
							cacheStatusTask.execute();
						}
						// Refresh all rows in case the playlist changed after the task was queued.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// nothing to do
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast16209.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Updates the screen from audio service broadcasts, but only while the service is on this
	 * list. State changes redraw the rows, position changes move the seek bar and time label, and
	 * errors go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// ignore broadcasts resulting from a different episode list
				return;
			}

			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setStatusText(errorText);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the disk and the service in the
	 * background. keepOnDisk is cleared when storage is unavailable or the file is missing. A
	 * DOWNLOADED record gains the flag when its file exists, or is reset to NONE when it does not.
	 * Queued downloads restart, stale PLAYING or STREAMING records become STOPPED, and the current
	 * item takes the service's state. It returns whether anything changed.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Integer, Boolean>
	{
		public CacheStatusTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean didUpdateKeepOnDisk = false;
			// The fields are copied to locals because onStop may null them while this runs.
			final AudioCacheService audioCacheService = Podcast16209.this.audioCacheService;
			final AudioService audioService = Podcast16209.this.audioService;
			if (playlist != null && audioCacheService != null)
			{
				boolean isExternalStorageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean canQueuedCacheRun = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another list, the empty item matches nothing, so no
					// row counts as playing.
					AudioItem currentPlayingItem = (playingCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
					// make a local copy in case it changes while we are running
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean itemIsCurrentPlaying = item.isSameAs(currentPlayingItem);
							if (audioCacheService.hasCacheItem(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if (cacheItem.keepOnDisk)
								{
									// For example, with keepOnDisk true, storage available and the
									// file missing, the flag is cleared and the change is
									// reported.
									if (!(isExternalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName)))
									{
										// either storage is currently unavailable, or the cached file is missing
										audioCacheService.setKeepOnDisk(fromUri, false);
										didUpdateKeepOnDisk = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isExternalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setKeepOnDisk(fromUri, true);
									}
									else
									{
										audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									didUpdateKeepOnDisk = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// The state comes from the record fetched at the top of this
								// iteration. A QUEUED download restarts only when downloads are
								// allowed and the item is downloadable and not a live stream.
								if (canQueuedCacheRun && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.startDownload(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentPlaylist || !itemIsCurrentPlaying))
								{
									// item is not now playing, so change state to STOPPED
									audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									didUpdateKeepOnDisk = true;
								}
							}
							// Sanity check AudioService's notion of what is currently being streamed or played
							if (playingCurrentPlaylist && itemIsCurrentPlaying)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
									}
									didUpdateKeepOnDisk = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									didUpdateKeepOnDisk = true;
								}
							}
						}
					}
				}
				else
				{
					// make a local copy in case it changes while we are running
					int playlistSize = playlist.size();
					// Without the service only the disk checks run; queued downloads and playing
					// states are left alone.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (audioCacheService.hasCacheItem(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if (cacheItem.keepOnDisk)
								{
									if (isExternalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName))
									{
										continue;
									}
									// either storage is currently unavailable, or the cached file is missing
									audioCacheService.setKeepOnDisk(fromUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (isExternalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setKeepOnDisk(fromUri, true);
									}
									else
									{
										audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
								}
								didUpdateKeepOnDisk = true;
							}
						}
					}
				}
			}
			return didUpdateKeepOnDisk;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean okToInvalidate)
		{
			// Rows are redrawn only if the task was not cancelled and changed something.
			if (!isCancelled() && okToInvalidate && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
