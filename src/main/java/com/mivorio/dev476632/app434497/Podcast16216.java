/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, ringtone setting
 * and track-info dialogs for it. The activity holds one Playlist, which it either builds directly
 * from resource arrays or receives from the Podcast16216_PlaylistManager service through local
 * broadcasts. It binds to AudioService and AudioCacheService in onStart and unbinds in onStop.
 * When the audio service connects, both sides settle on one shared Playlist object, and a
 * CacheSyncTask then reconciles each track's cache record with the files on disk and the player
 * state. Context menu entries use their group id to pick the per-track action and their item id to
 * carry the track index.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast16216 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this activity shares it; when false, the context menu offers no
	 * download entries for uncached remote tracks.
	 */
	private static boolean allowCaching = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set from the binder in audioServiceConnection and cleared in onDestroy. Binding completes
	 * asynchronously after onStart, so almost every use first checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceBound is true from onServiceConnected until onStop unbinds. cacheBindRequested
	 * is set as soon as onStart asks to bind, so a second onStart before the connection arrives
	 * does not bind again.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Most recent reconciliation task started by startCacheSync; onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * These fields hold the contents of the track-info dialog. They go into the instance state
	 * bundle and come back in onCreate, so onPrepareDialog can refill a dialog rebuilt after
	 * recreation; trackInfoScrollY keeps the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up. A non-null value after
	 * recreation makes onCreate load the playlist with a max age of 0 instead of one day.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch reported an error; isNewTrackHtml uses it to
	 * skip refetching that same page. Being volatile, a write from any thread is visible to later
	 * reads on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe tracks that the playlist manager must expand. It
	 * decides whether the list comes through the manager or is built directly in onCreate, and
	 * whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for track 0 once both playlist and audio service are ready.
	 * autoPlayTrack, read from the AutoPlayTrack extra, asks for a given index and is checked
	 * first; -1 means none.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configurationChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu replays showRefreshAction once the item is found. It also survives
	 * recreation through the bundle.
	 */
	private boolean progressActionPending;
	/**
	 * When false, onCreateOptionsMenu removes the refresh entry altogether.
	 */
	private boolean refreshActionNeeded;
	boolean trackInfoShowing;
	/**
	 * The list shown on screen. After the audio service connects and holds the same playlist, this
	 * field refers to the service's own object, so index and state changes made by either side are
	 * seen by both.
	 */
	private Playlist playlist;
	private CacheSnapshot pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track label is
	 * available.
	 */
	int defaultSourceId = -1;
	/**
	 * pendingRingtoneIndex holds the requested kind (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRingtoneType holds the track's playlist index, in that order, as
	 * setRingtoneWithPermission and requestWriteSettingsPermission store them. Both are -1 when no
	 * request is waiting for a permission answer.
	 */
	private int pendingRingtoneIndex = -1;
	private int pendingRingtoneType = -1;
	private PlayMode streamMode = PlayMode.STREAM;
	/**
	 * One Toast reused by the shuffle and repeat messages, so a later message replaces the text of
	 * the same toast.
	 */
	private Toast toast = null;
	private int lastSeekPosition = -536870913;
	private int lastOffset = -536870913;
	/**
	 * Same pair as for the cache service: bound after onServiceConnected, requested as soon as
	 * bindService is called, so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that builds the activity, the main thread, so
	 * runnables posted from task callbacks run where dialogs and views may be touched.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog calls: one for the info
	 * sheet, one for the progress dialog shown while info loads.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Reconciles playlists when the audio service binds. If the service already holds a non-empty
	 * list that isSamePlaylist with ours, our field and the adapter switch to the service's
	 * object. If it holds a different non-empty list, neither side changes. If it holds none, ours
	 * is handed over. After any of these, the cache sync runs and a pending auto-play starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Service playlist is set already; use it if it is the same
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every site in this activity writes 2 into playerType and into the
						// PLAYER_TYPE extra.
						audioService.playerType = 2;
						audioService.setUseCache(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// Service playlist is not set yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				// Runs even when the service plays another list; CacheSyncTask then treats none of
				// our tracks as current.
				startCacheSync();
				// autoPlayTrack takes priority over autoPlayPending. Both are cleared so the play
				// happens once; refreshList clears them the same way when the playlist arrives
				// after the service.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can decide on the
			// go-to-current-track entry now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	/**
	 * On connect, sets audio_cache.dat as the active record file and preloads this activity's own
	 * record file. It enables cache use on the service when that service plays our list, gives the
	 * adapter the cache so rows can read download state, then reconciles the records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceReference.get();
			cacheServiceBound = true;
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast16216_cache.dat");
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Detaches the cache from the adapter so rows stop reading it. The cacheService field
			// itself is cleared only in onStop.
			cacheServiceBound = false;
			pendingLoader = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheSnapshot) null);
		}
	};

	/**
	 * Each tick flips currentTimeView between shown and hidden. With blinkVisible false the view
	 * becomes INVISIBLE and the flag turns true, so the next tick makes it VISIBLE again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visible = View.VISIBLE;
				if (blinkVisible == false)
					visible = View.INVISIBLE;
				currentTimeView.setVisibility(visible);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself 1000 ms
	 * later only while the service is playing. The loop therefore ends on its own when playback
	 * pauses or stops. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					String position = TimeFormatter.formatTime(seekPosition);
					setTimeText(position);
				} else {
					seekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Wraps createPlayIntent in a service PendingIntent. The request code makes the PendingIntent
	 * distinct, since extras alone do not; the one caller here passes a fresh code from
	 * RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY request aimed at AudioService carrying the track index, player type 2, the
	 * playlist id when there is a playlist, the manager's action prefix and, if non-empty, the
	 * title.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast16216_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty())
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", trackTitle);
		// Also nests a PendingIntent for the manager's load of Podcast16216_playlist.json, created
		// with its own request code from RequestCodes.next().
		Intent loadIntent = Podcast16216_PlaylistManager.buildLoadIntent(context, "Podcast16216_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text for one item. With a title, the present extras are appended in
	 * parentheses in the order album, artist, short date, and the uri follows. For example, title
	 * "Ep 1", album "A", no artist and a date give "Ep 1 (A, <date>) <uri>", which is then fed
	 * into the listening_to string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label = "";
		if (audioItem != null) {
			String title = audioItem.title;
			boolean haveTitle = title != null && title.length() > 0;
			if (haveTitle) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveDate = date != null && date.length() > 0;
				if (haveAlbum || haveArtist || haveDate) {
					String extras = title + " (";
					Date aDate;
					String dateStr;
					if (haveAlbum) {
						extras += album;
						if (haveArtist) {
							extras += ", " + artist;
						}
						if (haveDate) {
							// DateParser turns the stored date text into a Date; DateUtils then
							// formats it as a locale-aware date with abbreviated month and weekday
							// names.
							aDate = DateParser.parse(date);
							dateStr = DateUtils.formatDateTime(this,
									aDate.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							extras += ", " + dateStr;
						}
					} else if (haveArtist) {
						extras += artist;
						if (haveDate) {
							aDate = DateParser.parse(date);
							dateStr = DateUtils.formatDateTime(this,
									aDate.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							extras += ", " + dateStr;
						}
					} else if (haveDate) {
						aDate = DateParser.parse(date);
						dateStr = DateUtils.formatDateTime(this,
								aDate.getTime(), DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						extras += dateStr;
					}
					title = extras + ")";
				}
				// haveTitle held, so title is non-empty here and the uri always follows after a
				// single space.
				if (title.length() > 0)
					label = title + " ";
				label += audioItem.uri;
			} else {
				// Without a title only the uri is used; when the uri is also missing or empty, the
				// label stays empty.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					label = audioItem.uri;
				}
			}
		}
		// The label, possibly empty, becomes the argument of the listening_to resource string.
		label = getString(com.mivorio.dev476632.app434497.R.string.listening_to, label);
		return label;
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime grant for writing system settings, so the method
		// answers true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void setRingtoneWithPermission(final int ringtoneType, int itemIndex) {
		// The requested kind goes into pendingRingtoneIndex and the track index into
		// pendingRingtoneType. onRequestPermissionsResult and onActivityResult read them back in
		// that layout.
		pendingRingtoneIndex = ringtoneType;
		pendingRingtoneType = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale is shown first when the system says the user already declined once. OK
			// then asks for the permission, while Cancel or back drops the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(com.mivorio.dev476632.app434497.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									String[] permissions = new String[1];
									permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
									// The kind, 1 to 3, doubles as the permission request code, so
									// onRequestPermissionsResult can tell which RingtoneManager
									// type to set.
									ActivityCompat.requestPermissions(
											Podcast16216.this, permissions,
											pendingRingtoneIndex);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneIndex = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneIndex = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				String[] permissions = new String[1];
				permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, permissions, ringtoneType);
			}
		} else {
			// With storage permission held, kinds 1, 2 and 3 map to TYPE_RINGTONE,
			// TYPE_NOTIFICATION and TYPE_ALARM. Any other kind sets nothing but still clears the
			// stored request.
			switch (ringtoneType) {
			case 1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneIndex = -1;
			pendingRingtoneType = -1;
		}
	}

	private boolean isPhoneDevice() {
		// Ringtones are only allowed on real phones
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE is
		// refused a ringtone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the write-settings screen opened by
		// requestWriteSettingsPermission. If the grant now holds, the stored request is retried
		// through setRingtoneWithPermission, which may still ask for storage permission. Otherwise
		// the request is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRingtoneIndex != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRingtoneIndex,
							pendingRingtoneType);
				}
			} else {
				pendingRingtoneIndex = -1;
				pendingRingtoneType = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestWriteSettingsPermission(final int ringtoneType,
			int itemIndex) {
		// Stores the request in the same field layout as setRingtoneWithPermission, so
		// onActivityResult can resume it after the settings screen returns.
		pendingRingtoneIndex = ringtoneType;
		pendingRingtoneType = itemIndex;
		showPermissionDialog(
				getString(com.mivorio.dev476632.app434497.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Open user setting page
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings page for this package; the result arrives
							// in onActivityResult under request code 50.
							intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneIndex = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneIndex = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private static boolean isExternalStorageMounted() {
		// True only for the MEDIA_MOUNTED state; a read-only mount or a missing card fails this
		// test.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private void setRingtone(int itemIndex, int ringtoneType) {
		// Checks run before handing work to SetRingtoneService. Storage must be mounted, a
		// playlist must exist, the index must be valid, the track must not be a live stream, and a
		// plain ringtone needs a telephony-capable device. Each failure shows a long toast
		// instead.
		boolean mounted = isExternalStorageMounted();
		if (mounted == true) {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem audioItem = null;
				if (pl.isValidIndex(itemIndex))
					audioItem = pl.getItem(itemIndex);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						CharSequence typeName = getRingtoneTypeName(ringtoneType);
						String msg = getString(com.mivorio.dev476632.app434497.R.string.unable_to_set_live_stream,
								typeName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (isPhoneDevice() == false
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev476632.app434497.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(
								this,
								SetRingtoneService.class);
						// The service receives the item, the playlist folder and the
						// RingtoneManager type; completion or failure comes back as a local
						// broadcast that SetRingtoneReceiver listens for.
						intent.putExtra(
								"com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER",
								pl.folder);
						intent.putExtra(
								"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else
					Toast.makeText(this, com.mivorio.dev476632.app434497.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
			} else {
				Toast.makeText(this, com.mivorio.dev476632.app434497.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			CharSequence typeName = getRingtoneTypeName(ringtoneType);
			String msg = getString(com.mivorio.dev476632.app434497.R.string.unable_to_set_no_external_storage,
					typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int id = -1;
		// Accepts only the three RingtoneManager constants and throws IllegalArgumentException for
		// anything else. Callers must therefore pass a RingtoneManager type, not the 1 to 3 kind
		// numbers used by the context menu.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			id = com.mivorio.dev476632.app434497.R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = com.mivorio.dev476632.app434497.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = com.mivorio.dev476632.app434497.R.string.ringtone;
			break;
		default:
			throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
		}
		String result = getString(id);
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static String getAnalyticsEventName() {
		// "Podcast" lowercased plus the suffix, giving podcast_event.
		String eventName = "Podcast".toLowerCase() + "_event";
		return eventName;
	}

	@Override
	public void onEpisodeClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0)
			return;
		// Launch details activity
		Intent intent = new Intent(this, Podcast16216_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast16216_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || playlist.isValidIndex(trackIndex) == false)
			return;
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(com.mivorio.dev476632.app434497.R.string.audio_context_menu_title);
		// Without a bound cache service, only the share entry can be added.
		if (cacheService != null) {
			// First branch: remote tracks that are not local files and have no cached copy yet.
			if (audioItem != null && audioItem.isRemote()
					&& audioItem.isLocalFile() == false
					&& cacheService.isCacheAvailable(audioItem.uri) == false) {
				if (allowCaching == true) {
					CacheItem.CacheState downloadState = cacheService.getState(audioItem.uri);
					// Downloads are offered unless the track is already queued, downloading,
					// downloaded or playing. "Download and play" is also hidden while the track is
					// streaming, which leaves only plain download.
					boolean downloadable = downloadState != CacheItem.CacheState.QUEUED
							&& downloadState != CacheItem.CacheState.DOWNLOADING
							&& downloadState != CacheItem.CacheState.DOWNLOADED
							&& downloadState != CacheItem.CacheState.PLAYING;
					if (downloadable) {
						if (cacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING)
							menu.add(11, trackIndex, 0,
									com.mivorio.dev476632.app434497.R.string.audio_context_menu_download_and_play);
						menu.add(12, trackIndex, 0,
								com.mivorio.dev476632.app434497.R.string.audio_context_menu_download);
					}
				}
				boolean cancelable = cacheService
						.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
				if (cancelable) {
					menu.add(13, trackIndex, 0,
							com.mivorio.dev476632.app434497.R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamState = cacheService.getState(audioItem.uri);
				// Streaming is offered in the same states as downloading except that QUEUED still
				// allows it; STREAMING itself excludes it.
				boolean streamable = streamState != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING;
				if (streamable) {
					menu.add(14, trackIndex, 0,
							com.mivorio.dev476632.app434497.R.string.audio_context_menu_stream);
				}
				// Pause, stop and rewind apply to the service only when it plays this very track
				// of this playlist. Otherwise rewind is offered when the cache holds a saved
				// position above 0.
				boolean isThisPlaylist = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isThisTrack = isThisPlaylist && playlist.isCurrentIndex(trackIndex);
				if (isThisTrack && audioService.isPlaying()) {
					menu.add(16, trackIndex, 0,
							com.mivorio.dev476632.app434497.R.string.audio_context_menu_pause);
				}
				if (isThisTrack
						&& (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, trackIndex, 0,
							com.mivorio.dev476632.app434497.R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0,
								com.mivorio.dev476632.app434497.R.string.audio_context_menu_rewind);
					}
				} else {
					if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, trackIndex, 0,
								com.mivorio.dev476632.app434497.R.string.audio_context_menu_rewind);
					}
				}
			} else {
				// Second branch: local or already cached tracks. Here the transport entries follow
				// playlist.state, which syncServicePlaylist copies from the service.
				boolean isThisPlaylist = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isThisTrack = isThisPlaylist && playlist.isCurrentIndex(trackIndex);
				AudioService.PlaybackState state = playlist.state;
				// Play is offered unless this track is the current one and the state is Playing.
				// For example, a paused current track shows Play, Pause is hidden, and Stop is
				// offered because the state is not Stopped.
				if (!isThisTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(15, trackIndex, 0,
							com.mivorio.dev476632.app434497.R.string.audio_context_menu_play);
				}
				if (isThisTrack) {
					boolean pausable = state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Preparing;
					if (pausable) {
						menu.add(16, trackIndex, 0,
								com.mivorio.dev476632.app434497.R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, trackIndex, 0,
								com.mivorio.dev476632.app434497.R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0,
								com.mivorio.dev476632.app434497.R.string.audio_context_menu_rewind);
					}
				} else {
					if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, trackIndex, 0,
								com.mivorio.dev476632.app434497.R.string.audio_context_menu_rewind);
					}
				}
				// Delete appears only when a cached copy exists for the uri.
				boolean deletable = audioItem != null
						&& cacheService.isCacheAvailable(audioItem.uri);
				if (deletable) {
					menu.add(19, trackIndex, 0,
							com.mivorio.dev476632.app434497.R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added last, whatever the cache state.
		if (shareEnabled)
			menu.add(4, trackIndex, 0,
					com.mivorio.dev476632.app434497.R.string.audio_context_menu_share);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and its playlist is the same as ours by
		// isSamePlaylist; prev, next and the service receiver rely on it.
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
				return true;
		}
		return false;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Applies the mode to the service, then to the playlist, then stores its enum name under
		// REPEAT_MODE in the named preferences file. commit writes synchronously. A null or empty
		// toastText, as from the options menu, shows no toast.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the transport buttons and the shuffle and repeat indicators by view id.
		if (v == null)
			return;
		int id = v.getId();
		if (id == com.mivorio.dev476632.app434497.R.id.play) {
			if (audioService != null) {
				// Play hands the whole playlist to the service and starts from the playlist's
				// current index, or from 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this,
						audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE",
						2);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == com.mivorio.dev476632.app434497.R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == com.mivorio.dev476632.app434497.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == com.mivorio.dev476632.app434497.R.id.prev) {
			// If the service plays another list or none, prev and next only move this playlist's
			// current index and redraw the list, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, com.mivorio.dev476632.app434497.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
		} else if (id == com.mivorio.dev476632.app434497.R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, com.mivorio.dev476632.app434497.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
		} else if (id == com.mivorio.dev476632.app434497.R.id.indicator_shuffle) {
			// The shuffle indicator changes only the playlist's shuffleMode; the service and the
			// stored preferences are left as they are, unlike repeat. With no playlist, the toast
			// still announces the new mode.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				// It is currently off
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				String shuffleOn = getString(com.mivorio.dev476632.app434497.R.string.audio_shuffle_is_on);
				toast.setText(shuffleOn);
				if (playlist != null)
					playlist.shuffleMode = mode;
			} else {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				String shuffleOff = getString(com.mivorio.dev476632.app434497.R.string.audio_shuffle_is_off);
				toast.setText(shuffleOff);
				if (playlist != null)
					playlist.shuffleMode = mode;
			}
			toast.show();
		} else if (id == com.mivorio.dev476632.app434497.R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode
			// counts as OFF, so the first tap picks ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				String repeatMessage2 = getString(com.mivorio.dev476632.app434497.R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage2);
				break;
			case ONE_TRACK:
				String repeatMessage3 = getString(com.mivorio.dev476632.app434497.R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage3);
				break;
			case ALL_TRACKS:
				String repeatOff = getString(com.mivorio.dev476632.app434497.R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, repeatOff);
				break;
			default:
				break;
			}
		}
	}

	private void expandPlaylist() {
		// Asks the manager service to rebuild the list from the resource arrays and save it to
		// Podcast16216_playlist.json.
		Intent intent = new Intent(
				"com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast16216_PlaylistManager.class);
		// The empty shell built here carries the name, source, modes and detail activity class; it
		// is placed in the static loaded-playlist slot before startService, and the manager
		// expands it. The PLAYLIST_EXPANDED broadcast later brings the result back to
		// PlaylistManagerReceiver.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast16216"
				+ '/' + "podcast_playlist_39";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev476632.app434497."
				+ "Podcast16216" + '_'
				+ "Episode";
		Podcast16216_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast16216_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast16216_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast16216_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast16216_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
				"Podcast16216_playlist.json");
		intent.putExtra(
				"com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner; hideRefreshAction stops it on PLAYLIST_EXPANDED or on an
		// ERROR_EXPANDING status.
		showRefreshAction();
	}

	private void refreshList() {
		// Creates the adapter on first use, and later only swaps the playlist and cache into it,
		// so the RecyclerView keeps the same adapter object.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast16216));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCache(cacheService);
			}
		}
		// Scrolls to the first row saved by saveListState, or to row 0 when none was saved.
		restoreScrollPosition();
		// Start a pending auto-play once the playlist is ready
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && playingSame == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && playingSame == false)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for handled entries; anything left unhandled falls through to the
		// superclass.
		boolean handled = false;
		Intent intent;
		String playlistName;
		String listDisplay;
		int id = item.getItemId();
		if (id == com.mivorio.dev476632.app434497.R.id.preferences) {
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
		} else if (id == com.mivorio.dev476632.app434497.R.id.refresh) {
			// Saves the scroll position before the list is rebuilt, so refreshList can restore it
			// when PLAYLIST_EXPANDED arrives.
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == com.mivorio.dev476632.app434497.R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
				playlist.shuffleMode = mode;
		} else if (id == com.mivorio.dev476632.app434497.R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null)
				playlist.shuffleMode = mode;
		} else if (id == com.mivorio.dev476632.app434497.R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
		} else if (id == com.mivorio.dev476632.app434497.R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
		} else if (id == com.mivorio.dev476632.app434497.R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
		} else if (id == com.mivorio.dev476632.app434497.R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				intent = new Intent(action, null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == com.mivorio.dev476632.app434497.R.id.goto_current_track) {
			// Opens the detail page for the current track only when the service plays this
			// playlist and a current index exists; otherwise a no_current_track toast is shown.
			boolean shown = false;
			if (playlist != null && audioService != null) {
				boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (playingSame && trackIndex != -1) {
					intent = new Intent(this, Podcast16216_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast16216_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
					shown = true;
				}
			}
			if (!shown) {
				Toast.makeText(this,
						com.mivorio.dev476632.app434497.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (id == com.mivorio.dev476632.app434497.R.id.share) {
			// Share text priority: first the service's now-playing text, skipped when it equals
			// the no_track string, followed by the current item's uri. Next comes the label of the
			// playlist's current item, then the app name inside listening_to.
			playlistName = "";
			if (audioService != null && audioService.isActive()) {
				listDisplay = audioService.getNowPlayingText();
				if (listDisplay != null && listDisplay.length() > 0
						&& !listDisplay.equals(
								getString(com.mivorio.dev476632.app434497.R.string.no_track))) {
					playlistName = getString(com.mivorio.dev476632.app434497.R.string.listening_to,
							listDisplay);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (playlistName.length() > 0)
						playlistName += " ";
					playlistName += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				playlistName = buildTrackLabel(currentItem);
			}
			if (playlistName.length() == 0)
				playlistName = getString(com.mivorio.dev476632.app434497.R.string.listening_to,
						AppUtils.getAppName(this, defaultSourceId));
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, playlistName);
			startActivity(sendIntent);
			handled = true;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The shuffle order of the playlist, else of the player, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		// mode starts as null, so the chain always runs. A playlist whose shuffleMode is null
		// yields null here, because the service is asked only when there is no playlist.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public void onPause() {
		// Saves the scroll position and current track every time the activity leaves the
		// foreground.
		super.onPause();
		saveListState();
		configurationChanging = false;
	}

	private void restoreScrollPosition() {
		// Reads the listIndex value written by saveListState from this activity's private
		// preferences, defaulting to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItemPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemPosition);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row
			// is fully shown, and that is stored as 0. The player state name and current track
			// index are stored alongside when a playlist exists.
			int firstVisibleItemPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == -1)
				firstVisibleItemPosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.state.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCachedFileExisting(AudioCacheService cacheService, String fileName) {
		// True only for a non-empty file name whose path, as resolved by the cache service, exists
		// on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void startCacheSync() {
		// Starts a fresh task each time it is called. The field keeps only the latest one, which
		// is the one onStop cancels.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	// Brings the cache records in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			AudioCacheService cacheService = Podcast16216.this.cacheService;
			// Nothing is done until both a playlist and a cache service exist, so calls made
			// before the binds finish return false.
			if (playlist != null && cacheService != null) {
				boolean readable = StorageUtils.isExternalStorageAvailable();
				boolean writable = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// current item, so isSameAs below matches none of our tracks.
					AudioItem currentTrack = playing ? audioService
							.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// Each iteration checks isCancelled, so a cancel from onStop stops the walk
					// between tracks.
					for (int i = 0; i < count && isCancelled() == false; ++i) {
						AudioItem track = playlist.getItem(i);
						if (track == null)
							continue;
						String cacheKey = track.uri;
						boolean current = track.isSameAs(currentTrack);
						if (cacheService.hasCacheItem(cacheKey)) {
							CacheItem record = cacheService.getCacheItem(cacheKey);
							// keepOnDisk records lose the flag when storage is unreadable or the
							// file is gone. DOWNLOADED records without the flag either gain it
							// when the file exists, or fall back to NONE.
							if (record.keepOnDisk) {
								if (!(readable && isCachedFileExisting(cacheService, record.fileName))) {
									cacheService.setKeepOnDisk(cacheKey, false);
									changed = true;
								}
							} else if (record.state == CacheItem.CacheState.DOWNLOADED) {
								if (readable && isCachedFileExisting(cacheService, record.fileName))
									cacheService.setKeepOnDisk(cacheKey, true);
								else
									cacheService.setState(cacheKey,
											CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState state = record.state;
							// Queued records resume downloading when downloads are allowed, but
							// only for remote tracks that are not live streams.
							if (writable && state == CacheItem.CacheState.QUEUED) {
								if (track.isRemote() && !track.type.isLiveStream()) {
									cacheService.startDownload(track.uri, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (playing == false || current == false)) {
								cacheService.setState(cacheKey,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track gets the service's live state: STREAMING or PLAYING
						// while playing, PAUSED while paused. This runs even when the track has no
						// cache record.
						if (playing && current) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setState(cacheKey,
											CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setState(cacheKey,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setState(cacheKey,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the on-disk checks run and no play
					// states are touched.
					int count = playlist.size();
					for (int i = 0; i < count && isCancelled() == false; ++i) {
						AudioItem track = playlist.getItem(i);
						if (track == null)
							continue;
						String cacheKey = track.uri;
						if (cacheService.hasCacheItem(cacheKey)) {
							CacheItem record = cacheService.getCacheItem(cacheKey);
							if (record.keepOnDisk) {
								if (readable && isCachedFileExisting(cacheService, record.fileName))
									continue;
								cacheService.setKeepOnDisk(cacheKey, false);
							} else {
								if (record.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (readable && isCachedFileExisting(cacheService, record.fileName))
									cacheService.setKeepOnDisk(cacheKey, true);
								else
									cacheService.setState(cacheKey,
											CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Redraws all rows only when the task finished uncancelled and something changed.
			if (isCancelled() == false && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores every broadcast while the service plays another playlist or is not bound.
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false)
				return;
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				// On a state change, all rows are redrawn so each reflects the shared playlist's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates carry the seek position in the SEEK_POSITION extra; the
					// seek bar and time text follow it, defaulting to 0 when the extra is missing.
					int position = intent.getIntExtra(
							"com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String positionString = TimeFormatter.formatTime(position);
					setTimeText(positionString);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// Player errors replace the status text in the track title view; statusText keeps
				// the message so onCreate can show it again after recreation.
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change redraws every row so download badges follow the cache.
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				// The deletion toast appears only when the deleted uri belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					if (playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast16216.this,
								com.mivorio.dev476632.app434497.R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				// Once either the shared or this activity's record file is loaded, records are
				// reconciled again and the rows redrawn.
				if (filename != null) {
					// The record file is ready
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast16216_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				// Cache errors with a non-empty message are shown as a long toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast16216.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one. A service with no playlist counts as playing this one.
				boolean playingThis = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist keeps the repeat mode and shuffle order of the list it replaces,
				// whatever was stored with it.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				// Reads the list the manager placed in its static slot; a null slot leaves
				// everything as it was.
				Playlist loadedPlaylist = Podcast16216_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A freshly loaded list is written back through the manager; the expanded
					// branch below skips this step, since expandPlaylist already asks the manager
					// to save after expanding.
					savePlaylist();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				// No saved playlist could be loaded, so the list is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				boolean playingThis = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast16216_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect, stopping the
					// refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved playlist file when it is no newer than maxAge
		// milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent(
				"com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.action.LOAD", null,
				this, Podcast16216_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
				"Podcast16216_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private void setTimeText(String position) {
		// The view is looked up once and cached; onStop does not clear this field.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity, a list the manager reports as EXPANDED is rebuilt, while one
		// reported as SAVED is reloaded if it is under 86400000 ms (24 h) old.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast16216_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	// Hands the new playlist to the service, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		// No-op without a bound service or a new list. When the service has no playlist, the new
		// one is handed over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// Both callers pass the playlist field itself, so this compares the service's list
				// with the new one. If they do not match and are not the same playlist either, the
				// service is left alone and the method returns.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when the item there is the one the service is
					// playing. Otherwise the playing item is looked up in the new list, first with
					// indexOf and then by uri, giving -1 when there is no playing item. An index
					// that turns out invalid leaves the new list's own current index in place.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state, so code reading playlist.state,
				// such as the context menu, sees the same state as the player.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track entry is visible only under the same test that
		// onOptionsItemSelected applies before opening the page.
		MenuItem goToMenuItem = menu.findItem(com.mivorio.dev476632.app434497.R.id.goto_current_track);
		if (goToMenuItem != null) {
			boolean goToCurrentVisible = false;
			if (playlist != null && audioService != null) {
				boolean playingSame = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (playingSame && trackIndex != -1)
					goToCurrentVisible = true;
			}
			goToMenuItem.setVisible(goToCurrentVisible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int colorDark) {
		// -1 means no swatch color, so the previous toolbarColor is kept.
		if (color != -1)
			toolbarColor = color;
	}

	private void showPermissionDialog(String messageText,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// back or an outside touch reaches the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	private void showRefreshAction() {
		// If the menu item does not exist yet, the request is remembered in progressActionPending
		// and replayed by onCreateOptionsMenu.
		boolean pending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		progressActionPending = pending;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index given to menu.add in onCreateItemContextMenu; -1 and
		// unknown groups go to the superclass.
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			AudioItem audioItem;
			switch (groupId) {
			case 4:
				// Share builds the same label as buildTrackLabel does for the share menu, falling
				// back to the app name when the label is empty.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String playlistName = buildTrackLabel(audioItem);
							if (playlistName.length() == 0)
								playlistName = getString(com.mivorio.dev476632.app434497.R.string.listening_to,
										AppUtils.getAppName(this, defaultSourceId));
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playlistName);
						} else {
							Toast.makeText(this, com.mivorio.dev476632.app434497.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else
						Toast.makeText(this, com.mivorio.dev476632.app434497.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 18:
				// Rewind seeks the service to 0 when this is its current track; either way, the
				// cached resume position is reset to 0 so a later play starts from the beginning.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							String key = playlist.getUri(id);
							cacheService.setProgress(key, 0);
						}
						changed = true;
					} else if (cacheService != null) {
						String key = playlist.getUri(id);
						cacheService.setProgress(key, 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 15:
				// Play and stream both go through playTrack, which also sends any cached resume
				// position as SEEK_TO.
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Delete goes straight to the bound cache service, or is sent as a DELETE intent when
			// the service is not bound; the DELETED broadcast then triggers the toast.
			case 19:
				audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (cacheService != null) {
						String fromUri = audioItem.uri;
						cacheService.deleteCachedFile(fromUri);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev476632.app434497.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
				break;
			// Download and play pairs the download with a play PendingIntent for this track. The
			// intent goes straight to the bound service, or into the DOWNLOAD intent's
			// AUTOPLAY_INTENT extra when the service is not bound. Live streams are skipped.
			case 11:
				audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isRemote()) {
					if (!audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(
								this, playlist, id, audioItem.title,
								requestCode);
						if (pendingIntent != null) {
							if (cacheService != null) {
								String fromUri = audioItem.uri;
								cacheService.startDownload(fromUri, false, true,
										pendingIntent);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev476632.app434497.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.mivorio.dev476632.app434497.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									com.mivorio.dev476632.app434497.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download follows the same two routes with AUTOPLAY false and no play intent.
			case 12:
				audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isRemote()) {
					if (!audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							String fromUri = audioItem.uri;
							cacheService.startDownload(fromUri, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev476632.app434497.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev476632.app434497.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 14:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 13:
				audioItem = null;
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String fromUri = audioItem.uri;
						cacheService.cancelDownload(fromUri);
					}
				}
				break;
			// Stores the item and opens the progress dialog; onPrepareDialog starts the matching
			// info task.
			case 6:
				audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(id);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
				break;
			// Ringtone, notification and alarm each need their enabled flag. Without the
			// write-settings grant, the request goes through the settings screen first; otherwise
			// it goes straight to the storage permission check.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, id);
					} else
						requestWriteSettingsPermission(1, id);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, id);
					} else
						requestWriteSettingsPermission(2, id);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, id);
					} else
						requestWriteSettingsPermission(3, id);
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else
			return super.onContextItemSelected(item);
		return true;
	}

	private void savePlaylist() {
		// The manager reads the list from the static loaded-playlist slot, so the slot is filled
		// before startService.
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.action.SAVE", null, this,
				Podcast16216_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16216_playlist.json");
		Podcast16216_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void hideRefreshAction() {
		// Also clears progressActionPending so a later onCreateOptionsMenu does not restart the
		// spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActionPending = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev476632.app434497.R.menu.podcast_list_options_menu, menu);
		// The share entry is pinned to the toolbar with an icon, or removed when shareMenuVisible
		// is false.
		if (shareMenuVisible == true) {
			MenuItem item = menu.findItem(com.mivorio.dev476632.app434497.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev476632.app434497.R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(com.mivorio.dev476632.app434497.R.id.share);
		// refreshMenuItem is kept only while the refresh entry exists, so the spinner methods do
		// nothing once it has been removed.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(com.mivorio.dev476632.app434497.R.id.refresh);
			if (progressActionPending)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev476632.app434497.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev476632.app434497.R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone kinds used by setRingtoneWithPermission. A grant
		// sets the sound for the track index stored in pendingRingtoneType. A denial or an empty
		// result does nothing, and the stored request is cleared in every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneIndex = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Receivers registered in onStart use this local manager, so they only hear broadcasts
		// sent inside this app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast16216_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo;
		// A non-null bundle means recreation; the track-info fields, status text and menu flags
		// come back from the keys written in onSaveInstanceState.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackShoutcast = bundle.getString("TrackInfoShoutcast");
			trackDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			progressActionPending = bundle.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// Auto-play extras are read only on a fresh start, so recreating the activity does not
		// play again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is idle, it is decided here whether the list comes from the manager or is
		// built now. While it is busy, its broadcast will deliver the list and only the flags are
		// set.
		if (!Podcast16216_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16216_track_types,
					R.array.Podcast16216_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// One day, 86400000 ms, is the usual max age. Pending or showing track info forces
				// 0, which treats any saved file as too old.
				loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A list that needs no expansion is built at once from the four resource arrays,
				// with repeat off and the current shuffle order, and shown.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast16216/podcast_playlist_39";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast16216_track_files,
						R.array.Podcast16216_track_titles,
						R.array.Podcast16216_track_descriptions,
						R.array.Podcast16216_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16216_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (bundle == null) {
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast16216_track_types, R.array.Podcast16216_track_files);
			}
			// An expansion already running in the manager shows the spinner again, so the user
			// sees the rebuild continue.
			if (Podcast16216_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the rotation current at creation.
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The info sheet is inflated once per dialog instance. OK or cancel clears
		// trackInfoShowing, so the sheet is not restored after the next recreation.
		case TRACK_INFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					}).create();
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running info task and removes the dialog,
			// so the next request builds it anew.
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// Fills the sheet only while trackInfoShowing is set. Each optional section (artist,
			// album, year, listener stats, description) shows its heading, divider and text when
			// the value is non-empty, and hides all three otherwise.
			if (trackInfoShowing) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						String displayTitle = trackTitle;
						if (displayTitle == null || displayTitle.length() <= 0) {
							displayTitle = getString(R.string.track_has_no_title);
						}
						textView.setText(displayTitle);
					}
					View headingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView
							.findViewById(R.id.description_heading);
					lineView = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scroll != null) {
								// The scroll is posted so it runs after layout, when the
								// description's height is known; it restores the saved offset.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			// Picks the fetcher by item kind: a listener-stats fetch for live streams, an asset
			// reader for bundled files, a metadata fetch for other uris. Each one ends in
			// showTrackInfo.
			if (pendingTrackInfoItem != null) {
				final AudioItem selectedAudioItem = pendingTrackInfoItem;
				if (selectedAudioItem.type.isLiveStream()) {
					// A live stream whose page last failed is not fetched again; its sheet opens
					// at once without stats.
					if (isNewTrackHtml(selectedAudioItem.uri)) {
						pendingTrackInfoItem = selectedAudioItem;
						RemoteTrackInfoTask.FetchListener listener = new RemoteTrackInfoTask.FetchListener() {
							@Override
							public void onFetched(
									ListenerStats listenerStats) {
								showTrackInfo(selectedAudioItem, listenerStats);
							}

							@Override
							public void onError(String status, int code) {
								// The failed uri is remembered, so the next request for the same
								// stream skips the fetch.
								lastBadHtml = selectedAudioItem.uri;
								showTrackInfo(selectedAudioItem, ListenerStats.empty());
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(
								listener);
						trackInfoTask = task;
						task.execute(new String[]{selectedAudioItem.uri});
					} else {
						// The page is already known to be bad
						showTrackInfo(selectedAudioItem, ListenerStats.empty());
					}
				} else {
					pendingTrackInfoItem = selectedAudioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(
								final TrackInfo trackInfo) {
							showTrackInfo(selectedAudioItem, ListenerStats.empty());
						}
					};
					if (selectedAudioItem.isAsset()) {
						AssetInfoLoader task = new AssetInfoLoader(listener);
						trackInfoTask = task;
						try {
							String uri = selectedAudioItem.uri;
							// Assets are opened relative to the playlist folder when it is
							// non-empty, for example folder "audio" and uri "a.mp3" give
							// "audio/a.mp3".
							String filename = uri;
							String asset = playlist != null ? playlist.folder : null;
							if (asset != null && !"".equals(asset)) {
								filename = asset + '/' + uri;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								final AudioItem displayItem = selectedAudioItem;
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										showStatusText(displayItem.uri);
									}
								});
							}
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(
								listener);
						trackInfoTask = task;
						task.execute(new String[]{selectedAudioItem.uri});
					}
				}
			} else {
				// The progress dialog is prepared with no item, for example after recreation once
				// the fetch finished, so it is removed at once.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
			break;
		}
	}

	private boolean isNewTrackHtml(String uri) {
		// False for a null uri or for the uri recorded as the last failed page.
		boolean newPage = uri != null && !uri.equals(lastBadHtml);
		return newPage;
	}

	void showTrackInfo(final AudioItem selectedAudioItem,
			final ListenerStats listenerStats) {
		// Clears the request at once; the UI work is posted to the main-thread handler, since
		// fetch callbacks may arrive while a dialog is still being prepared.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		Handler handler = uiHandler;
		if (handler != null) {
			final Runnable showInfoRunnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					String shoutcastInfo = "";
					// The != test compares by reference against ListenerStats.empty(). With real
					// stats and a song title "Song", the title becomes the item title, two line
					// separators, then "Song". The listener-stats block lists online state,
					// current and unique listeners, peak, maximum and bitrate, one per line.
					if (listenerStats != null
							&& listenerStats != ListenerStats.empty()) {
						String separator = System
								.getProperty("line.separator");
						String displayTitle = listenerStats.getSongTitle();
						if (displayTitle.length() > 0) {
							displayTitle = selectedAudioItem.title + separator
									+ separator + listenerStats.getSongTitle();
						} else
							displayTitle = selectedAudioItem.title;
						trackTitle = displayTitle;
						boolean online = listenerStats.status != 0;
						shoutcastInfo = getString(online ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastInfo += separator
								+ getString(R.string.metadata_current_listeners,
										listenerStats.currentListeners, listenerStats.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
										listenerStats.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
										listenerStats.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
										listenerStats.bitrate);
					} else {
						trackTitle = selectedAudioItem.title;
						shoutcastInfo = "";
					}
					trackShoutcast = shoutcastInfo;
					// Artist, album and year are always blanked here, so those sections stay
					// hidden in the sheet; the description comes from the item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = selectedAudioItem.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewTrackHtml(selectedAudioItem.uri);
				}
			};
			handler.post(showInfoRunnable);
		}
	}

	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	// New info text is shown from its top.
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// The info dialog is built anew by the next showDialog.
	void prepareTrackInfoDialog() {
		removeDialog(TRACK_INFO_DIALOG_ID);
	}

	private void showStatusText(String status) {
		// Kept in statusText so onSaveInstanceState can store it; the title view is looked up
		// lazily and dropped in onStop and playTrack.
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16216_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	private void playTrack(int trackIndex) {
		// Sets the playlist's current index first, then takes the item from the adapter. Nothing
		// happens without an adapter item at that index or a bound service.
		AudioItem trackAudioItem = null;
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			trackAudioItem = (AudioItem) adapter.getItem(trackIndex);
		if (trackAudioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX",
						trackIndex);
				if (cacheService != null) {
					String cacheKey = trackAudioItem.uri;
					// A cached resume position of 0 or more is sent as SEEK_TO, so the service can
					// continue where this track stopped.
					int seek = cacheService.getProgress(cacheKey);
					if (seek >= 0) {
						intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO",
								seek);
					}
				}
				startService(intent);
				// Drops the cached title view so the next showStatusText looks it up again.
				trackTitleView = null;
				// Binding with the same intent covers the case where the service is not yet bound;
				// serviceBindRequested stops onStart from binding a second time.
				if (serviceBound == false) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names the base activity can treat as parents, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDestroy() {
		// Cancels any running info fetch so its callback does not post to a destroyed activity;
		// audioService is dropped last.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Writes the same keys onCreate reads. The info sheet's live scroll offset is captured
		// only while the sheet is showing and its view exists; otherwise the last stored offset is
		// not written.
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressActionPending);
		bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the default play mode from the preferences on each start.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds the audio service without starting it, using a START action with player type 2;
		// the connection callback does the playlist handover.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it can keep running after unbind. When
		// it is still bound from before, only the record files are reselected.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast16216_cache.dat");
		}
		// Each receiver is created and registered once per start. onStop unregisters and nulls all
		// four, so the null checks stop a double registration between them.
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast16216.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart in order: saves an expandable list unless the manager is already saving or
	 * expanding, cancels the record sync, unbinds the audio service, and detaches the cache from
	 * the adapter.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast16216_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		// Runs before the unbind below clears cacheService, so the save request still receives the
		// bound instance.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Drops view references and stops the refresh spinner; progressActionPending is cleared
		// too.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void setContentView() {
		// Supplies the layout to the base class, which calls this hook in place of a direct
		// setContentView in onCreate.
		setContentView(R.layout.audio_main);
	}

}
