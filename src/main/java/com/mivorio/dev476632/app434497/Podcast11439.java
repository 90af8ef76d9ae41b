/*
 * Shows a podcast episode list and lets the user play, download, stream, rewind, delete or share
 * episodes, or set one as a ringtone, notification or alarm sound, by sending intents to an audio
 * service, an audio cache service, a playlist manager service and a ringtone service. onStart
 * binds the audio and cache services and registers four local broadcast receivers, and onStop
 * saves an expandable playlist, cancels the cache sync task, unbinds both services and unregisters
 * the receivers. The playlist is built straight from resource arrays or, when expandable, loaded
 * by the manager. Its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast swaps in the manager's
 * current playlist, keeps the repeat and shuffle modes, syncs it into the audio service and
 * refreshes the adapter. Each service connection runs PlaylistCacheSyncTask to match cache entries
 * against files on disk and the player state, and track info is fetched behind a progress dialog
 * and kept across recreation in the saved instance state.
 */
package com.mivorio.dev476632.app434497;

import android.Manifest;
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
 * The adapter calls back into this activity through onEpisodeClick for row taps and
 * onCreateItemContextMenu for long presses. View clicks from the player buttons and mode
 * indicators arrive through onClick.
 */
public class Podcast11439 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog IDs for showDialog. Showing the progress dialog makes onPrepareDialog start the info
     * fetch, and the fetch's listener later shows the info dialog through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu group IDs: onCreateItemContextMenu stores the action in the group ID and the
     * track position in the item ID, and onContextItemSelected reads both back. The three sound
     * codes also serve as permission request codes, so onRequestPermissionsResult can tell which
     * sound type was asked for.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Group IDs for the cache and playback actions offered by onCreateItemContextMenu; they must
     * not clash with the codes above because both sets are matched in the same switch.
     */
    private static final int CONTEXT_MENU_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_ADD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_CACHE_STREAM = 14;
    private static final int CONTEXT_MENU_CACHE_PLAY2 = 15;
    private static final int CONTEXT_MENU_CACHE_PAUSE = 16;
    private static final int CONTEXT_MENU_CACHE_STOP = 17;
    private static final int CONTEXT_MENU_CACHE_REWIND = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Request code for the system write-settings screen; its return is handled in
     * onActivityResult.
     */
    private static final int REQUEST_SETTINGS_PERMISSION_CODE = 50;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    // If this is set to true, the download option is available for streaming items.
	private static boolean downloadEnabled = true;

	/**
	 * The sound request waiting on a permission answer, -1 when none. Set before any dialog or
	 * system prompt, and cleared on cancel, denial, or once the sound has been set, so the result
	 * callbacks know which track and sound type to apply.
	 */
	private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

	/**
	 * audioService is filled when the binding connects. bindPending is set when a bind is issued
	 * so onStart and playTrack do not bind a second time before onServiceConnected sets
	 * audioServiceBound.
	 */
	private AudioService audioService;
	private boolean audioServiceBound = false;
	private boolean bindPending = false;
	/**
	 * cacheStarted guards against a second start and bind while the first bind is still pending;
	 * onStop clears both flags and audioCache together.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBound;
	private boolean cacheStarted;

	/**
	 * Gates for the context menu actions. With the three sound flags false, the ringtone,
	 * notification and alarm cases in onContextItemSelected return without doing anything;
	 * shareInMenu decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Toggled by blinkTimer's runnable, which shows or hides the time view on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
	 * once, by refreshAdapter or by the audio service connection, whichever runs first with both a
	 * playlist and a service present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Passed to AppUtils.getAppName to build the share text used when nothing better is available.
	 */
	int sourceId = -1;

	private int textColor = -536870913;
	private int backgroundColor = -536870913;

	/**
	 * The options menu's refresh item, or null when the menu has none. refreshProgressActive
	 * records that progress was requested before the item existed, so onCreateOptionsMenu can
	 * start it once the menu is built; it is also kept in the saved state.
	 */
	private MenuItem refreshItem;
	private boolean refreshProgressActive;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; saved in the instance state and, in onCreate, makes
	 * the playlist load ignore cached age.
	 */
	boolean showingTrackInfo;

	/**
	 * The most recent cache sync task, cancelled in onStop.
	 */
	private PlaylistCacheSyncTask loadTask;

	private static PendingIntent buildPlayPendingIntentUnused;

	/**
	 * Builds a PLAY intent for AudioService for one track, with player type 2, the playlist id
	 * when a playlist is given, the manager's action prefix and the title when non-empty. It also
	 * carries a PendingIntent that asks the playlist manager to load the saved playlist file, each
	 * made with its own RequestCodes.next() code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String statusText)
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
			context, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast11439_PlaylistManager.getActionPrefix());
		if (statusText != null && !statusText.isEmpty())
		{
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", statusText);
		}
		Intent loadIntent = Podcast11439_PlaylistManager.buildLoadIntent(
				context,
				"Podcast11439_playlist.json"
		);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * With flags 0, PendingIntent.getService returns an existing PendingIntent for an equal intent
	 * and the same request code unchanged, extras included, so callers pass a distinct requestCode
	 * for each track they want to start.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
			int trackIndex, String statusText, int requestCode)
	{
		Intent intent = buildPlayIntent(context, playlist, trackIndex, statusText);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * toolbarSwatch is set by onToolbarSwatchReady; statusText is the last title given to
	 * setTrackTitle and is saved in the instance state; retainingInstance is set when a
	 * non-configuration instance is retained and cleared in onPause.
	 */
	private int toolbarSwatch;
	private String statusText;
	private boolean retainingInstance;


	/**
	 * The playlist on screen. It is replaced wholesale by the playlist manager's broadcasts, and
	 * by the service's own copy when the service already holds the same playlist.
	 */
	private Playlist playlist;
	private CacheSnapshot pendingAdapterData;

	/**
	 * Refreshed from the preferences in each onStart.
	 */
	private PlayMode streamType = PlayMode.STREAM;

	/**
	 * onStop clears seekBar and trackTitleView; the time and title views are looked up again on
	 * demand by setCurrentTimeText and setTrackTitle.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Kept and reused so a new mode message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;

	// Makes the current time text blink.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// The visibility follows the flag and then the flag flips, so successive ticks
				// alternate between shown and hidden.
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

	// Updates the seek bar and the current time once a second while playing.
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
					// A position of -1 means the service has none; the bar still receives -1 and
					// the text resets to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself only while playing, so the loop ends on pause or
					// stop and has to be posted again to resume.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast11439.this.progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar nothing is updated and the runnable is not posted again.
				hasPlayerControls();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When sharing belongs in the menu, the share item is pinned to the toolbar with its icon;
		// otherwise it is removed.
		if (shareInMenu)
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
		// The refresh item exists only when needRefreshAction is set. If progress was requested
		// before this menu was built, startRefreshProgress runs now that the item can be expanded.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
			{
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current item is shown only when the service holds this same playlist and the
		// playlist has a current index other than -1; it is re-evaluated after
		// supportInvalidateOptionsMenu.
		MenuItem goItem = menu.findItem(R.id.goto_current_track);
		if (goItem != null)
		{
			boolean playingOurs = false;
	        if (playlist != null && audioService != null)
	        {
				playingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				playingOurs = playingOurs && (currentTrack != -1);
	        }
	        goItem.setVisible(playingOurs);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			// Opens the episode screen at the current track. The playlist reaches that screen
			// through the manager's static current playlist, and CLEAR_TOP reuses an episode
			// screen already in the task instead of stacking a new one.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean playingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					playingOurs = playingOurs && (currentTrack != -1);
					if (playingOurs)
					{
						Intent intent = new Intent(this, Podcast11439_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast11439_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			// Shuffle choices change only the in-memory playlist's mode; with a null message no
			// toast appears, and unlike repeat mode nothing is sent to the service or saved to
			// preferences.
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					setShuffleMode(shuffleMode, null);
					result = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					setShuffleMode(shuffleMode, null);
					result = true;
				}
				break;
			}
			// Saves the scroll position so refreshAdapter can restore it after the
			// PLAYLIST_EXPANDED broadcast, then asks the manager to rebuild the playlist, which
			// also starts refresh progress. The two calls after that discard their results.
			case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			// setRepeatMode pushes the mode to the service, the playlist and the preferences; with
			// no playlist the case returns false and the base class gets the item.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			// Uses the service's own stop action and class so the intent reaches the running
			// service.
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				result = true;
				break;
			}
			case R.id.preferences:
			{
				result = true;
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			// Share text comes from the service's now-playing title, unless it equals the no-track
			// string, followed by the current item's URI; when the service is inactive it comes
			// from this playlist's current item. Example: title "Ep 1" and URI u give
			// listening_to("Ep 1"), a space, then u. Empty text falls back to listening_to with
			// the app name.
			case R.id.share:
			{
				String extraText = "";
				if (audioService != null && audioService.isActive())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						extraText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (extraText.length() > 0)
						{
							extraText += " ";
						}
						extraText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					extraText = buildTrackDescription(playlist.getCurrentItem());
				}

				if (extraText.length() == 0)
				{
					extraText = getString(R.string.listening_to,
						AppUtils.getAppName(this, sourceId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");

				share.putExtra(Intent.EXTRA_TEXT, extraText);

				startActivity(share);

				result = true;
				break;
			}
			default:
				break;
		}

		// The base class sees unhandled IDs and the cases that return false, such as a mode change
		// with no playlist.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID carries the track position, as set in onCreateItemContextMenu; -1 is left to
		// the base class.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int id = item.getGroupId();
		// Track info is checked before the switch. The item is stored for onPrepareDialog, which
		// starts the fetch as the progress dialog is shown.
		if (id == CONTEXT_MENU_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem infoItem = playlist.getItem(position);
				if (infoItem != null)
				{
					pendingItem = infoItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		switch (id)
		{
			// When the app may write system settings, the flow goes straight to the storage
			// permission, which sets the sound once granted; otherwise write-settings access is
			// asked for first and its answer arrives in onActivityResult. Before Android M
			// canWriteSettings is always true.
			case CONTEXT_MENU_SET_RINGTONE:
			{
				if(ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(CONTEXT_MENU_SET_RINGTONE, position);
					}
					else
					{
						requestSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_SET_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(CONTEXT_MENU_SET_NOTIFICATION, position);
					}
					else
					{
						requestSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
					}
				}
				break;
			}
			case CONTEXT_MENU_SET_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(CONTEXT_MENU_SET_ALARM, position);
					}
					else
					{
						requestSettingsPermission(CONTEXT_MENU_SET_ALARM, position);
					}
				}
				break;
			}
			// Builds a plain-text share for the chosen track; a missing item or playlist gives an
			// error toast and no share.
			case CONTEXT_MENU_SHARE:
			{
				Intent intent = null;
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							String extraText = buildTrackDescription(item2);
							if (extraText.length() == 0)
							{
								extraText = getString(R.string.listening_to,
									AppUtils.getAppName(this, sourceId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, extraText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			// Only for remote items that are not live streams. The play PendingIntent is handed to
			// the cache so playback of this track can follow the download. Without a bound cache,
			// the same request goes out as a DOWNLOAD intent carrying the URI, autoplay true and
			// the play intent.
			case CONTEXT_MENU_CACHE_PLAY:
			{
				if (playlist != null)
				{
					AudioItem contextItem = playlist.getItem(position);
					if (contextItem != null && contextItem.isRemote() && !contextItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position,
							contextItem.title, requestCode);
						if (playIntent != null)
						{
							if (audioCache != null)
							{
								audioCache.startDownload(contextItem.uri, false, true, playIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
										contextItem.uri);
								cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same checks as download-and-play, but with autoplay off and no play intent.
			case CONTEXT_MENU_CACHE_ADD:
			{
				if (playlist != null)
				{
					AudioItem contextItem = playlist.getItem(position);
					if (contextItem != null && contextItem.isRemote() && !contextItem.type.isLiveStream())
					{
						if (audioCache != null)
						{
							audioCache.startDownload(contextItem.uri, false);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
									contextItem.uri);
							cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache; without one the choice is ignored.
			case CONTEXT_MENU_CACHE_CANCEL:
			{
				if (playlist != null && audioCache != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
					{
						audioCache.cancelDownload(item2.uri);
					}
				}
				break;
			}
			// Stream and play both go through playTrack, which turns caching on in the service and
			// resumes from the cached progress when there is one.
			case CONTEXT_MENU_CACHE_STREAM:
				// fall through
			case CONTEXT_MENU_CACHE_PLAY2:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause acts only when this position is the service's current track of this same
			// playlist; any other row is ignored.
			case CONTEXT_MENU_CACHE_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					boolean playingOurs = playlist.isSamePlaylist(
						audioService.getPlaylist());
					playingOurs = playingOurs && playlist.isCurrentIndex(position);
					if (playingOurs)
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
					}
				}
				break;
			}
			case CONTEXT_MENU_CACHE_STOP:
			{
				if (audioService != null && playlist != null)
				{
					boolean playingOurs = playlist.isSamePlaylist(
						audioService.getPlaylist());
					playingOurs = playingOurs && playlist.isCurrentIndex(position);
					if (playingOurs)
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					}
				}
				break;
			}
			// For the track being played, seeks the service to 0 and zeroes its stored progress;
			// for any other track only the stored progress is zeroed, which needs a bound cache.
			// The list is redrawn only when one of these happened.
			case CONTEXT_MENU_CACHE_REWIND:
			{
				if (audioService != null && playlist != null)
				{
					boolean needsRefresh = false;
					boolean playingOurs = playlist.isSamePlaylist(
						audioService.getPlaylist());
					playingOurs = playingOurs && playlist.isCurrentIndex(position);
					if (playingOurs)
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCache != null)
						{
							audioCache.setProgress(
								playlist.getUri(position), 0);
						}
						needsRefresh = true;
					}
					else
					{
						if (audioCache != null)
						{
							audioCache.setProgress(
								playlist.getUri(position), 0);
							needsRefresh = true;
						}
					}

					if (needsRefresh)
					{
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes through the bound cache, or by a DELETE intent to the cache service when it
			// is not bound.
			case CONTEXT_MENU_CACHE_DELETE:
			{
				if (playlist != null)
				{
					AudioItem contextItem = playlist.getItem(position);
					if (contextItem != null)
					{
						if (audioCache != null)
						{
							audioCache.deleteCachedFile(contextItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI",
									contextItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			// Group IDs not listed here go to the base class; handled cases return true below.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * True when newHtml is non-null and differs from lastStatusHtml; onPrepareDialog uses it to
	 * decide whether a live stream's stats must be fetched again.
	 */
	private boolean hasNewStatus(String newHtml)
	{
		return newHtml != null && !newHtml.equals(lastStatusHtml);
	}

	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo()
	{
		currentTask = null;
		pendingItem = null;
	}

	// New info text is shown from its top.
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	// The info dialog is built anew by the next showDialog.
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Called by the fetch listeners, possibly off the main thread, so the dialog work is posted to
	 * mainHandler. Clearing the task and item first keeps onDestroy and the progress dialog's
	 * cancel from acting on a finished fetch.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		currentTask = null;
		pendingItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Drops the progress dialog, fills the fields onPrepareDialog reads, and shows
					// the info dialog scrolled to its top.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Real stats put the current song under the title and fill the station block;
	 * ListenerStats.empty() is compared by reference. Example: item "Radio" with song "Live Set"
	 * gives "Radio", two line separators, then "Live Set". Artist, album and year are always
	 * cleared, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats stats)
	{
		String shoutcast;
		if (stats != null && stats != ListenerStats.empty())
		{
			String separator = System.getProperty("line.separator");

			if (stats.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title +
					separator + separator + stats.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// A non-zero status picks the online text, 0 the offline one; then current and unique
			// listeners, peak, maximum and bitrate, each on its own line.
			shoutcast = getString(
					stats.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
				+ separator + getString(
					R.string.metadata_current_listeners,
					stats.currentListeners, stats.uniqueListeners)
				+ separator + getString(
					R.string.metadata_peak_listeners,
					stats.peakListeners)
				+ separator + getString(
					R.string.metadata_max_listeners,
					stats.maxListeners)
				+ separator + getString(
					R.string.metadata_bitrate,
					stats.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * These fixed answers configure this screen: no player controls, no now-playing text, caching
	 * on, no autoplay on load and repeat off by default. Several callers call them and ignore the
	 * result.
	 */
	private static boolean hasPlayerControls()
	{
		return false;
	}

	private static boolean showsNowPlayingText()
	{
		return false;
	}

	private static boolean isCachingEnabled()
	{
		return true;
	}

	private static boolean autoPlaysOnLoad()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * False with no cache or a null or empty name; otherwise checks the disk at the path the cache
	 * gives for that file name.
	 */
	private boolean fileExistsInCache(AudioCacheService audioCache, String filename)
	{
		return audioCache != null && filename != null && filename.length() > 0
			&& new File(audioCache.getFilePath(filename)).exists();
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Finds the time view on first use; if the layout has no time_current view the text is
	 * dropped.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Each call replaces loadTask with a new task, and onStop cancels only the task held there.
	 */
	private void startCacheSync()
	{
		loadTask = new PlaylistCacheSyncTask();
		if (loadTask != null)
		{
			loadTask.execute();
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service while keeping its place. When the
	 * service's playlist matches the old one, only the playback state is copied; when it is a
	 * different playlist, the method returns without touching the service. With no service
	 * playlist, the new one is set as is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				if (!servicePlaylist.matches((Object)playlist))
				{
					// The service is on another playlist, so it keeps it and setPlaylist is
					// skipped.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// We want to keep the same track from the
					// service playlist active, if possible,
					// even if the advance settings have changed.
					// But we also need the playlist item index,
					// if any, from the current Playlist.
					int playingItemIndex =
						servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if it still points at the
					// service's current item. Example: index 3 but the service moved to another
					// item; that item is then looked up in newPlaylist by object and then by URI,
					// and -1 leaves the new playlist's index unchanged.
					if (playingItemIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(playingItemIndex),
						audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							playingItemIndex = newPlaylist.indexOf(playingItem);
							if (playingItemIndex == -1)
							{
								playingItemIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							playingItemIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingItemIndex))
					{
						newPlaylist.setCurrentIndex(playingItemIndex);
					}
				}
				// The new playlist takes the service's playback state, which
				// onCreateItemContextMenu reads for its play, pause and stop choices.
				newPlaylist.state = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the title in statusText so it survives recreation, then finds the title view on first
	 * use.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Makes position current, takes the item from the adapter, and sends a PLAY with the index
	 * plus the cached resume position when the cache holds one of 0 or more. Nothing is sent when
	 * the adapter has no item there or the service is not connected. A bind follows if not yet
	 * bound, and bindPending stops onStart from binding again.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", position);
			if (audioCache != null)
			{
				int cachePosition = audioCache.getProgress(item.uri);
				if (cachePosition >= 0)
				{
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", cachePosition);
				}
			}
			startService(intent);

			// Cleared so the next setTrackTitle finds the view again.
			trackTitleView = null;

			if (!audioServiceBound)
			{
				bindPending = true;
				bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Publishes a playlist with this screen's fixed id, the current shuffle mode, repeat off and
	 * no tracks added as the manager's current playlist. It then asks the manager service to fill
	 * it from the four resource arrays and save it to the JSON file. Completion arrives as
	 * PLAYLIST_EXPANDED, which stops the refresh progress started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast11439_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast11439/podcast_playlist_28";
		builder.source = Playlist.PlaylistSource.MANUAL;
		Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
		builder.shuffleMode = defaultShuffleMode;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11439_Episode";
		Playlist playlist = builder.build();
		Podcast11439_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast11439_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast11439_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast11439_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast11439_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
			"Podcast11439_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the age limit through; callers use
	 * 86,400,000 ms (24 hours) or 0. The answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
	 * which starts expansion.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.action.LOAD", null,
			this, Podcast11439_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11439_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on first call and otherwise hands it the playlist and, when bound, the
	 * cache; the saved scroll index is restored either way. With a playlist and a service present,
	 * a pending auto-play then runs: autoPlayTrack if set, otherwise track 0 when autoPlayPending.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist,
				audioCache, R.layout.podcast_list_row_podcast11439);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter ourAdapter = (PlaylistAdapter)adapter;
			if (ourAdapter != null)
			{
				ourAdapter.setPlaylist(playlist);
				if (audioCache != null)
				{
					ourAdapter.setCache(audioCache);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist, so
				// playback already under way is never replaced; the request is dropped either way.
				boolean playerActive =
					(audioService.isStopped()) ||
					(audioService.isPaused() && !playingOurs);
				if (playerActive)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				autoPlayPending = false;

				boolean playingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playerActive =
					(audioService.isStopped()) ||
					(audioService.isPaused() && !playingOurs);
				if (playerActive)
				{
					playTrack(0);
				}
			}
		}
	}

	/**
	 * Takes the playlist's mode, else the service's, else SEQUENTIAL.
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
	 * Only the in-memory playlist changes; an empty or null message shows no toast.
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
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE;
	 * commit() writes synchronously on the calling thread.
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
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			if (msg != null && msg.length() > 0)
			{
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
	 * Reads the index saved by saveScrollPosition from this activity's private preferences, 0 if
	 * none.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Uses the first fully visible row, or 0 when no row is fully visible and the manager returns
	 * -1. With a playlist, its state name and current index are stored too.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing.
	 */
	private boolean isPlayingOurPlaylist()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean result = false;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			result = true;
		}

		return result;
	}

	/**
	 * Write-settings access exists as a separate grant only from Android M; earlier versions
	 * always return true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhoneService()
	{
		boolean result = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			result = false;
		}

		return result;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * phone service for ringtones. Each failure shows its own toast. On success SetRingtoneService
	 * gets the item, the playlist folder and the sound type, and reports back by broadcast.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String typeStr = getRingtoneTypeName(type);
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, typeStr),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeStr = getRingtoneTypeName(type);
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, typeStr),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Lowercases "Podcast" and appends "_event", giving "podcast_event"; callers here ignore the
	 * result.
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" tag.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11439_activity_title);

		recyclerView = (RecyclerView)
			findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Recreation restores the track info fields, the status title and the refresh and
		// expandable flags.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means an info fetch was under way; gettingTrackInfo then makes
			// the load below ignore cached age.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}

            trackInfoTitle      = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum      = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist     = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear       = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY    = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshProgressActive =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play is read only on a fresh start, so recreating the activity after rotation does
		// not start the track again.
		Intent intentFromMain = getIntent();
		if (intentFromMain != null && savedInstanceState == null)
		{
			autoPlayTrack = intentFromMain.getIntExtra("AutoPlayTrack", -1);
			intentFromMain.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading, no new request is sent; its broadcast will still
		// deliver the playlist to the receiver registered in onStart.
		if (!Podcast11439_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast11439_track_types, R.array.Podcast11439_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit; 0 is used while the info
				// dialog is up or a fetch was pending.
				long maxCacheAge = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxCacheAge);
			}
			else
			{
				// A playlist that is not expandable is built directly from the resource arrays,
				// and the adapter is filled at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast11439/podcast_playlist_28";
				builder = builder.addTracks(this, R.array.Podcast11439_track_files,
					R.array.Podcast11439_track_titles,
					R.array.Podcast11439_track_descriptions,
					R.array.Podcast11439_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
				builder.shuffleMode = defaultShuffleMode;
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11439_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// Recreated during a load, the flags come from the saved state; a fresh start
			// recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast11439_track_types, R.array.Podcast11439_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restores the spinner when an expansion is still running.
			if (Podcast11439_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}


		// Volume keys then change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdLoader.loadBanner(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancels a fetch still running so its listener does not show dialogs for a destroyed
		// activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving here lets refreshAdapter restore the list position when the playlist is reloaded.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists re-sync: an EXPANDED status runs the expansion again, SAVED
		// reloads the file with a one-day limit, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11439_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastStatusHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog only while it shows; otherwise no offset is
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with a START action for player type 2; bindPending keeps playTrack from binding
		// again before the connection arrives.
		if (!audioServiceBound && !bindPending)
		{
			bindPending = true;
			Intent audioIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null,
				this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent audioIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(audioIntent);
			bindService(audioIntent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCache != null)
		{
			audioCache.setActiveFile("audio_cache.dat");
			audioCache.preloadFile("Podcast11439_cache.dat");
		}

		// Receivers are registered only when their field is null; onStop unregisters them and
		// nulls the fields so the next onStart registers them again.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Podcast11439_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindPending = false;
		}

		// The adapter drops the cache before the unbind below so it no longer reads from it.
		PlaylistAdapter ourAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (ourAdapter != null)
		{
			ourAdapter.setCache((CacheSnapshot)null);
		}

		// Asked to save before the unbind, while audioCache may still be set.
		AudioCacheService.requestSaveCache(this, audioCache);
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCache = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int textColor, int swatchIndex)
	{
		// -1 leaves the previous swatch in place.
		if (textColor != -1)
		{
			toolbarSwatch = textColor;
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

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			Intent intent = null;
			if (id == R.id.play)
			{
				// Play sends this playlist to the service and starts the current index, or 0
				// without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int trackIndex = playlist != null
						? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, previous goes to the service; otherwise
				// only the playlist's index moves and the list is redrawn.
				boolean playingOurs = isPlayingOurPlaylist();
				if (playingOurs)
				{
					intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same rule as previous: the service advances its own playback, otherwise only the
				// index moves, as a manual advance.
				boolean playingOurs = isPlayingOurPlaylist();
				if (playingOurs)
				{
					intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				String msg = "";

				Playlist.ShuffleMode shuffle = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
				if(shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffle = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffle, msg);
			}
			else if(id == R.id.indicator_repeat)
			{
				String msg = "";

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode counts as
				// OFF.
				Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeat)
				{
					case OFF:
					{
						repeat = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						break;
					}
					case ONE_TRACK:
					{
						repeat = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						break;
					}
					case ALL_TRACKS:
					{
						repeat = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						break;
					}
					default:
						return;
				}

				setRepeatMode(repeat, msg);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen the result code is not used; access is checked again, and
		// if granted the pending request moves on to the storage permission.
		if (requestCode == REQUEST_SETTINGS_PERMISSION_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
                pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the request, then shows an explanation; OK opens the system write-settings screen
	 * for this package, while Cancel, any other button or dismissal clears the request.
	 */
	private void requestSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener settingsListener =
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					switch (i)
					{
						// Request the permission
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
							startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Fall through
						default:
							// Cancel the request
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			};

		showPermissionDialog(prompt, settingsListener, cancelListener);
	}

	/**
	 * Records the request first so the answer callbacks can find it. Without
	 * WRITE_EXTERNAL_STORAGE the permission is asked for, after an explanation dialog when the
	 * system suggests a rationale, with the context menu code as request code. When already
	 * granted, the sound is set at once.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, writePermission) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission))
			{
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener writeListener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
								// Request the permission
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast11439.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Fall through
								default:
									// Cancel the request
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					};

				showPermissionDialog(prompt, writeListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Codes other than the three sound types do nothing here.
			switch (requestCode)
			{
				case CONTEXT_MENU_SET_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_SET_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_SET_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant it receives.
	 */
	private void showPermissionDialog(
			String prompt,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Matches each track's cache entry against the disk and the player off the main thread and
	 * returns true when anything changed, so onPostExecute redraws the list once.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		public PlaylistCacheSyncTask()
		{
		}

		@Override
		protected Object doInBackground(Object[] param)
		{
			// Read into locals once, so onStop clearing the fields during the run does not affect
			// this pass.
			final AudioCacheService audioCache = Podcast11439.this.audioCache;
			final AudioService audioService = Podcast11439.this.audioService;
			boolean result = false;
			if (playlist != null && audioCache != null)
			{
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean allowDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean playingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
					// Only when the service plays this playlist is there a real current item;
					// otherwise an empty item is used for the comparison.
					AudioItem currentItem = playingOurs
						? audioService.getCurrentItem()
						: AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !(isCancelled()); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (audioCache.hasCacheItem(filename))
							{
								CacheItem cacheItem = audioCache.getCacheItem(filename);
								// A keep-on-disk entry whose file is gone, or whose storage is
								// unavailable, loses the flag.
								if (cacheItem.keepOnDisk)
								{
									boolean fileExists = storageAvailable &&
										fileExistsInCache(audioCache, cacheItem.fileName);
									if (!fileExists)
									{
										audioCache.setKeepOnDisk(filename, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = storageAvailable &&
										fileExistsInCache(audioCache, cacheItem.fileName);
									if (fileExists)
									{
										audioCache.setKeepOnDisk(filename, true);
									}
									else
									{
										audioCache.setState(filename, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries for remote items that are not live streams start
								// downloading, and only when downloads are allowed.
								if (allowDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote())
									{
										if (!item.type.isLiveStream())
										{
											audioCache.startDownload(item.uri, false);
										}
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									if (!playingOurs || !isCurrentItem)
									{
										audioCache.setState(filename, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (playingOurs && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCache.setState(filename, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										audioCache.setState(filename, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCache.setState(filename, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// The audio service isn't bound; only the cached files are checked.
					int count = playlist.size();
					for (int i = 0; i < count && !(isCancelled()); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;

							// Items without a cache entry are skipped.
							if (!audioCache.hasCacheItem(filename))
							{
								continue;
							}
							CacheItem cacheItem = audioCache.getCacheItem(filename);
							if (cacheItem.keepOnDisk)
							{
								boolean fileExists = storageAvailable &&
									fileExistsInCache(audioCache, cacheItem.fileName);
								if (fileExists)
								{
									continue;
								}
								audioCache.setKeepOnDisk(filename, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = storageAvailable &&
									fileExistsInCache(audioCache, cacheItem.fileName);
								if (fileExists)
								{
									audioCache.setKeepOnDisk(filename, true);
								}
								else
								{
									audioCache.setState(filename, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								continue;
							}
							result = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cacher = audioCache;
			}
			return result;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object o)
		{
			// The Boolean from doInBackground triggers a redraw only when true and the task was
			// not cancelled.
			Boolean result = (Boolean)o;
			if (!(isCancelled()) && result &&
				recyclerView != null)
			{
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onEpisodeClick(int position)
	{
		// Negative positions are ignored; otherwise the episode screen opens after the
		// interstitial, with the playlist passed through the manager.
		if (position < 0)
		{
			return;
		}
		Intent intent = new Intent(this, Podcast11439_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast11439_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int item)
	{
		// Items are added with the action as group ID and the track position as item ID. Without a
		// bound cache only Share is offered.
		if (playlist != null && (playlist.isValidIndex(item)))
		{
			AudioItem audioItem = playlist.getItem(item);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCache != null)
			{
				// Remote items not held in the cache get download, cancel, stream, pause, stop and
				// rewind choices.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
					!audioCache.isCacheAvailable(audioItem.uri))
				{
					if (downloadEnabled)
					{
						CacheItem.CacheState state = audioCache.getState(audioItem.uri);
						// Example: state NONE offers download-and-play and download; STREAMING
						// offers only download; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING offer
						// neither.
						boolean canDownload = state != CacheItem.CacheState.QUEUED &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
						if (canDownload)
						{
							if (audioCache.getState(audioItem.uri) !=
								CacheItem.CacheState.STREAMING)
							{
								menu.add(CONTEXT_MENU_CACHE_PLAY, item, 0,
									R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_CACHE_ADD, item, 0,
								R.string.audio_context_menu_download);
						}
					}

					boolean canCancel = audioCache.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if (canCancel)
					{
						menu.add(CONTEXT_MENU_CACHE_CANCEL, item, 0,
							R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState streamState = audioCache.getState(audioItem.uri);
					boolean canBeStreamed = streamState != CacheItem.CacheState.STREAMING &&
						streamState != CacheItem.CacheState.DOWNLOADING &&
						streamState != CacheItem.CacheState.DOWNLOADED &&
						streamState != CacheItem.CacheState.PLAYING;
					if (canBeStreamed)
					{
						menu.add(CONTEXT_MENU_CACHE_STREAM, item, 0,
							R.string.audio_context_menu_stream);
					}

					// Current means the service holds this playlist and this row is its current
					// index. Rewind is offered when the service position is above 0, and for other
					// rows when stored progress is above 0.
					boolean currentItem = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(item);
					if (currentItem && audioService.isPlaying())
					{
						menu.add(CONTEXT_MENU_CACHE_PAUSE, item, 0,
							R.string.audio_context_menu_pause);
					}
					if (currentItem && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_CACHE_STOP, item, 0,
							R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_CACHE_REWIND, item, 0,
								R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						int progress = audioCache.getProgress(audioItem.uri);
						if (progress > 0)
						{
							menu.add(CONTEXT_MENU_CACHE_REWIND, item, 0,
								R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					// Cached or local items take their choices from the playlist's playback state,
					// and Delete is offered only when the cache holds the file.
					boolean currentItem = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(item);
					AudioService.PlaybackState state = playlist.state;
					if (!currentItem ||
						(state != AudioService.PlaybackState.Playing))
					{
						menu.add(CONTEXT_MENU_CACHE_PLAY2, item, 0,
							R.string.audio_context_menu_play);
					}

					if (currentItem)
					{
						if (state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing)
						{
							menu.add(CONTEXT_MENU_CACHE_PAUSE, item, 0,
								R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(CONTEXT_MENU_CACHE_STOP, item, 0,
								R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_CACHE_REWIND, item, 0,
								R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						int progress = audioCache.getProgress(audioItem.uri);
						if (progress > 0)
						{
							menu.add(CONTEXT_MENU_CACHE_REWIND, item, 0,
								R.string.audio_context_menu_rewind);
						}
					}

					if(audioItem != null && audioCache.isCacheAvailable(audioItem.uri))
					{
						menu.add(CONTEXT_MENU_CACHE_DELETE, item, 0,
							R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, item, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise refreshProgressActive stays
	 * true so onCreateOptionsMenu can start it.
	 */
	private void startRefreshProgress()
	{
		boolean actionViewPending = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			actionViewPending = false;
		}
		refreshProgressActive = actionViewPending;
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressActive = false;
	}

	/**
	 * The manager reads the playlist from its static current playlist, so it is published before
	 * the SAVE request.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.action.SAVE", null,
			this, Podcast11439_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11439_playlist.json");
		Podcast11439_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds "title (artist, album, date) uri" inside the listening_to text, leaving out empty
	 * parts. Example: title "Ep 1", artist "A", no album or year, URI u gives "Ep 1 (A) u". The
	 * year is parsed by DateParser and shown as an abbreviated date; with no title only the URI is
	 * used.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | 
									DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | 
									DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | 
								DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}

				if (title.length() > 0)
				{
					title += " ";
				}
				title += item.uri;
				text = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}
	/**
	 * Inflated by onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Filled by fillTrackInfo or restored from saved state, and shown by onPrepareDialog, which
	 * hides each row whose value is empty.
	 */
	String    trackInfoTitle,
			  trackInfoAlbum,
			  trackInfoArtist,
			  trackInfoYear,
              trackInfoShoutcast,
              trackInfoDescription;
	/**
	 * pendingItem is the item whose info is being fetched and is saved across recreation;
	 * currentTask is the running fetch, cancelled by onDestroy or by cancelling the progress
	 * dialog.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * volatile, so a value written on a background thread is seen by the main thread.
	 */
	volatile String lastStatusHtml;
	/**
	 * Result of Playlist.isExpandable on the type and file arrays; decides between loading through
	 * the manager and building directly, and is saved in the instance state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills the rows from the
	 * fields; for the progress dialog it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title);
					text.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll offset is posted so it is applied after the text has been
						// laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Live streams fetch listener stats only when the URI differs from lastStatusHtml,
			// otherwise they show the info with empty stats. Assets are read from the app package
			// and any other item by StreamMetadataTask.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// If this is a live stream, start a background
				// task to get the stream meta info.
				if (item.type.isLiveStream())
				{
					if (hasNewStatus(item.uri))
					{
						pendingItem = item;
						RemoteTrackInfoTask.FetchListener listener =
							new Podcast11439$15(this, item);

						RemoteTrackInfoTask task =
							new RemoteTrackInfoTask(listener);
						currentTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}

				pendingItem = item;
				TrackInfoListener listener =
						new Podcast11439$16(this, item);
				if (item.isAsset())
				{
					AssetInfoLoader task =
						new AssetInfoLoader(listener);
					currentTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are prefixed with the playlist folder when it is non-empty:
						// folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
						uri = (folder != null && !"".equals(folder))
							? folder + "/" + uri
							: uri;
						AssetFileDescriptor descriptor = getAssets().openFd(uri);
						task.execute(new AssetFileDescriptor[] { descriptor });
					}
					catch (IOException ex)
					{
						// A failed open clears the fetch state and shows a read-error toast naming
						// the URI.
						ex.printStackTrace();
						currentTask = null;
						pendingItem = null;

						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									String msg = getString(
											R.string.track_info_read_error,
											item.uri);
									Toast.makeText(
											Podcast11439.this,
											msg,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}

				StreamMetadataTask task = new StreamMetadataTask(listener);
				currentTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no pending item, only a track-unknown toast is shown.
			if (mainHandler != null)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(
								Podcast11439.this,
								R.string.track_info_unknown,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog can refill it on each show;
				// OK or cancel marks the dialog as no longer showing.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
							showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
							showingTrackInfo = false;
                        }
                    })
					.create();
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				// Cancelling stops the running fetch and removes this dialog so it is rebuilt
				// fresh next time.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				result = dialog;
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        // The sound is set from pendingTrackIndex; after any result, including unknown codes
        // passed to the base class, the pending request is cleared.
        switch (requestCode)
        {
            case CONTEXT_MENU_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Takes the service from the binder's reference. If the service holds a non-empty playlist
	 * that is this one, the service's copy is adopted so index and state match; a non-empty other
	 * playlist is left alone, and an empty or missing one is replaced by ours. Then the cache sync
	 * runs, any pending auto-play starts, and the menu is rebuilt.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service)
			{
				audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

				audioServiceBound = true;
				hasPlayerControls();

				if (playlist != null && audioService != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() != 0)
					{
						boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
						if (samePlaylist)
						{
							playlist = currentPlaylist;
							audioService.playerType = 2;
							audioService.setUseCache(isCachingEnabled());
							isCachingEnabled();

							PlaylistAdapter ourAdapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (ourAdapter != null)
							{
								ourAdapter.setPlaylist(currentPlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setUseCache(isCachingEnabled());
					}

					isCachingEnabled();
					startCacheSync();

					// Unlike refreshAdapter, auto-play here does not check whether the service is
					// already playing.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}

				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Only the bound flag is cleared; audioService keeps its reference.
				audioServiceBound = false;
			}
		};

	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service)
			{
				// Selects the active cache file and preloads this screen's file, turns caching on
				// when the service plays this playlist, gives the adapter the cache, and starts a
				// sync.
				audioCache = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
				cacheBound = true;
				audioCache.setActiveFile("audio_cache.dat");
				audioCache.preloadFile("Podcast11439_cache.dat");
				isCachingEnabled();

				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setUseCache(true);
				}
				PlaylistAdapter ourAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (ourAdapter != null)
				{
					ourAdapter.setCache(audioCache);
				}

				startCacheSync();
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// The adapter loses its cache so it stops reading cache state; audioCache keeps
				// its reference until onStop.
				cacheBound = false;
				pendingAdapterData = null;
				isCachingEnabled();
				PlaylistAdapter ourAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (ourAdapter != null)
				{
					ourAdapter.setCache((CacheSnapshot)null);
				}
			}
		};

	/**
	 * Each receiver field is non-null only while it is registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

	/**
	 * Both outcomes of SetRingtoneService are received without any action.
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist.
			if (!isPlayingOurPlaylist())
			{
				return;
			}
			// A state change redraws the rows so their play indicators follow the service.
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);

					seekBar.setProgress(currentPosition);
					setCurrentTimeText(formatTime(currentPosition));
				}
				else
				{
					hasPlayerControls();
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlayingText();
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action))
			{
				// A player error message replaces the track title.
				String msg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();
			String action = intent.getAction();
			// Status changes redraw the list; a DELETED broadcast toasts only for tracks in this
			// playlist.
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String filename = intent.getStringExtra(
					"com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
					playlist != null)
				{
					playlist.indexOfUri(filename);
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
					playlist != null)
				{
					int index = playlist.indexOfUri(filename);
					if (index != -1)
					{
						Toast.makeText(Podcast11439.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				// A loaded cache file for either name runs the sync again, since entries may have
				// changed, and redraws the list.
				if (filename != null && (
					filename.equals("audio_cache.dat") ||
					filename.equals("Podcast11439_cache.dat")))
				{
					startCacheSync();

					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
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
					Toast.makeText(Podcast11439.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the service had no playlist or held the old one; such a service is
				// then given the new playlist after the sync.
				boolean servicePlaylistWasActive = false;
				if (audioService != null)
				{
					servicePlaylistWasActive = (audioService.getPlaylist() == null)? true
						: audioService.getPlaylist().isSamePlaylist(playlist);
				}

				// Repeat and shuffle modes carry over from the old playlist into the loaded one.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast11439_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					// A freshly loaded playlist is saved back right away, with the current repeat
					// and shuffle modes applied.
					savePlaylist();

					if (servicePlaylistWasActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					autoPlaysOnLoad();
					hasPlayerControls();
					isCachingEnabled();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean servicePlaylistWasActive = false;
				if (audioService != null)
				{
					servicePlaylistWasActive = (audioService.getPlaylist() == null)? true
						: audioService.getPlaylist().isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast11439_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					if (servicePlaylistWasActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isCachingEnabled();
					supportInvalidateOptionsMenu();
				}
				// Progress stops even when no new playlist was published.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev476632.app434497.Podcast11439.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusStr != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING stops the refresh progress.
					status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						default:
						{
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11439_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
}
