/*
 * Lists a podcast's episodes in a RecyclerView and controls playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built here from resource
 * arrays or loaded and expanded by the Podcast16214_PlaylistManager service, whose results come
 * back as local broadcasts. onStart binds both services and registers four receivers, and onStop
 * undoes all of it in a fixed order. The connection callbacks, the receivers, the context menu and
 * CacheStatusTask all read and replace the shared playlist, audioService and audioCacheService
 * fields, and either service may connect first. Context-menu actions use the group id as the
 * action and the item id as the track index. Setting a track as a ringtone passes through the
 * write-settings and storage permission steps, with pendingRequestCode and pendingItemId carrying
 * the request across dialogs and activity results.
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
import android.text.TextUtils;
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

public class Podcast16214 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter
		.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Wraps createPlayIntent in a service PendingIntent with no flags. PendingIntents whose
	 * intents differ only in extras are matched by request code, so callers pass a fresh code from
	 * RequestCodes.next() to keep each track's extras apart.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackNumber,
			String title, int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackNumber, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}//createPlayPendingIntent

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackNumber,
			String title)
	{
		// Explicit PLAY intent for AudioService. Player type 2 is the same value this activity
		// writes to audioService.playerType everywhere else.
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackNumber);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

		// The playlist id and title extras are left out entirely when there is no playlist or the
		// title is null or empty, so the receiver sees them as absent rather than empty.
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		}//if

		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast16214_PlaylistManager.getPackagePrefix());

		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
		}//if

		// Nests a second pending intent that asks the playlist manager to load the same JSON file
		// the activity saves to. It takes its own request code from RequestCodes.next(), so it
		// cannot collide with the outer play intent.
		Intent loadIntent = Podcast16214_PlaylistManager.createLoadIntent(context,
				"Podcast16214_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
				loadIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT",
				loadPendingIntent);

		return intent;
	}//createPlayIntent

	/**
	 * Gates the download entries (groups 11 and 12) in onCreateItemContextMenu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();
	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int podcastId = -1;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Holds the ringtone request (a MAKE_* code) and the track index while a permission dialog or
	 * the system settings screen is open. A value of -1 means nothing is pending. Both fields are
	 * cleared on cancel, on denial and after onRequestPermissionsResult.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Reloaded from PodcastPreferences at every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * A single toast is reused so that repeated shuffle or repeat changes replace the text instead
	 * of stacking messages.
	 */
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;

	private AudioCacheService audioCacheService;

	/**
	 * Connected and binding are tracked apart, so an onStart that runs before the connection
	 * callback arrives does not bind a second time.
	 */
	private boolean audioCacheServiceConnected;
	private boolean audioCacheServiceBinding;

	/**
	 * Either service may connect first, so this callback and audioServiceConnection each do the
	 * syncing that needs both services.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Takes the service object out of the binder's reference so the activity can call it
			// directly.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			audioCacheServiceConnected = true;

			// Selects the shared cache file and preloads this podcast's own file. onStart repeats
			// both calls when already connected, and a LOADED broadcast for either name restarts
			// CacheStatusTask.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast16214_cache.dat");

			// If the audio service is already bound and holds the playlist shown here, it is
			// switched to use the cache now that the cache exists.
			if (audioService != null)
			{
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setUseCache(true);
				}//if
			}//if

			// Gives the adapter the service so rows can show each episode's download state.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}//if

			//Start checking what was cached previously...
			cacheStatusTask = new CacheStatusTask();

			if (cacheStatusTask != null)
			{
				cacheStatusTask.execute();
			}//if
		}//onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// This method will not get called if the service crashes
			audioCacheServiceConnected = false;
			// Clears both the snapshot and the adapter's cache so rows stop reading a service that
			// is no longer connected.
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot)null);
			}//if
		}//onServiceDisconnected
	};//audioCacheServiceConnection

	/**
	 * serviceBound is true between connection and onStop. serviceBinding is true from bindService
	 * until onStop, and it guards against double binding in onStart and playTrack.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * On connect, either adopts the service's playlist or gives it this one, then runs any pending
	 * auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)sb.serviceReference.get();
			serviceBound = true;

			// Syncs only when a playlist already exists. When the manager is still loading,
			// playlist stays null and the PLAYLIST_LOADED receiver does the sync later through
			// setCurrentPlaylistSafe.
			if (playlist != null && audioService != null)
			{
				//Check to see if the audio service is already playing the playlist we are
				//displaying. If it is, we don't need to reset the playlist.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					//Yes, there is a non-empty playlist. Now make sure it's the same playlist
					//we are displaying.
					boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

					if (isSamePlaylist)
					{
						//It is the same as the current playlist so let's use the service's
						//playlist instead of our own.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}//if
					}//if
				}//if
				else
				{
					//No playlist loaded in the service so let's set our playlist on it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}//else

				//The audio service can be bound before or after the audio cache service. If it
				//is bound after, we need to be sure to get updated with the cache state.
				cacheStatusTask = new CacheStatusTask();

				if (cacheStatusTask != null)
				{
					cacheStatusTask.execute();
				}//if

				// A track index from the launching intent's AutoPlayTrack extra wins over
				// autoPlayFirst. Both are cleared afterwards so a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}//if
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}//else if
			}//if

			// Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}//onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// This method will not get called if the service crashes
			serviceBound = false;
		}//onServiceDisconnected
	};//audioServiceConnection

	/**
	 * These stay false, so context groups 1 to 3 are consumed in onContextItemSelected without any
	 * action. shareEnabled adds group 4 to every item menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, the share item is shown in the toolbar; when false, it is removed from the menu.
	 */
	private boolean showShareAction = true;
	private CacheStatusTask cacheStatusTask;
	/**
	 * Applied before it is flipped, so successive runs of the blinker alternate timeCurrent
	 * between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}//if
		}//run
	});
	/**
	 * Copies the service position into the seek bar and time label. It reschedules itself every
	 * 1000 ms only while the service reports isPlaying, so the loop ends by itself once playback
	 * pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int currentPosition = audioService.getPosition();

				// A position of -1 means there is no position, so the label shows 0:00 instead of
				// a formatted time.
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);

					// The label is looked up lazily because it may not exist when the runnable is
					// created.
					if (timeCurrent == null)
					{
						timeCurrent = (TextView)findViewById(R.id.time_current);
					}//if

					if (timeCurrent != null)
					{
						timeCurrent.setText(TimeFormatter.formatTime(currentPosition));
					}//if
				}//if
				else
				{
					seekBar.setProgress(currentPosition);

					if (timeCurrent == null)
					{
						timeCurrent = (TextView)findViewById(R.id.time_current);
					}//if

					if (timeCurrent != null)
					{
						timeCurrent.setText("0:00");
					}//if
				}//else

				//Re-run after 1 second
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}//if
			}//if
		}//run
	};
	private TextView trackTitle;
	private String statusText;
	private View trackInfoView;
	private int pendingFlagsW = -536870913;
	private int pendingFlagsX = -536870913;
	/**
	 * These track info fields are written to the saved state and restored in onCreate, so an open
	 * info dialog keeps its contents and scroll offset across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is saved as GettingTrackInfo, and if it is present
	 * on restore, onCreate reloads the playlist with a zero age limit.
	 */
	AudioItem pendingItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy. It is set to null once
	 * results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml against a live stream's uri. It is saved and restored under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource arrays need expansion by the playlist
	 * manager. It governs the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set when the activity is retained for a configuration change and cleared in every onPause.
	 */
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarSwatch;
	/**
	 * A track index to play once both the playlist and the service are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Null until the menu is created or when the refresh action was removed. startRefreshProgress
	 * falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Builds "title (artist, album, date) uri", dropping any empty part. For example, title "T",
	 * artist "A" and album "B" give "T (A, B) " followed by the uri. With no title only the uri is
	 * used. The result is wrapped in the listening_to string resource.
	 */
	private String getListeningToText(AudioItem item)
	{
		String listeningToTitle = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				listeningToTitle = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					listeningToTitle += " (";

					if (haveArtist)
					{
						listeningToTitle += artist;

						if (haveAlbum)
						{
							listeningToTitle += ", " + album;
						}//if

						if (haveYear)
						{
							// The year text is parsed by DateParser and formatted as an
							// abbreviated date, in the user's locale format.
							Date releaseDate = DateParser.parse(year);
							listeningToTitle += ", " + DateUtils.formatDateTime(this, releaseDate
									.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils
									.FORMAT_ABBREV_ALL);
						}//if
					}//if
					else if (haveAlbum)
					{
						listeningToTitle += album;

						if (haveYear)
						{
							Date releaseDate = DateParser.parse(year);
							listeningToTitle += ", " + DateUtils.formatDateTime(this, releaseDate
									.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils
									.FORMAT_ABBREV_ALL);
						}//if
					}//else if
					else if (haveYear)
					{
						Date releaseDate = DateParser.parse(year);
						listeningToTitle += DateUtils.formatDateTime(this, releaseDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}//else if

					listeningToTitle += ")";
				}//if

				if (listeningToTitle.length() > 0)
				{
					listeningToTitle += " ";
				}//if

				listeningToTitle += item.uri;
			}//if
			else
			{
				String trackUri = item.uri;

				if (trackUri != null && trackUri.length() > 0)
				{
					listeningToTitle = item.uri;
				}//if
			}//else
		}//if

		return getString(R.string.listening_to, listeningToTitle);
	}//getListeningToText

	/**
	 * Records the request first, because the dialog and permission callbacks read the pending
	 * fields later. When permission is already granted, the sound is set at once and the pending
	 * fields are cleared. Otherwise the flow continues in onRequestPermissionsResult.
	 */
	private void ensureStoragePermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		int hasStoragePermission = ContextCompat.checkSelfPermission
				(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
					.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface
						.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and Cancel share this listener, so any button other than positive
						// abandons the request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								//pendingRequestCode will be set appropriately on return.
								ActivityCompat.requestPermissions(Podcast16214.this, new String[]
										{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}//switch
					}//onClick
				};//onClickListener

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface
						.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}//onCancel
				};//onCancelListener

				showPermissionDialog(message, onClickListener, onCancelListener);
			}//if
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}//else

		}//if
		else
		{
			// Maps each MAKE_* code to its RingtoneManager type. Unknown codes do nothing but
			// still clear the pending fields.
			switch (requestCode)
			{
				case MAKE_RINGTONE:
					setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case MAKE_NOTIFICATION:
					setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MAKE_ALARM_TONE:
					setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}//switch

			pendingRequestCode = -1;
			pendingItemId = -1;
		}//else

	}//ensureStoragePermission

	/**
	 * True only for a non-null value that differs from lastBadHtml. For example, a null uri gives
	 * false.
	 */
	private boolean isNewHtml(String badHtml)
	{
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}//isNewHtml

	/**
	 * Stores the text in statusText so it survives recreation, and looks the view up again
	 * whenever playTrack or onStop has dropped the reference.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitle == null)
		{
			trackTitle = (TextView)findViewById(R.id.track_title);
		}//if

		if (trackTitle != null)
		{
			trackTitle.setText(title);
		}//if
	}//setTrackTitle

	/**
	 * The same click listener is attached to both buttons, and callers tell them apart by the
	 * which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener
			onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}//showPermissionDialog

	/**
	 * Saves the first fully visible row to this activity's private preferences, where
	 * restoreScrollPosition reads it back as listIndex. It also saves the playlist's player state
	 * and current index. commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION means no row is fully visible.
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
			{
				//All visible items are partial. Store the first item as the scroll index.
				firstVisibleIndex = 0;
			}//if

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}//if

					editor.commit();
				}//if
			}//if
		}//if

	}//savePlaybackState

	/**
	 * Explains the need and opens the system write-settings screen for this package.
	 * onActivityResult with WRITE_SETTINGS_RESULT then checks the grant and continues to the
	 * storage permission step using the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings
								.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
						startActivityForResult(intent, WRITE_SETTINGS_RESULT);
						break;

					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}//switch
			}//onClick
		};//onClickListener

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}//onCancel
		};//onCancelListener

		showPermissionDialog(message, onClickListener, onCancelListener);
	}//requestWriteSettingsPermission

	/**
	 * Applies the mode to the service and the playlist, then saves it as REPEAT_MODE in a named
	 * shared preferences file. A toast appears only for a non-empty description. Menu items pass
	 * null and stay silent, while the repeat indicator passes a message.
	 */
	private void setRepeatModeAll(Playlist.RepeatMode repeatMode, String description)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}//if

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}//if

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497" +
				".SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}//if
		}//if

		// The second, identical check is always true once the first one passes.
		if (description != null && description.length() > 0)
		{
			if (description != null && description.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}//if

				if (toast != null)
				{
					toast.setText(description);
					toast.show();
				}//if

			}//if
		}//if

	}//setRepeatModeAll

	/**
	 * True when the service holds the same playlist. It does not check whether anything is
	 * actually playing, so a paused or stopped service still counts.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean currentPlaylistIsPlaying = (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
		return currentPlaylistIsPlaying;
	}//isCurrentPlaylistPlaying

	/**
	 * Sets the index, takes the item from the adapter rather than the playlist, and sends PLAY to
	 * the service. Nothing plays without an adapter, a matching item or a bound service, but the
	 * playlist index has already moved by then.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}//if

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}//if

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, Podcast16214.this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);

				if (audioCacheService != null)
				{
					int cachedPosition = audioCacheService.getProgress(item.uri);

					// Only a non-negative saved position from the cache service is passed as
					// SEEK_TO, so playback resumes where that episode was left.
					if (cachedPosition >= 0)
					{
						intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO",
								cachedPosition);
					}//if

				}//if

				startService(intent);

				//Set the track title to null so the auto-updater will update it when the
				//playlist item changes.
				trackTitle = null;

				// Binds with the same play intent when the service is not bound yet.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}//if

			}//if

		}//if

	}//playTrack

	/**
	 * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid
	 * and that the item is not a live stream; each failure shows its own toast. On success,
	 * SetRingtoneService receives the item, its folder and the sound type.
	 */
	private void setTrackAsSound(final int itemId, final int ringtoneType)
	{
		String soundTypeName = "";
		boolean externalStorageMounted = isExternalStorageMounted();

		if (externalStorageMounted)
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(itemId))
				{
					item = playlist.getItem(itemId);
				}//if

				if (item != null)
				{
					boolean isStream = item.type.isLiveStream();

					if (!isStream)
					{
						// Notification and alarm sounds skip the phone check. A ringtone requires
						// isCellularPhone, and otherwise the unable_to_set_ringtone_on_wifi toast
						// is shown.
						if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService" +
									".AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService" +
									".AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService" +
									".RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}//if
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
									.LENGTH_LONG).show();
						}//else

					}//if
					else
					{
						soundTypeName = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								soundTypeName), Toast.LENGTH_LONG).show();
					}//else

				}//if
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
							.LENGTH_LONG).show();
				}//else

			}//if
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}//else

		}//if
		else
		{
			soundTypeName = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName), Toast.LENGTH_LONG).show();
		}//else

	}//setTrackAsSound

	/**
	 * Callers pass only the three RingtoneManager types. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int soundResId = -1;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				soundResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				soundResId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf
						(ringtoneType));
		}//switch

		String description = getString(soundResId);
		return description;
	}//getSoundTypeName

	/**
	 * Always returns "podcast_event".
	 */
	private static String getEventName()
	{
		String eventType = "Podcast";
		String eventName = eventType.toLowerCase() + "_" + "event";
		return eventName;
	}//getEventName

	/**
	 * Supplies the audio_main layout to the base class.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}//setContentView

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast16214_activity_title);
		//Ask the RecyclerView to improve performance if the data set does not change the height of
		//its child views.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		//Pre-create the linear layout manager so we can do things like restore the scroll position
		//before the RecyclerView's adapter has been updated.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean havePlaylist = false;

		// Restores the track info dialog, the status text and the refresh flags.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True only when an info fetch was in progress. It forces the playlist load below to
			// accept no stored copy.
			havePlaylist = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				// A restored status text is applied straight away, so the title row shows it
				// before any broadcast arrives.
				setTrackTitle(statusText);
			}//if

			startProgressWhenReady = savedInstanceState.getBoolean
					("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}//if

		//Get the intent that launched this activity (if any)
		Intent intent = getIntent();

		// Read only on a fresh launch, so recreating the activity does not replay the auto-play
		// request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}//if

		autoPlayFirst = false;

		// When the manager is not already loading, the activity either starts a load or builds the
		// playlist itself.
		if (!Podcast16214_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16214_track_types, R.array
					.Podcast16214_track_files);

			if (playlistExpandable)
			{
				//Use the refresh action until we have the loaded the expanded playlist.
				needRefreshAction = true;
				//Accept a stored playlist up to a day old unless track info is showing or pending.
				long maxAgeMillis = (showingTrackInfo || havePlaylist) ? 0L : (24L * 60L * 60L *
						1000L);
				startPlaylistLoad(maxAgeMillis);
			}//if
			else
			{
				//We'll set this playlist manually if no expandable playlist will be loaded.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Podcast16214/podcast_playlist_37";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast16214_track_files, R.array
								.Podcast16214_track_titles, R.array.Podcast16214_track_descriptions,
						R.array.Podcast16214_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497" +
						".Podcast16214_Episode";
				playlist = playlistBuilder.build();
				updateRecyclerAdapter();
			}//else

		}//if
		else
		{
			// A load is already running, so playlist stays null until PLAYLIST_LOADED arrives. The
			// flags are recomputed only on a fresh launch, because restored state already holds
			// them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16214_track_types, R
						.array.Podcast16214_track_files);
				needRefreshAction = playlistExpandable;
			}//if

			// Shows the refresh progress if the manager is already expanding. When the menu is not
			// built yet, it is deferred.
			if (Podcast16214_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}//if

		}//else

		//Allow use of volume keys to control this app's volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adlayout);

		//Store the current screen rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}//if

	}//onCreate

	/**
	 * Stays -1 when no display could be read.
	 */
	private int rotation = -1;

	/**
	 * Asks the manager to LOAD the JSON file if it is no older than maxAgeMillis. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.action.LOAD",
				null, this, Podcast16214_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
				"Podcast16214_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}//startPlaylistLoad

	@Override
	protected boolean isParentReachable()
	{
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}//isParentReachable

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast16214_activity_title);
	}//getActivityTitleForAnalytics

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}//getHandleCustomWindowColor

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}//isToolbarEnabled

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}//isDetailActivity

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}//getActivityTypeForAnalytics

	/**
	 * -1 is treated as no colour, and the previous swatch is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int selectedColor, int alternateColor)
	{
		if (selectedColor != -1)
		{
			toolbarSwatch = selectedColor;
		}//if

	}//onToolbarSwatchReady

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adlayout);
	}//onDelayedAdLoad

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}//onBackPressed

	/**
	 * The share item is either pinned to the toolbar with its icon or removed. The refresh item is
	 * kept only when needRefreshAction is set, and any progress requested before the menu existed
	 * is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction)
		{
			//Put the share action in the action bar
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}//if

			}//if

		}//if
		else
		{
			menu.removeItem(R.id.share);
		}//if

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// Set by startRefreshProgress when it ran while refreshItem was still null.
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}//if

		}//if
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}//if

		return super.onCreateOptionsMenu(inflater, menu, true);
	}//onCreateOptionsMenu

	/**
	 * goto_current_track is visible only when the service holds this playlist and the playlist has
	 * a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);

		if (gotoMenuItem != null)
		{
			boolean haveCurrentTrack = false;

			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				haveCurrentTrack = (isCurrentPlaylist && currentTrackIndex != -1);
			}//if

			gotoMenuItem.setVisible(haveCurrentTrack);
		}//if

		return super.onPrepareOptionsMenu(menu);
	}//onPrepareOptionsMenu

	/**
	 * Creates the adapter the first time, possibly with a null cache service that is filled in on
	 * connect. Later calls swap in the new playlist. It then restores the saved scroll position
	 * and handles any pending auto-play.
	 */
	private void updateRecyclerAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}//if

		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
					audioCacheService, R.layout.podcast_list_row_podcast16214);
			recyclerView.setAdapter(adapter);
		}//if
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
				{
					adapter.setCache(audioCacheService);
				}//if

			}//if

		}//else

		restoreScrollPosition();

		//See if we should start playing a specific track from the playlist.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play starts only when the service is stopped, or paused on another
				// playlist. If it is paused on this same playlist, nothing starts, but the request
				// is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}//if

				autoPlayTrack = -1;
				autoPlayFirst = false;
			}//if
			else if (autoPlayFirst)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}//if

				autoPlayFirst = false;
			}//if

		}//if

	}//updateRecyclerAdapter

	/**
	 * Prefers the playlist's mode, then the service's, and defaults to SEQUENTIAL. A playlist
	 * whose shuffleMode is null returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}//if
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}//else if
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}//else

		}//if

		return shuffleMode;
	}//getShuffleMode

	/**
	 * Sets the mode on the playlist object only. Unlike setRepeatModeAll, nothing is sent to the
	 * service or saved to preferences.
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
	}//setShuffleMode

	/**
	 * Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was saved.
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
			}//if

		}//if

	}//restoreScrollPosition

	/**
	 * The intent carries only the file name. The playlist itself is handed over through
	 * Podcast16214_PlaylistManager.setCurrentPlaylist just before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.action.SAVE",
				null, this, Podcast16214_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
				"Podcast16214_playlist.json");
		Podcast16214_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}//savePlaylist

	/**
	 * A missing telephony manager counts as a phone. PHONE_TYPE_NONE, as on a device without
	 * telephony, returns false.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}//isCellularPhone

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}//getParentClassNamesArray

	@Override
	public void onResume()
	{
		super.onResume();
	}//onResume

	/**
	 * A read-only mount gives a different state string and so returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}//isExternalStorageMounted

	/**
	 * Request codes for the permission callbacks. WRITE_SETTINGS_RESULT is kept distinct for
	 * onActivityResult.
	 */
	private static final int MAKE_RINGTONE = 1;
	private static final int MAKE_NOTIFICATION = 2;
	private static final int MAKE_ALARM_TONE = 3;
	private static final int WRITE_SETTINGS_RESULT = 50;

	/**
	 * Ignores negative indices. Opens the episode screen with the index, passing the playlist
	 * through the manager's static holder. CLEAR_TOP reuses an existing episode activity in the
	 * task, and the launch is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher.
	 */
	@Override
	public void onEpisodeClick(int menuItemIndex)
	{
		if (menuItemIndex < 0)
		{
			return;
		}//if

		Intent intent = new Intent(this, Podcast16214_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", menuItemIndex);
		Podcast16214_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}//onEpisodeClick

	/**
	 * Each entry's group id selects the action in onContextItemSelected, and its item id is the
	 * track index. Remote items that are not yet fully cached get the download and stream set;
	 * other items get play, pause, stop, rewind and delete. Without a bound cache service, only
	 * share is offered.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId)
	{
		if (playlist != null && playlist.isValidIndex(itemId))
		{
			AudioItem item = playlist.getItem(itemId);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}//if
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}//else

			if (audioCacheService != null)
			{
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService
						.isCacheAvailable(item.uri))
				{
					//This item is streamable.

					if (downloadsEnabled)
					{
						CacheItem.CacheState cacheState = audioCacheService.getState(item.uri);
						// Download entries are hidden while the item is queued, downloading,
						// downloaded or playing. Download-and-play (11) is also hidden while
						// streaming.
						boolean allowEnqueue = (cacheState != CacheItem.CacheState.QUEUED &&
								cacheState != CacheItem.CacheState.DOWNLOADING && cacheState !=
								CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem
								.CacheState.PLAYING);

						if (allowEnqueue)
						{
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, itemId, 0, R.string
										.audio_context_menu_download_and_play);
							}//if

							menu.add(12, itemId, 0, R.string.audio_context_menu_download);
						}//if

					}//if

					// Cancel is offered only during an active download.
					boolean allowCancel = (audioCacheService.getState(item.uri) == CacheItem
							.CacheState.DOWNLOADING);

					if (allowCancel)
					{
						menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
					}//if

					CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean enableStream = (streamState != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING && streamState !=
							CacheItem.CacheState.DOWNLOADED && streamState != CacheItem
							.CacheState.PLAYING);

					if (enableStream)
					{
						menu.add(14, itemId, 0, R.string.audio_context_menu_stream);
					}//if

					boolean trackIsCurrentTrack = (audioService != null && playlist.isSamePlaylist
									(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

					if (trackIsCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
					}//if

					// Rewind is offered for the current track when the service position is above
					// 0. For any other track, it is offered when the cache service holds saved
					// progress above 0.
					if (trackIsCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, itemId, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
						}//if

					}//if
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
					}//else if

				}//if
				else
				{
					//This item is NOT streamable. Enable only the options that make
					//sense for non-streaming data.

					boolean trackIsCurrentTrack = audioService != null && playlist.isSamePlaylist
							(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					// Reads the state stored on the playlist rather than asking the service. After
					// setCurrentPlaylistSafe or adoption of the service playlist, that state
					// matches the service's.
					AudioService.PlaybackState playbackState = playlist.state;

					//Offer play on the context menu unless it's the current track and we know
					//it's playing
					if (!trackIsCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(15, itemId, 0, R.string.audio_context_menu_play);
					}//if

					//Offer pause, stop and rewind controls if this is the current track
					if (trackIsCurrentTrack)
					{
						if (playbackState == AudioService.PlaybackState.Playing || playbackState ==
								AudioService.PlaybackState.Preparing)
						{
							menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
						}//if

						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
						}//if

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
						}//if

					}//if
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
					}//else if

					//Offer delete file if this file is in the cache.
					boolean enableDelete = false;

					if (item != null)
					{
						// Delete appears only when the cache service reports a cached file for the
						// uri.
						enableDelete = audioCacheService.isCacheAvailable(item.uri);
					}//if

					if (enableDelete)
					{
						menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
					}//if

				}//else

			}//if

			// Share is added for every valid item, even when no cache service is bound.
			if (shareEnabled)
			{
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}//if

		}//if

	}//onCreateItemContextMenu

	/**
	 * The item id is the track index, and NO_POSITION (-1) goes straight to the base class. Every
	 * handled group returns true, even when its feature flag or a null check skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean result = false;

		if (itemId != RecyclerView.NO_POSITION)
		{
			int groupId = item.getGroupId();
			boolean refresh = false;

			switch (groupId)
			{
				// Ringtone flow: when system settings cannot yet be written, the settings screen
				// is opened first; otherwise the storage permission step runs next.
				case 1:
					result = true;

					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(MAKE_RINGTONE, itemId);
						}//if
						else
						{
							requestWriteSettingsPermission(MAKE_RINGTONE, itemId);
						}//else

					}//if

					break;

				case 2:
					result = true;

					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(MAKE_NOTIFICATION, itemId);
						}//if
						else
						{
							requestWriteSettingsPermission(MAKE_NOTIFICATION, itemId);
						}//else

					}//if

					break;

				case 3:
					result = true;

					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(MAKE_ALARM_TONE, itemId);
						}//if
						else
						{
							requestWriteSettingsPermission(MAKE_ALARM_TONE, itemId);
						}//else

					}//if

					break;

				case 4:
					result = true;

					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemId);

							if (selectedItem != null)
							{
								String listeningToText = getListeningToText(selectedItem);

								// Falls back to the app name from AppUtils.getAppName when the
								// track text is empty.
								if (listeningToText.length() == 0)
								{
									String siteName = AppUtils.getAppName(this, podcastId);
									listeningToText = getString(R.string.listening_to, siteName);
								}//if

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
							}//if
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}//else

						}//if
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}//else

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}//if

					}//if

					break;

				// Stores the item before showDialog, because onPrepareDialog for
				// DIALOG_GETTING_TRACK_INFO reads pendingItem to start the fetch.
				case 6:
					result = true;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null)
						{
							pendingItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}//if

					}//if

					break;

				case 11:
					result = true;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null)
						{
							// Only remote, non-live items can be downloaded. Live streams and
							// local files are ignored without a message.
							boolean cacheable = (selectedItem.isRemote() && !selectedItem.type
									.isLiveStream());

							if (cacheable)
							{
								// Each download gets its own request code, so its auto-play
								// pending intent keeps its own track index and title.
								int code = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
										itemId, selectedItem.title, code);

								if (pendingIntent != null)
								{
									// Calls the bound service directly. When it is not bound, the
									// same download is requested through a DOWNLOAD intent
									// carrying the uri, the auto-play flag and the pending intent.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(selectedItem.uri, false,
												true, pendingIntent);
									}//if
									else
									{
										Intent startCache;
										startCache = new Intent("com.mivorio.dev476632.app434497" +
												".AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										startCache.putExtra("com.mivorio.dev476632.app434497" +
												".extra.FROM_URI", selectedItem.uri);
										startCache.putExtra("com.mivorio.dev476632.app434497" +
												".extra.AUTOPLAY", true);
										startCache.putExtra("com.mivorio.dev476632.app434497" +
												".extra.AUTOPLAY_INTENT", pendingIntent);
										startService(startCache);
									}//else

									getEventName();
									getActivityTitleForAnalytics();
								}//if
								else
								{
									Toast.makeText(this, R
											.string.error_unable_to_start_audio_service, Toast
											.LENGTH_LONG).show();
								}//else

							}//if

						}//if

					}//if

					break;

				// Same as group 11 but without auto-play, so only the uri and a false AUTOPLAY
				// flag are sent.
				case 12:
					result = true;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null)
						{
							boolean cacheable = (selectedItem.isRemote() && !selectedItem.type
									.isLiveStream());

							if (cacheable)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(selectedItem.uri, false);
								}//if
								else
								{
									Intent startCache = new Intent("com.mivorio.dev476632.app434497" +
											".AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									startCache.putExtra("com.mivorio.dev476632.app434497" +
											".extra.FROM_URI", selectedItem.uri);
									startCache.putExtra("com.mivorio.dev476632.app434497" +
											".extra.AUTOPLAY", false);
									startService(startCache);
								}//else

							}//if

						}//if

					}//if

					break;

				// Cancelling needs a bound cache service; there is no intent fallback.
				case 13:
					result = true;

					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}//if

					}//if

					break;

				// Stream (14) and play (15) both go through playTrack, which also resumes from any
				// cached position.
				case 14:
				case 15:
				{
					result = true;
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
				}//scope

				break;

				// Pause is sent only when the item is the current track of the playlist the
				// service holds.
				case 16:

					if (audioService != null && playlist != null)
					{
						boolean trackIsCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId));

						if (trackIsCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);

							final Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}//if

					}//if

					result = true;
					break;

				case 17:

					if (audioService != null && playlist != null)
					{
						boolean trackIsCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId));

						if (trackIsCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);

							final Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}//if

					}//if

					result = true;
					break;

				// For the current track, both the service position and the cached progress are
				// reset to 0. For another track, only the cached progress is reset. The list is
				// then redrawn so the rows drop their progress.
				case 18:

					if (audioService != null && playlist != null)
					{
						boolean trackIsCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId));

						if (trackIsCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}//if

							refresh = true;
						}//if
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							refresh = true;
						}//else if

						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}//if

						}//if

					}//if

					result = true;
					break;

				// Deletes through the bound service, or through a DELETE intent when it is not
				// bound. The DELETED broadcast later shows a toast.
				case 19:
					result = true;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null)
						{
							if (audioCacheService == null)
							{
								Intent startCache;
								startCache = new Intent("com.mivorio.dev476632.app434497" +
										".AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								startCache.putExtra("com.mivorio.dev476632.app434497" +
										".extra.FROM_URI", selectedItem.uri);
								startService(startCache);
							}//if
							else
							{
								audioCacheService.deleteCachedFile(selectedItem.uri);
							}//else

						}//if

					}//if

					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}//switch

		}//if
		else
		{
			//We don't handle parent items
			result = super.onContextItemSelected(item);
		}//else

		return result;
	}//onContextItemSelected

	/**
	 * Settings.System.canWrite exists from API 23. Below that there is no runtime check and true
	 * is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;

		if (Build.VERSION.SDK_INT >= 23)
		{
			can = Settings.System.canWrite(this);
		}//if

		return can;
	}//canWriteSettings

	/**
	 * Repeat and shuffle items are handled only when a playlist exists; otherwise they fall
	 * through to the base class. An intent chosen in the switch is started after it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean wasHandled = false;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

		Intent intent = null;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:

				if (playlist != null)
				{
					wasHandled = true;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatModeAll(repeatMode, null);
				}//if

				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					wasHandled = true;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatModeAll(repeatMode, null);
				}//if

				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					wasHandled = true;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatModeAll(repeatMode, null);
				}//if

				break;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					wasHandled = true;
					setShuffleMode(shuffleMode, null);
				}//if

				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					wasHandled = true;
					setShuffleMode(shuffleMode, null);
				}//if

				break;

			// The share text comes from the active service's now-playing text (skipped when empty
			// or equal to no_track) plus the item uri. Otherwise it comes from the playlist's
			// current item, and as a last resort from the app name.
			case R.id.share:
				//Use share intent (i.e. "Tell a friend...")
				wasHandled = true;
				String currentlyPlayingTitle = "";

				if (audioService != null && audioService.isActive())
				{
					String nowPlayingTitle = audioService.getNowPlayingText();

					if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
							&& !nowPlayingTitle.equals(getString(R.string.no_track)))
					{
						currentlyPlayingTitle = getString(R.string.listening_to,
								nowPlayingTitle);
					}//if

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (currentlyPlayingTitle.length() > 0)
						{
							currentlyPlayingTitle += " ";
						}//if

						currentlyPlayingTitle += audioItem.uri;
					}//if

				}//if
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem item2Share = playlist.getCurrentItem();
						currentlyPlayingTitle = getListeningToText(item2Share);
					}//if

				}//else if

				if (currentlyPlayingTitle.length() == 0)
				{
					String siteName = AppUtils.getAppName(this, podcastId);
					currentlyPlayingTitle = getString(R.string.listening_to, siteName);
				}//if

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlayingTitle);
				startActivity(shareIntent);
				break;

			case R.id.goto_current_track:
				wasHandled = true;

				// The goto action needs the service to hold this playlist and the playlist to have
				// a current index; otherwise a no_current_track toast is shown.
				if (playlist != null && audioService != null)
				{
					boolean playlistIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					boolean haveCurrentTrack = playlistIsCurrentPlaylist && currentTrackIndex !=
							-1;

					if (haveCurrentTrack)
					{
						intent = new Intent(this, Podcast16214_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast16214_PlaylistManager.setCurrentPlaylist(playlist);
					}//if
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
								.show();
					}//else

				}//if
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}//else

				break;

			case R.id.preferences:
				wasHandled = true;
				intent = new Intent(this, PodcastPreferences.class);

				break;

			case R.id.stop:
				wasHandled = true;

				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}//if

				break;

			// The scroll position is saved before expanding, because the reload ends in
			// updateRecyclerAdapter, which scrolls back to the saved row.
			case R.id.refresh:
				wasHandled = true;
				savePlaybackState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();

				break;

			default:
				break;
		}//switch

		if (intent != null)
		{
			startActivity(intent);
		}//if

		if (!wasHandled)
		{
			wasHandled = super.onOptionsItemSelected(item);
		}//if

		return wasHandled;
	}//onOptionsItemSelected

	/**
	 * After the write-settings screen, the flow continues to the storage step only if writing is
	 * now allowed and a request is pending; otherwise the request is dropped. super always runs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_RESULT:

				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemId != -1)
					{
						ensureStoragePermission(pendingRequestCode, pendingItemId);
					}//if

				}//if
				else
				{
					pendingRequestCode = -1;
					pendingItemId = -1;
				}//if

				break;
		}//switch

		super.onActivityResult(requestCode, resultCode, data);
	}//onActivityResult

	/**
	 * Play uses the playlist's current index, or 0 without a playlist. Pause and stop need a bound
	 * service. Previous and next go to the service when it holds this playlist; otherwise they
	 * move the index locally and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}//if

			}//if
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}//if

			}//if
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}//if

			}//if

			else if (viewId == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}//if
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						//We can be smarter with notifyItemChanged() or notifyItemRangeChanged
						//but in most use cases anything playlist-related changes most of the
						//list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}//if

					}//if
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}//else

				}//else

			}//else if
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}//if
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						//We can be smarter with notifyItemChanged() or notifyItemRangeChanged
						//but in most use cases anything playlist-related changes most of the
						//list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}//if

					}//if
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}//else

				}//else

			}//else if
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other value, including
				// null, becomes SEQUENTIAL.
				String message = "";
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}//if
				else
				{
					newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}//else
				setShuffleMode(newShuffleMode, message);

			}//else if
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or
				// mode counts as OFF.
				String message = "";
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;

				//Cycle between repeat states
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatModeAll(repeatMode, message);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatModeAll(repeatMode, message);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatModeAll(repeatMode, message);
						break;
				}//switch

			}//else if

		}//if

	}//onClick

	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
	 * list, POSITION_CHANGED moves the seek bar and label, and ERROR shows its message in the
	 * title row.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean currentlyPlayingPlaylist = isCurrentPlaylistPlaying();

			if (!currentlyPlayingPlaylist)
			{
				return;
			}//if

			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				//We can be smarter with notifyItemChanged() or notifyItemRangeChanged
				//but in most use cases anything playlist-related changes most of the
				//list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}//if

			}//if
			else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Falls back to position 0 when the extra is absent.
					int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra" +
							".SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (timeCurrent == null)
					{
						timeCurrent = (TextView)findViewById(R.id.time_current);
					}//if

					if (timeCurrent != null)
					{
						timeCurrent.setText(TimeFormatter.formatTime(position));
					}//if

				}//if

			}//if
			else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}//if
			else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action))
			{
			}//else if
			else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497" +
						".extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}//if

			}//else if

		}//onReceive

	}//AudioServiceReceiver

	/**
	 * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts. onReceive only
	 * compares the action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
			}//if

		}//onReceive

	}//SetRingtoneReceiver

	/**
	 * Saves the scroll position and player state on every pause and clears the retained flag.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
		retained = false;
	}//onPause

	/**
	 * Binds the audio service with a START intent unless it is already bound or binding. The cache
	 * service is started, then bound with BIND_IMPORTANT; if it is already connected, its active
	 * files are set again. Receivers are registered only while their field is null, and onStop
	 * nulls them, so each start registers each receiver once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		Intent intent;
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}//if

		if (!audioCacheServiceConnected && !audioCacheServiceBinding)
		{
			audioCacheServiceBinding = true;
			//Start the audio cache service first so it outlives this activity, then bind to it.
			intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Because the cache service was started and not only bound, the unbind in onStop does
			// not end it.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context
					.BIND_IMPORTANT);
		}//if
		else if (audioCacheServiceConnected)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast16214_cache.dat");
			}//if

		}//else if

		// Covers all seven cache broadcasts handled by AudioCacheServiceReceiver.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast" +
					".DOWNLOADED");
			f.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			f.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			f.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			f.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
			f.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, f);
			}//if

		}//if

		if (audioServiceReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, f);
			}//if

		}//if

		if (setRingtoneReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService" +
					".RINGTONE_SET");
			f.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, f);
			}//if

		}//if

		if (playlistManagerReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16214" +
					".PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.broadcast" +
					".PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.broadcast" +
					".PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.broadcast" +
					".PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.broadcast" +
					".ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
			}//if

		}//if

	}//onStart

	/**
	 * Handles the manager's load, expand and error results. It replaces the playlist, keeps the
	 * user's modes and syncs the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean playlistIsPlaying = false;
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service is bound
				// and either holds no playlist or holds the old one.
				playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				// Both modes are captured before replacing the playlist, and getShuffleMode still
				// reads the old playlist's mode here.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Podcast16214_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					// A loaded playlist keeps the current repeat mode and takes the shuffle mode
					// from getShuffleMode, whatever was stored.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					//Sync the new playlist with the audio service.
					setCurrentPlaylistSafe(playlist);
					updateRecyclerAdapter();
					// Only the load path saves afterwards; the expand request already asks the
					// manager to save with SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (playlistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}//if

					supportInvalidateOptionsMenu();
				}//if

			}//if
			else if (("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.broadcast" +
					".PLAYLIST_NOT_LOADED").equals(action))
			{
				// No usable stored copy exists, so the playlist is rebuilt from the resource
				// arrays.
				startPlaylistExpand();
			}//else if
			else if (("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.broadcast" +
					".PLAYLIST_EXPANDED").equals(action))
			{
				// Same steps as the load path, without the save.
				playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Podcast16214_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;

					//Make sure we maintain the previous repeat and shuffle modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					//Sync the new playlist with the audio service.
					setCurrentPlaylistSafe(playlist);

					//Create or update the adapter.
					updateRecyclerAdapter();

					if (playlistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}//if

					supportInvalidateOptionsMenu();
				}//if

				// The refresh progress stops after an expansion even when no playlist came back.
				stopRefreshProgress();
			}//else if
			else if (("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.broadcast" +
					".PLAYLIST_SAVED").equals(action))
			{
			}//else if
			else if (("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager.broadcast" +
					".ERROR").equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev476632.app434497" +
						".PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not in the enum.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}//switch

				}//if

			}//else if

		}//onReceive

	}//PlaylistManagerReceiver

	/**
	 * Registers an empty playlist, with the same name and settings as the one built in onCreate,
	 * as the manager's current playlist. It then sends EXPAND with the four resource array ids and
	 * the file name, asks for a save afterwards, and starts the refresh progress.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16214.PlaylistManager" +
				".action.EXPAND", null, getApplicationContext(), Podcast16214_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Podcast16214/podcast_playlist_37";
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497" +
				".Podcast16214_Episode";
		Playlist newPlaylist = playlistBuilder.build();
		Podcast16214_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast16214_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast16214_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast16214_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast16214_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
				"Podcast16214_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshProgress();
	}//startPlaylistExpand

	//Hands the given playlist to the audio service, keeping the current track and player state
	//when the service already plays the same playlist.
	private void setCurrentPlaylistSafe(Playlist newPlaylist)
	{
		// Without a bound service or a new playlist, nothing is handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();

				// Both callers have already set the playlist field to newPlaylist, so this tests
				// the service's playlist against the new one.
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}//if

					int currentIndex = servicePlaylist.getCurrentIndex();

					// If the service's index is -1, or its item at that index differs from the
					// service's current item, the current item is searched for in newPlaylist by
					// object and then by uri. For example, a miss in both leaves -1, and
					// newPlaylist keeps its own index.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}//if

						}//if
						else
						{
							currentIndex = -1;
						}//else

					}//if

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}//if

				}//if

				// The service's playback state is copied whenever the service has any playlist.
				newPlaylist.state = audioService.getPlaybackState();
			}//if

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}//if

	}//setCurrentPlaylistSafe

	/**
	 * Expands the refresh item's action view while work runs. When the menu does not exist yet,
	 * the request is remembered for onCreateOptionsMenu and also survives recreation.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItem item = refreshItem;
			android.support.v4.view.MenuItemCompat.expandActionView(item);
			startProgressWhenReady = false;
		}//if
		else
		{
			startProgressWhenReady = true;
		}//else

	}//startRefreshProgress

	/**
	 * Always clears the deferred request, even when there is no menu item to collapse.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}//if

		startProgressWhenReady = false;
	}//stopRefreshProgress

	/**
	 * Uses the stored pendingItemId, not an argument. A denial does nothing, and the pending
	 * fields are cleared after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
			grantResults)
	{
		switch (requestCode)
		{
			case MAKE_RINGTONE:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}//if

				break;

			case MAKE_NOTIFICATION:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}//if

				break;

			case MAKE_ALARM_TONE:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}//if

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}//switch

		pendingRequestCode = -1;
		pendingItemId = -1;
	}//onRequestPermissionsResult

	/**
	 * Applies only to expandable playlists. EXPANDED status starts a new expansion. SAVED reloads
	 * with a one-day limit of 86,400,000 ms. Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast16214_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}//if

			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24L * 60L * 60L * 1000L);
			}//if

		}//if

	}//onRestart

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}//onRestoreInstanceState

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		//Indicate that this is a configuration change.
		retained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}//onRetainCustomNonConfigurationInstance

	/**
	 * The scroll offset is saved only while the info dialog is showing and its view exists.
	 * Otherwise the restore reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}//if

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}//if

			}//if

		}//if

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}//onSaveInstanceState

	/**
	 * Saves the playlist unless a save is already running, then cancels the cache task and unbinds
	 * the audio service. The cache is detached from the adapter before the cache service is
	 * unbound. Finally it unregisters the receivers and drops view references, and stopping the
	 * refresh progress also clears its deferred flag.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			boolean isSaving = Podcast16214_PlaylistManager.isSaving(this);
			boolean canSave = !isSaving;

			if (canSave)
			{
				savePlaylist();
			}//if

		}//if

		if (cacheStatusTask != null)
		{
			// cancel(true) makes isCancelled() true, which ends the background loops early and
			// suppresses onPostExecute's redraw.
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}//if

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}//if

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			adapter.setCache((CacheSnapshot)null);
		}//if

		// Called before audioCacheService is cleared below, so it receives the bound instance when
		// there is one.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioCacheServiceConnected)
		{
			//Unbind but keep service around.
			unbindService(audioCacheServiceConnection);
			audioCacheServiceConnected = false;
			audioCacheServiceBinding = false;
			audioCacheService = null;
		}//if

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}//if

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}//if

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}//if

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}//if

		trackTitle = null;
		// With seekBar null, progressUpdater no longer updates or reschedules itself.
		seekBar = null;
		stopRefreshProgress();
	}//onStop

	/**
	 * Cancels an unfinished info fetch and drops the item and service references before the base
	 * class runs.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}//if

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}//onDestroy

	@Override
	protected void onUserLeaveHint()
	{
		//Deliberately does not call the base class.
	}//onUserLeaveHint

	/**
	 * Ids for the showDialog and onCreateDialog mechanism. The base class handles any other id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
	 * it. OK and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the
	 * fetch and removes the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder = builder.setCancelable(true);
				builder = builder.setView(trackInfoView);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}//onClick
				};//clickListener

				builder = builder.setPositiveButton(android.R.string.ok, clickListener);
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}//onCancel
				});
				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				dialog = gettingInfoDialog;
				String message = getString(R.string.getting_track_info);
				gettingInfoDialog.setMessage(message);
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}//if

					}//onCancel
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}//switch

		return dialog;
	}//onCreateDialog

	/**
	 * Runs on every showDialog. For DIALOG_TRACK_INFO, each of the five sections shows its
	 * heading, rule and text only when its field is non-empty, and hides them with GONE otherwise.
	 * For DIALOG_GETTING_TRACK_INFO, it starts the fetch that matches the item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:

				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
					{
						// An empty title is shown as the track_has_no_title string.
						boolean hasTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0);

						if (hasTitle)
						{
							textView.setText(trackInfoTitle);
						}//if
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}//else

					}//if

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistRule = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					boolean showArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);

					if (showArtist)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}//if

						if (artistRule != null)
						{
							artistRule.setVisibility(View.VISIBLE);
						}//if

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}//if

					}//if
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}//if

						if (artistRule != null)
						{
							artistRule.setVisibility(View.GONE);
						}//if

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}//if

					}//else

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumRule = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					boolean showAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

					if (showAlbum)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}//if

						if (albumRule != null)
						{
							albumRule.setVisibility(View.VISIBLE);
						}//if

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}//if

					}//if
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}//if

						if (albumRule != null)
						{
							albumRule.setVisibility(View.GONE);
						}//if

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}//if

					}//else

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearRule = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					boolean showYear = (trackInfoYear != null && trackInfoYear.length() > 0);

					if (showYear)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}//if

						if (yearRule != null)
						{
							yearRule.setVisibility(View.VISIBLE);
						}//if

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}//if

					}//if
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}//if

						if (yearRule != null)
						{
							yearRule.setVisibility(View.GONE);
						}//if

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}//if

					}//else

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					boolean showShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast
							.length() > 0);

					if (showShoutcast)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}//if

						if (shoutcastRule != null)
						{
							shoutcastRule.setVisibility(View.VISIBLE);
						}//if

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}//if

					}//if
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}//if

						if (shoutcastRule != null)
						{
							shoutcastRule.setVisibility(View.GONE);
						}//if

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}//if

					}//else

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionRule = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					boolean haveDescription = !TextUtils.isEmpty(trackInfoDescription);

					if (haveDescription)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}//if

						if (descriptionRule != null)
						{
							descriptionRule.setVisibility(View.VISIBLE);
						}//if

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R
									.id.scrollview);

							if (scrollView != null)
							{
								// Queued on the view so the scroll runs after the dialog has laid
								// out its text, and restores the offset saved across recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}//run
								});
							}//if

						}//if

					}//if
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}//if

						if (descriptionRule != null)
						{
							descriptionRule.setVisibility(View.GONE);
						}//if

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}//if

					}//else

				}//if

				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem itemCopy = pendingItem;

				if (itemCopy != null)
				{
					// For a live stream, a uri different from lastBadHtml starts a
					// RemoteTrackInfoTask. Otherwise the info is shown at once with empty listener
					// stats.
					if (itemCopy.type.isLiveStream())
					{
						if (isNewHtml(itemCopy.uri))
						{
							pendingItem = itemCopy;
							RemoteTrackInfoTask.FetchListener listener;
							listener = new Podcast16214$15(this, itemCopy);

							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { itemCopy.uri });
							return;
						}//if

						showTrackInfo(itemCopy, ListenerStats.empty());
						return;
					}//if

					pendingItem = itemCopy;
					// The callback turns a null result into an empty TrackInfo, so every field
					// becomes empty. The title from the metadata is used only when non-empty;
					// otherwise the item title is kept. The callback then swaps the progress
					// dialog for the info dialog, scrolled to the top.
					TrackInfoListener infoCallback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo metadata)
						{
							AudioItem item = itemCopy;
							if (metadata == null)
							{
								metadata = new TrackInfo();
							}
							String emptyString = "";
							trackInfoTask = null;
							pendingItem = null;
							trackInfoTitle = item.title;
							trackInfoAlbum = (metadata.album != null) ? metadata.album : emptyString;
							trackInfoArtist = (metadata.artist != null) ? metadata.artist : emptyString;
							trackInfoYear = (metadata.year != null) ? metadata.year : emptyString;
							trackInfoShoutcast = emptyString;
							trackInfoDescription = "";

							if ((metadata.title != null) && (metadata.title.length() > 0))
							{
								trackInfoTitle = metadata.title;
							}//if

							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}//onTrackInfo

					};//infoCallback

					// The asset path is prefixed with the playlist folder when it is non-empty;
					// for example, folder "a" and uri "b.mp3" give "a/b.mp3". If the file cannot
					// be opened, the title alone is shown with null stats.
					if (itemCopy.isAsset())
					{
						AssetInfoLoader loader = new AssetInfoLoader(infoCallback);
						trackInfoTask = loader;

						try
						{
							String filePath = itemCopy.uri;
							String assetFolder = playlist != null ? playlist.folder : null;

							if (assetFolder != null && !"".equals(assetFolder))
							{
								filePath = assetFolder + "/" + filePath;
							}//if

							AssetFileDescriptor assetFd = getAssets().openFd(filePath);
							loader.execute(new AssetFileDescriptor[] { assetFd });
							return;
						}//try
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(itemCopy, null);
									}//run
								});
							}//if

							return;
						}//catch

					}//if

					// Items that are neither live streams nor assets are read by
					// StreamMetadataTask from their uri.
					StreamMetadataTask metaDataTask = new StreamMetadataTask(infoCallback);
					trackInfoTask = metaDataTask;
					metaDataTask.execute(new String[] { itemCopy.uri });
					return;
				}//if

				// With no pending item, the progress dialog is removed by a runnable posted to the
				// handler, so the removal runs after this prepare call returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}//run
					});
				}//if

				break;
		}//switch

	}//onPrepareDialog

	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo()
	{
		trackInfoTask = null;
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
	 * Clears the task fields at once and does the dialog work on the handler. With stats, the
	 * title gains two line breaks and the song title, and trackInfoShoutcast gets status,
	 * listener, peak, maximum and bitrate lines. The artist, album and year fields are emptied,
	 * and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String trackInfo = "";

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Compared by reference with ListenerStats.empty(), so that value is treated
					// the same as null.
					if (stats == null || stats == ListenerStats.empty())
					{
						trackInfoTitle = item.title;
					}//if
					else
					{
						String eol = System.getProperty("line.separator");

						if (stats.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
						}//if
						else
						{
							trackInfoTitle = item.title;
						}//else

						//If we got the stats, try to display it.
						String status = getString(stats.status != 0 ? R.string
								.metadata_status_online : R.string.metadata_status_offline);
						trackInfo = status + eol + getString(R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners) + eol + getString(R
								.string.metadata_peak_listeners, stats.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, stats.maxListeners) +
								eol + getString(R.string.metadata_bitrate, stats.bitrate);
					}//else

					trackInfoShoutcast = trackInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}//run

			});
		}//if

	}//showTrackInfo

	/**
	 * False for a null service or a null or empty name. Otherwise it checks that a file exists at
	 * the path the service gives for that name.
	 */
	private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String localFilename)
	{
		return audioCacheService != null && localFilename != null && localFilename.length() > 0 &&
				new File(audioCacheService.getFilePath(localFilename)).exists();
	}//isCachedFileAvailable

	//Brings the cache states of the playlist's items in line with the cached files and the
	//player's state.
	final class CacheStatusTask extends AsyncTask
	{
		public CacheStatusTask()
		{
		}//constructor

		/**
		 * Returns a Boolean that is true when any cache state changed. It copies activity fields
		 * once, on the background thread.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = playlist;
			// Local copies, so the whole pass works on one playlist and one pair of services.
			Playlist playlist = currentPlaylist;
			AudioCacheService audioCacheService = Podcast16214.this.audioCacheService;
			AudioService audioService = Podcast16214.this.audioService;
			boolean anyItemChanged = false;

			// Needs both a playlist and a cache service; otherwise it returns false and no redraw
			// happens.
			if (currentPlaylist != null && audioCacheService != null)
			{
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					// When the service holds another playlist, currentItem is AudioItem.empty(),
					// and the isCurrentPlaylist checks below keep any item from being marked as
					// playing.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() :
							AudioItem.empty();
					int trackCount = playlist.size();
					anyItemChanged = false;

					// Stops early once onStop cancels the task, leaving the remaining items
					// unchecked.
					for (int index = 0; index < trackCount && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							String fileName = item.uri;
							boolean isPlayingItem = item.isSameAs(currentItem);

							if (audioCacheService.isCacheAvailable(fileName))
							{
								CacheItem cachedItem = audioCacheService.getCacheItem(fileName);

								// A kept file that has gone missing, or whose storage is
								// unavailable, loses keepOnDisk. A downloaded file that is not
								// kept becomes kept if it exists, and is reset to NONE if not.
								// Both cases count as a change.
								if (cachedItem.keepOnDisk)
								{
									if (!(storageAvailable && isCachedFileAvailable(audioCacheService, cachedItem
											.fileName)))
									{
										audioCacheService.setKeepOnDisk(fileName, false);
										anyItemChanged = true;
									}//if

								}//if
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && isCachedFileAvailable(audioCacheService, cachedItem
											.fileName))
									{
										audioCacheService.setKeepOnDisk(fileName, true);
									}//if
									else
									{
										audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}//else

									anyItemChanged = true;
								}//else if

								CacheItem.CacheState itemState = cachedItem.state;

								// Queued remote, non-live items restart their download when
								// downloading is allowed. Items left PLAYING or STREAMING that are
								// not the current track are reset to STOPPED.
								if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.startDownload(item.uri, false);
									}//if

								}//if
								else if ((itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isPlayingItem))
								{
									audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									anyItemChanged = true;
								}//else if

							}//if

							// The current track's state follows the service: STREAMING or PLAYING
							// while it plays, and PAUSED while paused. A stopped current track is
							// left unchanged.
							if (isCurrentPlaylist && isPlayingItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setState(fileName, CacheItem.CacheState
												.STREAMING);
									}//if
									else
									{
										audioCacheService.setState(fileName, CacheItem.CacheState
												.PLAYING);
									}//else

									anyItemChanged = true;
								}//if
								else if (audioService.isPaused())
								{
									audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
									anyItemChanged = true;
								}//else if

							}//if

						}//if

					}//for

				}//if
				else
				{
					// Without the audio service, only the on-disk states are reconciled. Each
					// continue skips the change flag when an item needed nothing.
					int trackCount = playlist.size();
					anyItemChanged = false;

					for (int index = 0; index < trackCount && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							String fileName = item.uri;

							if (audioCacheService.isCacheAvailable(fileName))
							{
								CacheItem cachedItem = audioCacheService.getCacheItem(fileName);

								if (cachedItem.keepOnDisk)
								{
									if (storageAvailable && isCachedFileAvailable(audioCacheService, cachedItem
											.fileName))
									{
										continue;
									}//if

									audioCacheService.setKeepOnDisk(fileName, false);
								}//if
								else
								{
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}//if

									if (storageAvailable && isCachedFileAvailable(audioCacheService, cachedItem
											.fileName))
									{
										audioCacheService.setKeepOnDisk(fileName, true);
									}//if
									else
									{
										audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}//else

								}//else

								anyItemChanged = true;
							}//if

						}//if

					}//for

				}//else

			}//if
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}//else if

			return anyItemChanged;
		}//doInBackground

		/**
		 * Redraws the list only when the task was not cancelled and at least one state changed.
		 */
		@Override
		protected void onPostExecute(Object args)
		{
			Boolean anyItemChanged = (Boolean)args;

			if (!isCancelled() && anyItemChanged && recyclerView != null)
			{
				//There was some change pending so pick it up here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}//if

			}//if

		}//onPostExecute

		@Override
		protected void onCancelled()
		{
		}//onCancelled

	}//class CacheStatusTask

	/**
	 * STATUS_CHANGE redraws the list. DELETED shows a toast only for a uri in this playlist.
	 * LOADED for either cache file starts a new CacheStatusTask and redraws. ERROR shows its
	 * message when it is non-empty.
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
				}//if

			}//if
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUrl);
					}//if

				}//if

			}//else if
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (fromUrl != null && fromUrl.length() > 0)
				{
					// The result of indexOfUri is compared with RecyclerView.NO_POSITION (-1).
					if (playlist != null && playlist.indexOfUri(fromUrl) != RecyclerView.NO_POSITION)
					{
						Toast.makeText(Podcast16214.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}//if

				}//if

			}//else if
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");

				// Only the two file names set in onServiceConnected and onStart trigger a recheck
				// of the cache states.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals
						("Podcast16214_cache.dat")))
				{
					cacheStatusTask = new CacheStatusTask();

					if (cacheStatusTask != null)
					{
						cacheStatusTask.execute();
					}//if

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}//if

				}//if

			}//else if
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}//else if
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra" +
						".ERROR_MESSAGE");

				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast16214.this, message, Toast.LENGTH_LONG).show();
				}//if

			}//else if

		}//onReceive

	}//AudioCacheServiceReceiver

}//Podcast16214
