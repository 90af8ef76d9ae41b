/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and sharing for
 * it. The playlist comes from the Podcast11100_PlaylistManager service, or is built straight from
 * resource arrays when it cannot be expanded; replies arrive as local broadcasts. The activity
 * binds to AudioService and AudioCacheService in onStart and unbinds in onStop, and registers its
 * receivers over the same span. CacheSyncTask reconciles each item's cache record with the disk
 * and with the player on a background thread. Context menus, toolbar items and player buttons send
 * commands to the services. The same activity runs the permission flow for setting a track as a
 * system sound and builds the track info dialogs.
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
 * The activity is its own click listener for the player buttons and its own episode-click and
 * context-menu listener for PlaylistAdapter. refreshList passes "this" in all three roles when it
 * creates the adapter.
 */
public class Podcast11100 extends MivorioActivity implements View.OnClickListener, 
	PlaylistAdapter.EpisodeClickListener,
	PlaylistAdapter.ContextMenuListener {

	/**
	 * Set in onCreate and never cleared. Several receivers and service callbacks dereference it
	 * without a null check, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView = null;
	/**
	 * Used both to restore the saved scroll position and to read the first fully visible row when
	 * saving it.
	 */
	protected LinearLayoutManager layoutManager = null;

	// Static variables.
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	// Context menu group ids.
	private final static int USE_AS_RINGTONE = 1;
	/**
	 * These group ids select the action in onContextItemSelected. Each menu item's item id carries
	 * the playlist position of the row that was long-pressed.
	 */
	private final static int USE_AS_NOTIFICATION = 2;
	private final static int USE_AS_ALARM = 3;
	private final static int SHARE_TRACK = 4;
	private final static int SHOW_MP3_MESSAGE = 6;

	/**
	 * Download and playback actions use their own range of group ids. onCreateItemContextMenu adds
	 * them only while the cache service is bound.
	 */
	private final static int DOWNLOAD_AND_PLAY_TRACK = 11;
	private final static int DOWNLOAD_TRACK = 12;
	private final static int CANCEL_DOWNLOAD_TRACK = 13;
	private final static int STREAM_TRACK = 14;
	private final static int PLAY_TRACK = 15;
	private final static int PAUSE_TRACK = 16;
	private final static int STOP_TRACK = 17;
	private final static int REWIND_TRACK = 18;
	private final static int DELETE_TRACK = 19;
	
	// Define permission request codes.
	private final static int WRITE_PERMISSION_SET_RINGTONE = 1;
	/**
	 * These codes are stored in pendingRequestCode and used as the runtime permission request
	 * code. onRequestPermissionsResult maps them back to RingtoneManager types.
	 * REQUEST_WRITE_SETTINGS instead tags the system write-settings screen opened with
	 * startActivityForResult.
	 */
	private final static int WRITE_PERMISSION_SET_NOTIFICATION = 2;
	private final static int WRITE_PERMISSION_SET_ALARM = 3;
	private final static int REQUEST_WRITE_SETTINGS = 50;

	// File names, preference keys and saved state keys.
	private final static String PLAYLIST_FILENAME = "Podcast11100_playlist.json";
	/**
	 * Name of the cache file preloaded into the cache service. The LOADED broadcast handler also
	 * matches ACTIVE_CACHE_FILENAME when deciding whether to resync.
	 */
	private final static String CACHE_FILENAME = "Podcast11100_cache.dat";
	private final static String ACTIVE_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * 86400000 ms is 24 hours, the age limit sent with a normal load request. onCreate sends 0
	 * instead while track info is shown or being fetched.
	 */
	private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Shared preferences file that holds the repeat mode. The list position and player state go to
	 * getPreferences instead, which is a separate, activity-private file.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev476632.app434497.SoundBoardActivity";
	private final static String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's getPreferences file, written by saveListState and read back by
	 * restoreListPosition.
	 */
	private final static String TAG_LIST_INDEX = "listIndex";
	private final static String TAG_PLAYER_STATE = "playerState";
	private final static String TAG_CURRENT_TRACK = "currentTrack";
	/**
	 * Intent extra holding the track index to start on first creation. onCreate ignores it when a
	 * saved state exists.
	 */
	private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Extra holding the playlist index handed to Podcast11100_Episode, from a row click or from
	 * the go-to-current-track item.
	 */
	private final static String TRACK_INDEX_EXTRA = "TRACK_INDEX";
	/**
	 * Keys of values kept across recreation. onSaveInstanceState writes them and onCreate reads
	 * them back.
	 */
	private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
	private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String STATE_STATUS_TEXT = "StatusText";
	private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Enable/disable specific menu as desired.
	private static boolean downloadMenuEnabled = true;
	/**
	 * Each set-as-sound group in onContextItemSelected acts only when its flag is true. With these
	 * values, those groups do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * showShare gates both the share context item and its handling. showShareButton decides
	 * whether the toolbar share item is kept or removed.
	 */
	private boolean showShare = true;
	private boolean showShareButton = true;
	/**
	 * Left at -1 until onCreate looks up this class's index. The share fallback text uses it to
	 * get the app name.
	 */
	int activityId = -1;

	// Define audio object variables.
	private AudioService audioService = null;
	/**
	 * Set in playerConnection once the service connects, and cleared by onStop after unbinding.
	 */
	private boolean playerBound = false;
	/**
	 * Set when a bind is issued and reset in onStop. It stops onStart from binding again while a
	 * bind is still pending.
	 */
	private boolean playerBindRequested = false;
	/**
	 * The bound cache service, or null when unbound. onStop clears it after unbinding.
	 */
	private AudioCacheService cacheService = null;
	/**
	 * These two flags follow the same pattern as the player pair, for the cache connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	// Define audio variables.
	private Playlist playlist = null;
	/**
	 * Cleared when the cache connection drops.
	 */
	private CacheSnapshot cacheSnapshot = null;
	private AudioServiceReceiver audioReceiver = null;
	private AudioCacheServiceReceiver cacheReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	/**
	 * All four receivers are registered with this manager in onStart and removed in onStop, so
	 * they only hear local, in-app broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Most recently started sync task. Each connect or cache load starts a new one and overwrites
	 * this field. onStop cancels whichever one is stored here.
	 */
	private CacheSyncTask syncTask;

	// Define player control variables.
	private TextView trackTitleText = null;
	/**
	 * The position broadcast and the progress updater skip their work while this is null. onStop
	 * clears it.
	 */
	private SeekBar seekBar = null;
	/**
	 * Looked up lazily by the position handlers and blinked by blinkTimer.
	 */
	private TextView currentTimeText = null;

	// Define other variables.
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which sound type and playlist index to set once
	 * a permission arrives. Both are -1 when nothing is pending.
	 */
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private int toolbarSwatch;
	private int tintColor = -536870913;
	private int swatchColor = -536870913;
	/**
	 * These fields hold the text for the track info dialog. showTrackInfo writes them,
	 * onPrepareDialog shows them, and they survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is up. Its OK and cancel listeners clear it. When it was true at
	 * save time, onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info text. It is restored by a posted scrollTo and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Last text passed to setStatusText, saved so a recreated activity can show it again.
	 */
	private String statusText;
	/**
	 * The refresh menu item, or null when the menu is not built yet or the refresh action is
	 * removed. The start and stop progress methods expand or collapse it.
	 */
	private MenuItem refreshItem = null;

	/**
	 * Index to start playing once both the playlist and the player are ready, or -1 for none.
	 * Whichever path starts it resets the value so it plays once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to auto-play. onCreate sets it to false.
	 */
	private boolean autoPlayFirst;
	/**
	 * True when the resource track list needs the playlist manager to expand it. This decides load
	 * versus build in onCreate, and reload and save in onRestart and onStop.
	 */
	private boolean playlistExpandable;

	// Set while the activity is being retained across a configuration change.
	private boolean retainedForConfig;

	// Define variables that must be saved and restored from the instance state.
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is saved across recreation.
	 */
	private boolean needRefreshAction;

	// Last stream URI known to return bad metadata HTML; it isn't queried again.
	volatile String lastBadHtml;

	/**
	 * A single toast is reused, so rapid mode toggles replace the message instead of stacking
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Get a pending intent that can be used to start playback of a single track.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// PendingIntent.getService with flags 0 returns an existing PendingIntent when the request
		// code and the intent match; extras are not part of that match. This is why callers pass a
		// fresh request code for each track.
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Create a play intent.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// Builds a PLAY command aimed at AudioService. It sets the same player type, 2, that the
		// rest of the activity assigns to audioService.playerType.
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
				context, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
		// The playlist id is added only when a playlist is given. The playlist manager's action
		// prefix is always added.
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast11100_PlaylistManager.getActionPrefix());
		// A null or empty title adds no TITLE extra.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
		}
		// Nests a second PendingIntent that, when sent, starts the playlist manager's load of
		// PLAYLIST_FILENAME. Its request code comes from RequestCodes.next(), separate from the
		// outer one.
		Intent loadPlaylistIntent = Podcast11100_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		PendingIntent playlistIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
		return intent;
	}

	/**
	 * Build the track text used for actions such as sharing.
	 */
	private String buildTrackText(AudioItem item) {
		// Returns the listening_to string formatted with trackText. A null item leaves trackText
		// empty, but the formatted string is still returned.
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The bracketed part is added only when artist, album or year is non-empty, with
				// ", " placed only between parts that are present. For example, title "Ep 1" with
				// only album "Show" gives "Ep 1 (Show) " followed by the uri.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The year string is parsed by DateParser and formatted as an
							// abbreviated date in the device's locale.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					trackText = title + " ";
				}
				// With a title present, the uri always follows it, after a single space.
				trackText += item.uri;
			} else {
				// Without a title, only the uri is used. A null or empty uri leaves trackText
				// empty.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Call to request permission to set the current track as either the ringtone,
	 * notification, or alarm, whichever is appropriate, for requestCode.
	 */
	private void requestSoundPermission(final int requestCode, final int itemId) {
		// Save this so we'll know what to do if the permission is granted and we try it again.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		// There are three paths. If write access is missing and a rationale is due, a dialog runs
		// first. If it is missing with no rationale due, the system request runs directly. If it
		// is already granted, the sound is set at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an message that explains why the permission is needed.
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// Requests with the saved pendingRequestCode. The answer
										// comes back in onRequestPermissionsResult, which uses the
										// saved pendingItemId.
										ActivityCompat.requestPermissions(Podcast11100.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, or any button other than OK, drops the pending
										// request so a later grant does nothing.
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Dismissing with back or an outside tap also drops the pending
								// request.
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(Podcast11100.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already granted.
			switch (requestCode) {
				// Maps each request code to its RingtoneManager type. Any other code sets nothing,
				// but still clears the pending pair below.
				case WRITE_PERMISSION_SET_RINGTONE:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case WRITE_PERMISSION_SET_NOTIFICATION:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case WRITE_PERMISSION_SET_ALARM:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after immediate use, since no permission callback will follow.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Ask the user to let the app write system settings before setting a sound.
	 */
	private void requestSettingsPermission(int requestCode, int itemId) {
		// Saves the pair so onActivityResult can continue once the user returns from the system
		// settings screen.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system screen where the user lets this app write
								// system settings. Returning from it arrives in onActivityResult
								// with REQUEST_WRITE_SETTINGS.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI makes the settings screen open on this app's
								// own entry.
								intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Shows a dialog explaining why a permission is needed.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
										 DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both OK and Cancel, and tells them apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Ask the PlaylistManager to load the current playlist.
	 */
	private void requestPlaylistLoad(long ageInMilliseconds) {
		// Asks the manager to load the playlist file, passing the age limit on unchanged. The
		// outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads on to
		// expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.action.LOAD", null, this,
				Podcast11100_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
		startService(intent);
	}

	/**
	 * Sets the repeat mode to the specified value and updates the state of the view.
	 * @param repeatMode The repeat mode to set.
	 * @param message Message to display, or null if no message should be displayed.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the player and the playlist when each is present, then stores the
		// enum name under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously on this thread and returns success, unlike apply.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// The shared toast is created on first use. A null or empty message shows no toast
				// at all.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Returns true if the uri isn't the one that last returned bad metadata HTML.
	 */
	private boolean isNotLastBadHtml(String uri) {
		// A null uri counts as bad. Any uri other than the one stored in lastBadHtml passes.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Sets the status text to the text specified.
	 */
	private void setStatusText(String statusText) {
		// The text is kept even when the view is missing, so onSaveInstanceState can save it. The
		// view is looked up again each time trackTitleText has been cleared.
		this.statusText = statusText;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(statusText);
		}
	}

	/**
	 * Play the episode at position.
	 * @param position The position in the adapter/playlist of the episode to play.
	 */
	private void playTrack(int position) {
		// The current index moves even when no player is bound. Playback starts only when the
		// adapter has an item at this position and the audio service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter rv;
		// The cast relies on refreshList having installed a PlaylistAdapter.
		rv = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = null;
		if (rv != null) {
			playItem = (AudioItem) ((PlaylistAdapter) rv).getItem(position);
		}
		if (playItem != null) {
			if (audioService != null) {
				// Playlist, player type and cache use are set on the service before the play
				// command, so the command plays from this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Podcast11100.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", position);
				// Resumes from saved progress. The cache service's value is added as SEEK_TO when
				// it is 0 or more; a negative value means none is stored and is left out.
				if (cacheService != null) {
					int progress = cacheService.getProgress(playItem.uri);
					if (progress >= 0) {
						intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", progress);
					}
				}
				// startService keeps the player running after this activity unbinds.
				startService(intent);
				// Cleared so the next setStatusText looks the view up again.
				trackTitleText = null;
				// Binds only if not already bound, and marks the bind as requested so onStart does
				// not issue a second one.
				if (!playerBound) {
					playerBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Sets the specified item as a sound of the type indicated by type.
	 */
	private void setAsSound(int itemId, int type) {
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// live stream, and ringtones only on phone devices. The work then goes to
		// SetRingtoneService, which reports back through SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			// We can write to external storage.
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
												 getSoundTypeName(type)),
									   Toast.LENGTH_LONG)
							 .show();
					} else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
						// Ringtone can't be set on a non-phone device.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG)
							 .show();
					} else {
						// Passes the item, the playlist's folder and the RingtoneManager type to
						// the service as extras.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG)
						 .show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					 .show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getSoundTypeName(type)),
						   Toast.LENGTH_LONG)
				 .show();
		}
	}

	/**
	 * Get the name of the sound when passed a RingtoneManager type.
	 */
	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types used in this activity are accepted. Any other value
		// throws IllegalArgumentException.
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Get the event name for analytics.
	 */
	private static String getEventName() {
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase().concat("_event");
	}

	/**
	 * Requests the PlaylistManager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Builds an empty playlist with this activity's fixed id, MANUAL source, current shuffle
		// mode, repeat off and the episode activity's class name. It is handed to the manager
		// through its static setter before the EXPAND command starts.
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast11100_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id onCreate gives the playlist it builds from resource arrays.
		builder.id = "Podcast11100/podcast_playlist_9";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11100_Episode";
		Podcast11100_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager receives resource array ids, not data, for files, titles, descriptions and
		// types. SAVE_AFTER_EXPANDING asks it to save once expansion is done.
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
						R.array.Podcast11100_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Podcast11100_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Podcast11100_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Podcast11100_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshProgress();
	}

	/**
	 * Refresh the list.
	 */
	private void refreshList() {
		// Returns early when called before onCreate has set up the view.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with the cache service, which may still be null.
		// Later calls only swap in the playlist, and the cache once it is bound.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
														  this, playlist,
														  cacheService, R.layout.podcast_list_row_podcast11100);
			recyclerView.setAdapter(adapter);
		} else {
			// Just update the existing adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		// Scrolls to the saved position on every refresh, so a reload or expansion keeps the
		// user's place.
		restoreListPosition();
		// Auto-play runs only when both playlist and player exist. It starts when the player is
		// stopped, or paused on another playlist, and is never started while something is playing.
		// Either way the request is cleared. For example, autoPlayTrack 3 while another list is
		// playing is dropped without playing.
		if (playlist != null && audioService != null) {
			// Auto-start play if necessary.
			if (autoPlayTrack >= 0) {
				// Auto-play special track specified.
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				// Autoplay first track specified.
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Gets the shuffle mode to use for this activity.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Precedence is the playlist's mode, then the player's, then SEQUENTIAL when neither
		// exists.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Restores the list view position saved when the activity was last paused.
	 */
	private void restoreListPosition() {
		// Reads the index saved by saveListState, defaulting to 0 when none is saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt(TAG_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	/**
	 * Saves the list position and the playlist's player state and current track.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// The call returns -1 when no row is fully visible, for instance in a very short
			// window. That case is saved as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(TAG_LIST_INDEX, pos);
					if (playlist != null) {
						// The playback state is stored as its enum name, next to the current
						// index.
						editor.putString(TAG_PLAYER_STATE, playlist.state.name());
						editor.putInt(TAG_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the audio service is using this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		// False when unbound, when there is no playlist, or when the player holds a different
		// playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns true if this application can write to system settings (always true before Android 6.0).
	 */
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime write-settings grant, so writing is taken as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
				true;
	}

	/**
	 * Determines if the device is a phone device.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Treats a missing TelephonyManager as a phone. Only PHONE_TYPE_NONE counts as not a
		// phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns true if external storage is available.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Make the refresh action button spin with a progress animation.
	 */
	private void startRefreshProgress() {
		// Before the options menu exists, it only records the wish. onCreateOptionsMenu starts the
		// spinner later, and the flag survives recreation.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the refresh action button progress animation.
	 */
	private void stopRefreshProgress() {
		// Always clears the deferred flag, so a spinner stopped before the menu exists never
		// starts.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Requests the PlaylistManager to save the playlist to the current file.
	 */
	private void savePlaylist() {
		// The playlist goes through the manager's static setter and the SAVE command names the
		// file. The reply is PLAYLIST_SAVED, which this activity ignores.
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.action.SAVE", null,
				this, Podcast11100_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast11100_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Matches the given playlist's current track and state to the player's playlist,
	 * then hands it to the audio service.
	 */
	private void syncPlaylistWithPlayer(Playlist newPlaylist) {
		// Makes newPlaylist agree with the player before handing it over. When the player's list
		// is the same playlist but its contents differ, the player's current track is copied
		// across. The lookup is by index, then by item, then by uri. A different playlist on the
		// player leaves both untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.isDebugEnabled();
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						// Returns before both the state copy and setPlaylist, so a player on
						// another list keeps its own list.
						return;
					}
					int audioTrack = audioPlaylist.getCurrentIndex();
					// The player's index is trusted only when its item matches what is playing.
					// For example, with index -1 and item X playing, and X at position 2 of
					// newPlaylist, the index becomes 2.
					if (audioTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioTrack),
							audioService.getCurrentItem())) {
						// Find the track the audio service is playing and use its index instead.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							audioTrack = newPlaylist.indexOf(item);
							if (audioTrack == -1) {
								audioTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							audioTrack = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index as it
					// was.
					if (newPlaylist.isValidIndex(audioTrack)) {
						newPlaylist.setCurrentIndex(audioTrack);
					}
				}
				// Copied so code that reads playlist.state, such as the context menu,
				// agrees with the player.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// With no player playlist, newPlaylist goes to the service unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Returns true if the cached file with the given name exists on disk.
	 */
	private boolean cachedFileExists(AudioCacheService cache, String fileName) {
		// A null or empty name returns false without touching the disk. Otherwise the cache
		// service's path for the name is checked on disk.
		return cache != null && fileName != null && fileName.length() > 0
				&& new File(cache.getFilePath(fileName)).exists();
	}

	/**
	 * Receiver of broadcasts sent by the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change only redraws the rows; the adapter reads states from the cache.
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter rv;
				rv = Podcast11100.this.recyclerView.getAdapter();
				if (rv != null) {
					rv.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A file was downloaded or is already in cache.
				String fromUri = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				// A file was deleted from the cache; tell the user if it's in this playlist.
				String fromUri = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The toast appears only when the deleted uri belongs to this playlist.
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast11100.this,
									   R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
							 .show();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				// The cache file was loaded by the service. If it's one this activity uses,
				// synchronize the cache with the playlist.
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				// Resyncs only for the two cache files this activity uses, then redraws the rows.
				if (filename != null && (filename.equals(ACTIVE_CACHE_FILENAME)
						|| filename.equals(CACHE_FILENAME))
						) {
					// Kick off the processing.
					syncTask = new CacheSyncTask();
					if (syncTask != null) {
						syncTask.execute();
					}
					RecyclerView.Adapter rv;
					rv = Podcast11100.this.recyclerView.getAdapter();
					if (rv != null) {
						rv.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				// File download cancelled.
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				// A null or empty error message shows nothing.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast11100.this,
							errorMessage, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Service connection for audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is the app's ServiceBinder, and serviceReference.get() gives the service
			// object.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// The active cache file is set and this activity's cache file preloaded. Its LOADED
			// broadcast later triggers another sync.
			cacheService.setActiveFile(ACTIVE_CACHE_FILENAME);
			cacheService.preloadFile(CACHE_FILENAME);

			// Cache use is switched on only when the player holds this playlist.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setUseCache(true);
				}
			}
			RecyclerView.Adapter rv;
			rv = Podcast11100.this.recyclerView.getAdapter();
			// Gives the adapter the cache so rows can show download state.
			if (rv != null) {
				((PlaylistAdapter) rv).setCache(cacheService);
			}
			// Kick off the cache synchronization task.
			syncTask = new CacheSyncTask();
			if (syncTask != null) {
				syncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The system calls this when the service's process is lost, not on unbindService. The
			// adapter's cache is dropped so rows stop reading it.
			cacheBound = false;
			cacheSnapshot = null;
			RecyclerView.Adapter rv;
			rv = Podcast11100.this.recyclerView.getAdapter();
			if (rv != null) {
				((PlaylistAdapter) rv).setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Receiver of broadcast messages sent by the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist, before it is replaced. It is true when the
				// player has no playlist or holds this one, and false when unbound.
				boolean playingPlaylist = audioService != null &&
						(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The current repeat and shuffle modes are captured before replacement and put
				// back on the loaded object.
				Playlist.RepeatMode defaultRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast11100_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded playlist keeps this activity's repeat and shuffle modes, whatever was
					// stored in the file.
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					// Syncs with the player first, so the refreshed list, and any auto-play in
					// refreshList, see the player's current track.
					syncPlaylistWithPlayer(playlist);
					refreshList();
					// Saves at once, so the file holds the modes that were just applied.
					savePlaylist();
					// When the player was on this playlist or had none, it is switched to the new
					// object.
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilding the menu lets onPrepareOptionsMenu update the go-to-current-track
					// item.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
			} else if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion is handled like a load but not saved here, since expandPlaylist asked
				// the manager to save after expanding. The spinner stops even when no playlist
				// came back.
				boolean playingPlaylist = audioService != null &&
						(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode defaultRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast11100_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					syncPlaylistWithPlayer(playlist);
					refreshList();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for an unknown name. Only
					// ERROR_EXPANDING needs action: stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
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

	/**
	 * Receiver of status changed broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Also true while unbound, since isPlayingPlaylist needs the service, so no player
			// broadcast is handled then.
			if (!isPlayingPlaylist()) {
				// Ignore messages when audio service has diverted to another playlist.
				return;
			} else if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String audioStateText = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter rv;
				rv = Podcast11100.this.recyclerView.getAdapter();
				if (rv != null) {
					// Rows redraw so each one shows its current play state.
					rv.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only while the seek bar exists. The time view is found
				// on first use.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					if (currentTimeText == null) {
						currentTimeText = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeText != null) {
						currentTimeText.setText(TimeFormatter.formatTime(progress));
					}
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Player errors replace the title line's text.
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Service connection for audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Same ServiceBinder unwrapping as for the cache service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			playerBound = true;

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A player with no or an empty playlist is given this one.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.playerType = 2;
					audioService.setUseCache(true);
					RecyclerView.Adapter rv;
					rv = Podcast11100.this.recyclerView.getAdapter();
					if (rv != null) {
						((PlaylistAdapter) rv).setPlaylist(audioPlaylist);
					}
				}
				// Kick off the cache synchronization task.
				syncTask = new CacheSyncTask();
				if (syncTask != null) {
					syncTask.execute();
				}
				// Auto-start play if necessary.
				if (autoPlayTrack >= 0) {
					// Auto-play special track specified.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					// Autoplay first track specified.
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The go-to-current-track item depends on the player, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};

	/**
	 * Perform cache synchronization and checking.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {

			// Runs on a background thread and reads the activity's playlist, player service and
			// fields directly; the cache service reference is copied once at the start. onStop
			// cancels it, and the loop checks isCancelled before each item, so it stops between
			// items.
			boolean modifications = false;
			final AudioCacheService cacheService = Podcast11100.this.cacheService;
			if (playlist != null && cacheService != null) {
				// Storage and download permission are read once per run, not per item.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadQueuedFiles = StorageUtils.isDownloadAllowed();

				int itemCount;
				// With the player bound, states are aligned with playback too. Without it, only
				// the keep-on-disk flags are reconciled with the files.
				if (audioService != null) {
					boolean playingPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player is on another list, AudioItem.empty() is used for the
					// comparison.
					AudioItem currentTrack = playingPlaylist ? audioService.getCurrentItem()
							: AudioItem.empty();
					itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (cacheService.hasCacheItem(fileName)) {
								CacheItem cacheItem = cacheService.getCacheItem(fileName);
								// A keep-on-disk record whose file is gone, or whose storage is
								// unavailable, loses the flag. A DOWNLOADED record without the
								// flag gains it when the file exists, or drops to NONE when it
								// does not.
								if (cacheItem.keepOnDisk) {
									if (!(storageAvailable && cachedFileExists(cacheService, cacheItem.fileName))) {
										cacheService.setKeepOnDisk(fileName, false);
										modifications = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setKeepOnDisk(fileName, true);
									} else {
										cacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
									modifications = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is remote and not a live stream.
								if (downloadQueuedFiles && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrentTrack)) {
									cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									modifications = true;
								}
							}
							// The current track's state is taken from the player even when it has
							// no cache record. A stopped player leaves it untouched. For example,
							// with item 1 streaming and item 0 marked PLAYING, item 0 becomes
							// STOPPED and item 1 STREAMING.
							if (playingPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
									}
									modifications = true;
								} else if (audioService.isPaused()) {
									cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
									modifications = true;
								}
							}
						}
					}
				} else {
					itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (cacheService.hasCacheItem(fileName)) {
								CacheItem cacheItem = cacheService.getCacheItem(fileName);
								if (cacheItem.keepOnDisk) {
									if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
										// Existing files with the flag already set count as no
										// change.
										continue;
									}
									cacheService.setKeepOnDisk(fileName, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										// Non-downloaded records are skipped without counting a
										// change.
										continue;
									}
									if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setKeepOnDisk(fileName, true);
									} else {
										cacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
								}
								modifications = true;
							}
						}
					}
				}
			}
			return modifications;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread. The list redraws only when the task was not
			// cancelled and something changed.
			if (!isCancelled() && result.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter rv;
					rv = recyclerView.getAdapter();
					if (rv != null) {
						rv.notifyDataSetChanged();
					}
				}
			}
		}
	}

    /* Playlist list adapter call backs. */

	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions, which the adapter can report for detached rows, are ignored.
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this,
				Podcast11100_Episode.class);
		// CLEAR_TOP brings back an existing episode activity in the task and closes anything above
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TRACK_INDEX_EXTRA, position);
		// Set the current playlist so the episode activity can get it.
		Podcast11100_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this,
				intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu item ids carry the position. Nothing is added for an invalid index. Download,
		// playback and delete entries need the cache service; share does not.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem source = playlist.getItem(position);
			if (source != null) {
				menu.setHeaderTitle(source.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// This branch covers remote, non-local items not yet cached: download, stream and
				// the transport controls.
				if (source != null && source.isRemote() && !source.isLocalFile()
						&& !cacheService.isCacheAvailable(source.uri)) {
					// Not cached yet.
					if (downloadMenuEnabled) {
						CacheItem.CacheState downloadState = cacheService.getState(source.uri);
						// For example, in STREAMING state only Download is added. Download and
						// Play is left out while streaming, and both are left out once the item is
						// queued, downloading, downloaded or playing.
						boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (cacheService.getState(source.uri)
									!= CacheItem.CacheState.STREAMING) {
								menu.add(DOWNLOAD_AND_PLAY_TRACK,
										position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_TRACK, position, 0,
									R.string.audio_context_menu_download);
						}
					}
					if (cacheService != null && cacheService.getState(source.uri)
							== CacheItem.CacheState.DOWNLOADING) {
						menu.add(CANCEL_DOWNLOAD_TRACK, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = cacheService.getState(source.uri);
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING) {
						menu.add(STREAM_TRACK, position, 0, R.string.audio_context_menu_stream);
					}
					// True only when the player holds this playlist and this row is its current
					// index.
					boolean isPlayingCurrentTrack = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isPlayingCurrentTrack && audioService.isPlaying()) {
						menu.add(PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack && (audioService.isPlaying()
							|| audioService.isPaused())) {
						menu.add(STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(source.uri) > 0) {
						menu.add(REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Cached or local items use playlist.state, which syncPlaylistWithPlayer
					// copies from the player.
					boolean isPlayingCurrentTrack = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					AudioService.PlaybackState state = playlist.state;
					// Play is offered unless this row is current and playing. Pause covers Playing
					// and Preparing, and Stop covers any state other than Stopped.
					if (!isPlayingCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(source.uri) > 0) {
						menu.add(REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items whose file is in the cache.
					if (source != null && cacheService.isCacheAvailable(source.uri)) {
						menu.add(DELETE_TRACK, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (showShare) {
				menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /* End playlist list item adapter call backs. */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11100_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Retries setting the sound once the user has returned from the write settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {
		// Returning from the settings screen is judged by canWriteSettings, not resultCode.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Still need to do this again - set the sound.
				if (pendingRequestCode != - 1 && pendingItemId != - 1) {
					requestSoundPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				// The permission was denied.
				pendingRequestCode = - 1;
				pendingItemId = - 1;
			}
		}
		// super always runs, so results for other request codes still reach the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the player controls.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play always hands this playlist to the player and plays its current index, or index
			// 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Podcast11100.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					startService(intent);
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Podcast11100.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Podcast11100.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the player is on this list, the command goes to it. Otherwise only the
				// playlist's own index moves and the rows redraw.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Podcast11100.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter rv;
						rv = recyclerView.getAdapter();
						if (rv != null) {
							rv.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast11100.this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Podcast11100.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter rv;
						rv = recyclerView.getAdapter();
						if (rv != null) {
							rv.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast11100.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
							.show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE on the playlist only, not the player.
				// Without a playlist the message still shows but nothing changes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
					if (playlist != null) {
						playlist.shuffleMode = newMode;
					}
				} else {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
					if (playlist != null) {
						playlist.shuffleMode = newMode;
					}
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (viewId == R.id.indicator_repeat) {
				// Toggle repeat mode.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message = null;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// A position of -1 goes straight to super. Otherwise the group id picks the action, and
		// handled groups return true even when their checks stop them.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			boolean logEvent = false;
			Intent intent;
			switch (groupId) {
				case USE_AS_RINGTONE:
					// Each set-as-sound path asks for the write-settings grant first when it is
					// missing, then storage access, then calls setAsSound.
					if (ringtoneEnabled) {
						// Check settings permission first.
						if (canWriteSettings()) {
							requestSoundPermission(WRITE_PERMISSION_SET_RINGTONE, position);
						} else {
							requestSettingsPermission(WRITE_PERMISSION_SET_RINGTONE, position);
						}
					}
					break;

				case USE_AS_NOTIFICATION:
					if (notificationEnabled) {
						// Check settings permission first.
						if (canWriteSettings()) {
							requestSoundPermission(WRITE_PERMISSION_SET_NOTIFICATION, position);
						} else {
							requestSettingsPermission(WRITE_PERMISSION_SET_NOTIFICATION, position);
						}
					}
					break;

				case USE_AS_ALARM:
					if (alarmEnabled) {
						// Check settings permission first.
						if (canWriteSettings()) {
							requestSoundPermission(WRITE_PERMISSION_SET_ALARM, position);
						} else {
							requestSettingsPermission(WRITE_PERMISSION_SET_ALARM, position);
						}
					}
					break;

				case SHOW_MP3_MESSAGE:
					if (playlist != null) {
						AudioItem item3 = playlist.getItem(position);
						if (item3 != null) {
							// Dialog 3 reads pendingInfoItem in onPrepareDialog and starts
							// fetching its info.
							pendingInfoItem = item3;
							showDialog(3);
						}
					}
					break;

				case SHARE_TRACK:
					if (showShare) {
						Intent shareIntent = null;
						AudioItem audioItem;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String trackText = buildTrackText(audioItem);
								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to,
											AppUtils.getAppName(this, activityId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
									.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG)
								.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case DOWNLOAD_AND_PLAY_TRACK:
					if (playlist != null) {
						AudioItem sourceFile = playlist.getItem(position);
						if (sourceFile != null) {
							// Only remote, non-live items can be downloaded.
							if (sourceFile.isRemote() && !sourceFile.type.isLiveStream()) {
								// A new request code for each request keeps each track's play
								// PendingIntent distinct; see createPlayPendingIntent.
								int requestCode = RequestCodes.next();
								PendingIntent playIntent = createPlayPendingIntent(this, playlist,
										position, sourceFile.title, requestCode);
								if (playIntent != null) {
									// A bound cache gets the play PendingIntent directly.
									// Otherwise the cache service is started with a DOWNLOAD
									// command carrying AUTOPLAY and the same PendingIntent.
									if (cacheService != null) {
										cacheService.startDownload(sourceFile.uri, false, true, playIntent);
									} else {
										intent = new Intent(
												"com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", sourceFile.uri);
										intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
									}
									logEvent = true;
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG)
										.show();
								}
							}
						}
					}
					break;

				case DOWNLOAD_TRACK:
					if (playlist != null) {
						AudioItem sourceFile = playlist.getItem(position);
						if (sourceFile != null) {
							if (sourceFile.isRemote() && !sourceFile.type.isLiveStream()) {
								// Same fallback as above, with AUTOPLAY false and no play intent.
								if (cacheService != null) {
									cacheService.startDownload(sourceFile.uri, false);
								} else {
									intent = new Intent(
											"com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", sourceFile.uri);
									intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD_TRACK:
					if (playlist != null) {
						// Cancel works only through the bound cache service; with none bound
						// nothing happens.
						if (cacheService != null) {
							AudioItem sourceFile = playlist.getItem(position);
							if (sourceFile != null) {
								cacheService.cancelDownload(sourceFile.uri);
							}
						}
					}
					break;

				case STREAM_TRACK:
				case PLAY_TRACK:
					// Stream and Play both go through playTrack, which resumes from any saved
					// progress.
					playTrack(position);
					logEvent = true;
					break;

				case PAUSE_TRACK:
					if (audioService != null && playlist != null) {
						boolean playingPlaylist =
								playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only when this row is the player's current track on
						// this playlist.
						if (playingPlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;

				case STOP_TRACK:
					if (audioService != null && playlist != null) {
						boolean playingPlaylist =
								playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingPlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;

				case REWIND_TRACK:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						boolean playingPlaylist =
								playlist.isSamePlaylist(audioService.getPlaylist());
						// The current track seeks to 0 and its saved progress is cleared. Other
						// rows have only their saved progress cleared, which needs the cache
						// service.
						if (playingPlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter rv;
							rv = recyclerView.getAdapter();
							if (rv != null) {
								rv.notifyDataSetChanged();
							}
						}
					}
					break;

				case DELETE_TRACK:
					if (playlist != null) {
						AudioItem sourceFile = playlist.getItem(position);
						if (sourceFile != null) {
							if (cacheService != null) {
								// A bound cache deletes directly; otherwise a DELETE command goes
								// to the service.
								cacheService.deleteCachedFile(sourceFile.uri);
							} else {
								// Not bound to the cache service, so use a service intent to delete.
								intent = new Intent(
										"com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", sourceFile.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			if (logEvent) {
				String eventName = getEventName();
				String trackTitle = getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11100_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up once, unless already set.
		if (activityId == -1) {
			activityId = AppUtils.getActivityIndex(this, getClass().getName());
		}

		// Set when the saved state held an item whose info was being fetched, so the load below
		// uses a max age of 0.
		boolean needTrackInfoDownloaded = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = icicle.getString(STATE_LAST_BAD_HTML);
			pendingInfoItem = icicle.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingInfoItem != null) {
				needTrackInfoDownloaded = true;
			}
			trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = icicle.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = icicle.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read only on first creation, so recreation does not start the track again.
			autoPlayTrack = icicle == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// See if the playlist has been loaded.
		if (!Podcast11100_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11100_track_types,
					R.array.Podcast11100_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 if track info is being shown or fetched.
				long age = (showingTrackInfo || needTrackInfoDownloaded)
						? 0 : PLAYLIST_MAX_AGE_MILLISECS;
				requestPlaylistLoad(age);
			} else {
				// No expandable tracks. Use the ones specified in the res/values/arrays file.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast11100/podcast_playlist_9";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast11100_track_files,
						R.array.Podcast11100_track_titles,
						R.array.Podcast11100_track_descriptions,
						R.array.Podcast11100_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11100_Episode";
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, no request is sent; its reply reaches the receiver
			// registered in onStart. Only a fresh start recomputes expandability, since a
			// recreation restored it.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11100_track_types,
						R.array.Podcast11100_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast11100_PlaylistManager.isExpanding(this)) {
				// An expansion already under way shows the spinner.
				startRefreshProgress();
			}
		}

		// Set volume control to use music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// The current display rotation is recorded in lastRotation.
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while getting track info.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated once; onPrepareDialog fills it every time it is shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int button) {
								// Clearing the flag keeps a later recreation from treating the
								// dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: // Getting track info.
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch, drops the pending item and removes
						// the dialog, so the next showDialog(3) rebuilds it and fetches again.
						// With no task running, nothing happens.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Show the share menu item.
		if (showShareButton) {
			// The share item is forced to always show as an action with its icon, or removed
			// entirely.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Save reference to the refresh button if we're using it.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch so it does not report to a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when an options menu item is selected.
	 *
	 * @param item The menu item selected.
	 * @return True if the menu item was handled here or by the super class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				boolean shown = false;
				// Opens the episode screen only when the player holds this playlist and it has a
				// current index; otherwise a toast explains.
				if (playlist != null && audioService != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (playingPlaylist && currentTrack != -1) {
						Intent intent = new Intent(Podcast11100.this, Podcast11100_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TRACK_INDEX_EXTRA, currentTrack);
						// Set the current playlist so the episode activity can get it.
						Podcast11100_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						shown = true;
					}
				}
				if (!shown) {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG)
						.show();
				}
				handled = true;
				break;
			}

			case R.id.preferences: {
				Intent intent = new Intent(Podcast11100.this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// Without a playlist these stay unhandled and fall through to super.
				handled = false;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					// The menu sets the repeat mode without a toast.
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Podcast11100.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position first, so refreshList can restore it after expansion.
				saveListState();
				// Start the playlist expansion.
				expandPlaylist();
				String eventName = getEventName();
				String tabTitle = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String trackText = "";
				// Prefers the player's now-playing text plus its item's uri. The no_track
				// placeholder text is not used as a title. Otherwise the current playlist item is
				// used, and the app name is the last fallback.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& ! title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = buildTrackText(playlist.getCurrentItem());
				}
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to,
							AppUtils.getAppName(this, activityId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(shareIntent);
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		// Unhandled items go to super.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list state when the activity goes into the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position each time the activity leaves the foreground.
		saveListState();
		retainedForConfig = false;
	}

	/**
	 * Fills in the track info dialog, or starts getting the track info.
	 *
	 * @param id     The dialog id.
	 * @param dialog The dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section, artist, album, year, stream status and description, shows its
				// heading, divider line and text only when its value is non-empty, and hides all
				// three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					// Track title.
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
										   ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// Artist.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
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
					// Album.
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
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

					// Year.
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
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
					// Shoutcast.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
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
					// Description.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final View scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll applies after layout; scrolling before
								// layout has no content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										((ScrollView) scrollView).scrollTo(0, trackInfoScrollY);
									}
								});
							}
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
				}
				break;

			case 3: {
				// Picks the fetcher by item kind. A live stream uses RemoteTrackInfoTask, unless
				// its uri is lastBadHtml, in which case basic info is shown. An asset uses
				// AssetInfoLoader and a remote file uses StreamMetadataTask.
				final AudioItem infoItem = pendingInfoItem;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream()) {
						if (isNotLastBadHtml(infoItem.uri)) {
							// A live stream; read its server metadata.
							pendingInfoItem = infoItem;
							RemoteTrackInfoTask asyncTask = new RemoteTrackInfoTask(new Podcast11100$15(this, infoItem));
							infoTask = asyncTask;
							asyncTask.execute(infoItem.uri);
						} else {
							showTrackInfo(infoItem, ListenerStats.empty());
						}
					} else {
						// Not a live stream.
						pendingInfoItem = infoItem;
						TrackInfoListener listener = new Podcast11100$16(this, infoItem);
						if (infoItem.isAsset()) {
							// Local asset.
							AssetInfoLoader assetTask = new AssetInfoLoader(listener);
							infoTask = assetTask;
							try {
								String uri = infoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// For example, folder "audio" and uri "ep1.mp3" give
								// "audio/ep1.mp3". A null or empty folder uses the uri alone.
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(infoItem, ListenerStats.empty());
										}
									});
								}
							}
						} else {
							// Remote file.
							StreamMetadataTask fileInfoTask = new StreamMetadataTask(listener);
							infoTask = fileInfoTask;
							fileInfoTask.execute(infoItem.uri);
						}
					}
				} else {
					// No item, for instance after a cancel, removes the dialog. The removal is
					// posted rather than done during prepare.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
				// Visible only when the player holds this playlist and it has a current index.
				visible = playingPlaylist && currentTrack != -1;
            }
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the pending sound once the storage permission has been granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// Uses the item saved when the request started and checks only the first grant result. The
		// pending pair is cleared for every code, including ones passed to super.
		switch (requestCode) {
			case WRITE_PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case WRITE_PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case WRITE_PERMISSION_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = - 1;
		pendingItemId = - 1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Reloads or re-expands the playlist when the activity is restarted.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for expandable playlists: a manager status of EXPANDED expands again and SAVED
		// reloads with the one-day limit. Other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11100_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the state of the activity.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The pending item is saved so onCreate knows a fetch was under way and can load with a
		// max age of 0.
		if (pendingInfoItem != null) {
			// Save item that we were in the process of getting info for when activity was destroyed.
			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
		}
		state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll is read from the live view, because trackInfoScrollY is only updated
			// here.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the services and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The default play mode is reread from preferences on each start.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds to the player with a START command. Playback itself is started by separate
		// startService calls.
		if (!playerBound && !playerBindRequested) {
			playerBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			// The cache service is started before binding, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			// Reset active file.
			cacheService.setActiveFile(ACTIVE_CACHE_FILENAME);
			cacheService.preloadFile(CACHE_FILENAME);
		}

		// Register cache service receiver.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Register audio service receiver.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register ringtone service receiver.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register playlist manager receiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast11100.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist, unbinds the services and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if it was expanded.
		if (playlistExpandable) {
			// Saves unless the manager is already saving or expanding.
			if (!Podcast11100_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel the cache synchronization task if active.
		if (syncTask != null) {
			// Cancelling sets isCancelled, which the task's loop checks between items, and keeps
			// onPostExecute from redrawing.
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind the service connection.
		if (playerBound) {
			// The bind flags are reset, so the next onStart binds again.
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}

		// Clear the cache reference in the adapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// Removes the adapter's cache before the cache service is unbound.
			adapter.setCache((CacheSnapshot) null);
		}

		// Save the cache (if changes) and unbind the service connection.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregister receivers.
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear view references.
		trackTitleText = null;
		seekBar = null;
		// Collapses the spinner and clears the deferred start flag.
		stopRefreshProgress();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int newColor, int newTextColor) {
		// A color of -1 leaves the stored swatch as it was.
		if (newColor != - 1) {
			toolbarSwatch = newColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Receiver of broadcasts sent by the SetRingtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Handles the two actions registered in onStart.
			if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo() {
		infoTask = null;
		pendingInfoItem = null;
	}

	// New info text is shown from its top.
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// The info dialog is built anew by the next showDialog.
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Shows the track information dialog.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats result) {
		// Clears the fetch state at once. The dialog work is posted to uiHandler, which was
		// created when the activity was constructed, so it runs on that thread's looper.
		infoTask = null;
		pendingInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					final String title;
					final String artist;
					final String album;
					final String year;
					final String shoutcast;
					final String description;

					// ListenerStats.empty() is compared by identity, and a null result is treated
					// the same way.
					if (result == null || result == ListenerStats.empty()) {
						title = item.title;
						artist = "";
						album = "";
						year = "";
						shoutcast = "";
						description = item.description;
					} else {
						String eol = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// The stream's song title goes below the item title after a blank
							// line, for example "Station", then an empty line, then the song
							// title.
							title = item.title + eol + eol + result.getSongTitle();
						} else {
							title = item.title;
						}
						artist = "";
						album = "";
						year = "";
						// A nonzero status shows online and zero shows offline. The lines that
						// follow give current and unique listeners, peak, maximum and bitrate,
						// separated by the system line separator.
						String serverStatus = (result.status != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						shoutcast = serverStatus + eol
								+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners)
								+ eol + getString(R.string.metadata_peak_listeners,
								result.peakListeners)
								+ eol + getString(R.string.metadata_max_listeners,
								result.maxListeners)
								+ eol + getString(R.string.metadata_bitrate,
								result.bitrate);
						description = item.description;
					}

					trackInfoTitle = title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = description;

					// Reset the saved scroll position and show the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The first showDialog(2) calls onCreateDialog; every call then runs
					// onPrepareDialog, which fills in these fields.
					Podcast11100.this.showDialog(2);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The running info fetch, or null. Cancelled by dialog cancel and onDestroy, and cleared when
	 * info is shown.
	 */
	private TrackInfoTask infoTask;

	/**
	 * Item whose info is being fetched. It survives recreation through the saved state.
	 */
	private AudioItem pendingInfoItem;

	/**
	 * Created when the activity is constructed. Info results and dialog removals are posted
	 * through it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * blinkTimer's runnable flips this each run, alternating the time text between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	private int lastRotation = - 1;

	/**
	 * Blinks the current time text.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE
						: View.INVISIBLE);
				blinkOn = ! blinkOn;
			}
		}
	});

	// Progress updater.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while the player is playing. A position of -1 shows
			// "0:00" instead of a formatted time.
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != - 1) {
					seekBar.setProgress(progress);
					if (currentTimeText == null) {
						currentTimeText = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeText != null) {
						currentTimeText.setText(TimeFormatter.formatTime(progress));
					}
				} else {
					seekBar.setProgress(progress);
					if (currentTimeText == null) {
						currentTimeText = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeText != null) {
						currentTimeText.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

}
