/*
 * Shows one podcast's episode list and drives playback through two bound services: an audio player
 * and an audio download cache. onStart binds both services and registers local broadcast
 * receivers, and onStop undoes all of it. The playlist is either built directly from resource
 * arrays or loaded and expanded by the playlist manager service. That service replies by
 * broadcast, and the reply swaps in a new playlist, syncs it with the player and redraws the list.
 * Buttons, options items and per-row context menus turn into intents for the player or cache. A
 * background task reconciles each episode's cache state with the files on disk and the player's
 * current track.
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

public class Podcast11103 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this screen shares it. While it is false,
	 * onCreateItemContextMenu adds no download entries.
	 */
	private static boolean canDownload = true;

	/**
	 * Static helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static ParentChecker parentLookup = new ParentChecker();

	/**
	 * Set by audioConnection when the bind completes and cleared only in onDestroy, so almost
	 * every use below checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound is true once the connection has arrived. cacheBinding is true from the bind
	 * request until onStop. Together they stop onStart from binding a second time while a bind is
	 * still in flight.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Bound cache service. onStop nulls it after unbinding, and the context menu falls back to
	 * starting the service with intents when it is null.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Newest CacheSyncTask that startCacheSync launched. onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private View infoView;
	/**
	 * Vertical scroll offset of the track-info dialog. It is reset to 0 for new info and written
	 * to the instance bundle only while that dialog is showing.
	 */
	int infoScrollY;
	/**
	 * The trackXxx strings are the content of dialog 2. showTrackInfo writes them, onPrepareDialog
	 * shows them, and they survive recreation through the instance bundle.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched for dialog 3. It is saved as a parcelable, so after
	 * recreation onCreate treats track info as still active.
	 */
	AudioItem pendingItem;
	TrackInfoTask loadTask;
	/**
	 * Compared in hasChangedHtml. A live stream whose uri equals this value skips the remote stats
	 * request and shows empty stats.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays call for expansion. It then gates loading in onCreate, saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or list refresh starts track 0 unless an explicit
	 * autoPlayTrack is waiting.
	 */
	private boolean autoPlayPending;
	private boolean configRetained;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh item stays in the options menu. It is only set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is open. Its OK button and cancel clear it, and onCreate
	 * uses it to choose a zero max age on reload.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot cacheStateTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 means not yet looked up. onCreate fills it from AppUtils, and it is later passed to
	 * getAppName for the share fallback text.
	 */
	int themeColor = -1;
	/**
	 * The ringtone request waiting on a permission: the group (1 ringtone, 2 notification, 3
	 * alarm) and the list index. Both are -1 when nothing is pending. The group also serves as the
	 * permission request code.
	 */
	private int pendingGroup = -1;
	private int pendingItemId = -1;
	private PlayMode streamMode = PlayMode.STREAM;
	private Toast toast = null;
	private int windowFlagsA = -536870913;
	private int windowFlagsB = -536870913;
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread. showTrackInfo relies on this, since fetch results may arrive elsewhere.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. -1
	 * means none. It is consumed once, by either the service connection or refreshList.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object, which is only valid because
			// the service runs in this process.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			isLoggingEnabled();

			// Three outcomes. If the service's non-empty playlist is the same as ours, we adopt
			// the service's instance so both share one cursor and state. If the service has no
			// tracks, it gets ours. If it plays another playlist, nothing is handed over.
			if (playlist != null && audioService != null) {
				Playlist sharedList = audioService.getPlaylist();
				if (sharedList != null && sharedList.size() != 0) {
					if (playlist.isSamePlaylist(sharedList)) {
						playlist = sharedList;
						audioService.playerType = 2;
						audioService.setUseCache(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sharedList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(isCacheEnabled());
				}
				isCacheEnabled();

				// Sync runs again now that the player is known, so PLAYING, STREAMING and PAUSED
				// marks can be applied to the current row.
				startCacheSync();

				// An explicit autoplay index wins over the generic start-at-zero request. Either
				// request is cleared after one use, so a later rebind does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Makes onPrepareOptionsMenu recompute whether "go to current track" should be visible
			// now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the audio connection. The cache service is also started in
			// onStart, so it keeps running after onStop unbinds.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Makes the shared audio_cache.dat the active file and preloads this screen's own
			// cache file. When either finishes loading, the LOADED broadcast triggers another sync
			// and redraw.
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast11103_cache.dat");
			isCacheEnabled();

			// If the player is already on this playlist, it is told to use the cache now that one
			// exists.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}

			// Rows read their download state from the cache service, so the adapter gets it as
			// soon as it is bound.
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// On disconnect the adapter is detached from the cache, so rows stop asking a service
			// that is gone.
			cacheStateTask = null;
			isCacheEnabled();

			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	// toggles the current time label on and off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until the time label has been looked up by setCurrentTimeText.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flips after each tick, so ticks alternate. The flag starts false, so the first
				// tick hides the label, the second shows it, and so on.
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Polls the player once per tick. -1 is treated as no position: the seek bar
					// gets -1 and the label shows 0:00.
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(formatPosition(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					// It reschedules itself on the seek bar one second later only while playing.
					// Once playback pauses or stops, the chain ends after one final update.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isLoggingEnabled();
			}
		}
	};

	/**
	 * With flags 0, an existing PendingIntent that matches is returned unchanged, extras included.
	 * A distinct requestCode from RequestCodes.next keeps each track's own index and title.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, track, title);
		PendingIntent pending = PendingIntent.getService(context, requestCode, intent, 0);
		return pending;
	}

	/**
	 * Builds a PLAY intent for the audio service with the track index and player type 2. It also
	 * embeds a PendingIntent that, when sent, asks the playlist manager to load the saved JSON
	 * playlist.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", track);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		}
		// Tells the service which playlist manager action prefix to use when it talks back to the
		// manager.
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast11103_PlaylistManager.getActionPrefix());
		// The title extra is only added when it is non-empty.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
		}

		// This load request gets its own request code, separate from the outer one, so it does not
		// collide with other pending intents.
		Intent loadIntent = Podcast11103_PlaylistManager.createLoadIntent(context, "Podcast11103_playlist.json");
		int requestCode = RequestCodes.next();
		PendingIntent loadPendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	/**
	 * Builds the share sentence from a title, an optional parenthesised album/artist/date part,
	 * and the uri. For example, title "Ep 1" with artist "Ann" and no album or year gives "Ep 1
	 * (Ann) " followed by the uri. Without a title, only the uri is used. A null item yields the
	 * listening_to text around an empty string.
	 */
	private String buildShareText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Each part counts only when it is non-null and non-empty. The chain below joins
				// the present parts with ", ", in the order album, artist, date.
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							// The year string is parsed into a Date and shown as an abbreviated
							// date in the device locale.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveArtist) {
						title += artist;
						if (haveYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}

				// Separates the title part from the uri with one space.
				if (title.length() > 0)
					trackInfo = title + " ";
				trackInfo += item.uri;
			}
			else {
				String path = item.uri;
				if (path != null && path.length() > 0)
					trackInfo = item.uri;
			}
		}

		// The result is the listening_to resource with the track info filled in, so it is not
		// empty even when trackInfo is.
		String postText = getString(R.string.listening_to, trackInfo);
		return postText;
	}

	/**
	 * Second step of setting a ringtone, after write-settings access. It records the request
	 * first, so every permission path below can finish or clear it. With storage access already
	 * granted, it sets the sound at once and clears the pending pair.
	 */
	private void checkStoragePermissionThen(int group, int itemId) {
		this.pendingGroup = group;
		this.pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (group) {
				case 1:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingGroup = -1;
			this.pendingItemId = -1;
		}
		else {
			// When the system says to explain first, a dialog asks. OK requests the permission,
			// while cancel or the negative button drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// pendingGroup still holds the group set on entry, and it
									// becomes the request code that onRequestPermissionsResult
									// switches on.
									ActivityCompat.requestPermissions(Podcast11103.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
									break;
								}
								default:
									pendingGroup = -1;
									pendingItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingGroup = -1;
							pendingItemId = -1;
						}
					});
			}
			else {
				// Without a rationale, the request goes straight out. The group doubles as the
				// request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long playlistMaxAge) {
		Intent intent2 = new Intent("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.action.LOAD", null, this, Podcast11103_PlaylistManager.class);
		intent2.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11103_playlist.json");
		intent2.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
		startService(intent2);
	}

	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo() {
		loadTask = null;
		pendingItem = null;
	}

	// New info text is shown from its top.
	void updateTrackInfoViews() {
		infoScrollY = 0;
	}

	// The info dialog is built anew by the next showDialog.
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Called when a fetch finishes. It clears the fetch state immediately, then posts the dialog
	 * work to the UI thread. The progress dialog 3 is removed before dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats result) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String heading = "";
					// Identity comparison with the shared empty stats instance. Either case shows
					// the item title alone with no stats heading.
					if (result == null || result == ListenerStats.empty()) {
						trackTitle = item.title;
					}
					else {
						String newLine = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after a blank line. For
						// example, station "Radio" and song "Live set" give "Radio", a blank line,
						// then "Live set".
						trackTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
						// Builds five lines: status, current and unique listeners, peak, maximum,
						// and bitrate. A non-zero status counts as online.
						heading = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						heading += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
						heading += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
						heading += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
						heading += getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Stats go in the shoutcast section. Artist, album and year are blanked, so
					// onPrepareDialog hides those sections.
					trackShoutcast = heading;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the player and the playlist, then persists its enum name under
	 * REPEAT_MODE with a synchronous commit. A null or empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			int messageDuration = Toast.LENGTH_SHORT;
			if (message != null && message.length() > 0) {
				// One toast is reused, so quick taps replace its text instead of queueing several
				// toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", messageDuration);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		// Cancelling through back or an outside touch goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean isLoggingEnabled() {
		return false;
	}

	/**
	 * Resolves the cache's file name to a path through the service and checks that it exists. A
	 * null service or an empty name yields false.
	 */
	private boolean isCachedFileOnDisk(AudioCacheService service, String filename) {
		return service != null && filename != null && filename.length() > 0 && new File(service.getFilePath(filename)).exists();
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml. Null yields false.
	 */
	private boolean hasChangedHtml(String html) {
		if (html != null) {
			if (!html.equals(lastBadHtml))
				return true;
		}
		return false;
	}

	private static String formatPosition(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * First step of setting a ringtone on systems that gate system settings. The pending pair is
	 * recorded before the dialog so the flow can continue in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int group, int itemId) {
		this.pendingGroup = group;
		this.pendingItemId = itemId;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens this app's page of the write-settings screen. Request code 50
							// is what onActivityResult looks for.
							intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
							pendingGroup = -1;
							pendingItemId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingGroup = -1;
					pendingItemId = -1;
				}
			});
	}

	// hands the loaded playlist to the audio service, keeping its current track where possible
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// If the service holds no playlist, the new one is handed over directly after the
			// checks below.
			Playlist clientPlaylist = audioService.getPlaylist();
			if (clientPlaylist != null) {
				Playlist.isDebugEnabled();
				// If the service is on a different playlist that is also not the same list as the
				// new one, the method returns early and the service keeps what it is playing.
				if (!clientPlaylist.matches(playlist)) {
					if (!clientPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index if the item there is still its current item.
					// Otherwise it searches the new list by item, then by uri. Example: the
					// service plays index 3, and an expansion inserts one episode at the top.
					// indexOf then finds the same item at 4, and 4 becomes current.
					int currentTrack = clientPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(clientPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An index of -1 or one past the end leaves the new list's own current index
					// as it is.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// Copies the player's state so rows and the context menu show the right playing or
				// paused marks.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Remembers the text so onSaveInstanceState can restore it. The view lookup is cached and
	 * redone after onStop clears it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	/**
	 * The playlist cursor moves even when nothing can be played. Playback needs an adapter row at
	 * the index and a bound service.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			// The play action name comes from the service, so the intent matches whatever player
			// class is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				// Resumes where the cache recorded progress for this uri. Only a non-negative
				// value is sent as SEEK_TO.
				int seek = cacheService.getProgress(item.uri);
				if (seek >= 0) {
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seek);
				}
			}
			startService(intent);

			// the title view is looked up again on next use
			trackTitleView = null;
			// The same play intent is used to bind when no connection exists, so audioConnection
			// will adopt or hand over the playlist.
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and the device has telephony for the ringtone type. Each failure
	 * shows a long toast. On success, SetRingtoneService gets the item, the folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent toneIntent = new Intent(this, SetRingtoneService.class);
						toneIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
						toneIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						toneIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(toneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isCacheEnabled() {
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws, so
	 * callers pass only these three.
	 */
	private String ringtoneTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private static boolean isAdReloadEnabled() {
		return false;
	}

	/**
	 * Gives the lower-cased name "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Podcast" + "_event";
		return eventName.toLowerCase();
	}

	/**
	 * Hands the playlist manager an empty template with this screen's id, manual source, the
	 * current shuffle mode and repeat off. It then passes the resource arrays to expand from. The
	 * manager saves after expanding and broadcasts PLAYLIST_EXPANDED. The spinner stops on that
	 * broadcast or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11103_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast11103/podcast_playlist_14";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11103_Episode";
		Podcast11103_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11103_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11103_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11103_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11103_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11103_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Starts the spinner now, or remembers the request if the menu is not built yet.
		setRefreshSpinning();
	}

	/**
	 * Creates the adapter once with the current playlist and cache. Later calls swap in the
	 * playlist, and the cache when it is bound. It then restores the saved scroll position and
	 * handles any autoplay request.
	 */
	private void refreshList() {
		if (recycler == null)
			return;

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11103));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCache(cacheService);
			}
		}

		// Jumps to the first row that was fully visible when savePlaybackState last ran.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only if the player is stopped, or paused on another playlist. A
				// paused session of this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !sameAudio)) {
					playTrack(autoPlayTrack);
				}
				// The explicit index is used up even when playback was not started.
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending) {
				// No autoplay request is waiting, so there is nothing to clear.
				return;
			}
			else {
				boolean sameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAudio)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Picks the playlist's shuffle mode first, then the service's, then sequential.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * getPreferences is private to this activity, so the index is kept apart from other screens. A
	 * missing key gives 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example with an empty list. It is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			// Save the player state and the list position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state is stored by enum name next to the current track index.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Write-settings access is a special permission from Android 6.0 onward. Earlier versions
		// grant it by default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void startCacheSync() {
		// Each call starts a fresh task, and the field keeps only the newest, which onStop
		// cancels. On the default AsyncTask executor, overlapping calls run one after another.
		cacheTask = new CacheSyncTask();
		if (cacheTask != null)
			cacheTask.execute(new Void[0]);
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			// Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated
			// as having telephony.
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		return false;
	}

	private void setRefreshSpinning() {
		// Expanding the refresh action view shows the spinner. Without the item, the request waits
		// in refreshSpinning.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinning() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	private void savePlaylist() {
		Intent intent2 = new Intent("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.action.SAVE", null, this, Podcast11103_PlaylistManager.class);
		intent2.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11103_playlist.json");
		// The manager saves whatever is set as its current playlist, so ours is set first. The
		// reply is a PLAYLIST_SAVED broadcast.
		Podcast11103_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent2);
	}

	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			Intent intent2 = new Intent(this, Podcast11103_Episode.class);
			// CLEAR_TOP reuses an existing episode screen on the back stack instead of stacking
			// another one.
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent2.putExtra("TRACK_INDEX", position);
			// The episode screen reads the playlist from this shared static slot rather than from
			// the intent.
			Podcast11103_PlaylistManager.setCurrentPlaylist(playlist);

			// The launch is wrapped so it happens through the interstitial ad flow.
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent2));
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				boolean isCurrent = true;
				// This branch is for remote, non-local items whose cache copy is not yet
				// available.
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCacheAvailable(item.uri)) {
					if (canDownload) {
						String filename = item.uri;
						CacheItem.CacheState state;
						// Download entries appear only when the item is not queued, downloading,
						// downloaded or playing. "Download and play" is also hidden while it
						// streams.
						boolean downloadable = cacheService != null && (state = cacheService.getState(filename)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (downloadable) {
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					{
						String filename = item.uri;
						// Cancel appears only during an active download.
						boolean downloading = cacheService != null && cacheService.getState(filename) == CacheItem.CacheState.DOWNLOADING;
						if (downloading) {
							menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
						}
					}

					{
						String filename = item.uri;
						CacheItem.CacheState state;
						// Stream appears unless the item is already streaming, downloading,
						// downloaded or playing.
						boolean streamable = cacheService != null && (state = cacheService.getState(filename)) != CacheItem.CacheState.STREAMING
								&& state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (streamable) {
							menu.add(14, index, 0, R.string.audio_context_menu_stream);
						}
					}

					// isCurrent stays true only when the service is on this playlist and this row
					// is its current index. That also guarantees audioService is non-null for the
					// checks below.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Stop, and rewind when the position is past zero, apply to the current track.
					// Other rows get rewind only when the cache holds saved progress.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
						isCurrent = false;
					}
					// This branch reads the playlist's state, which syncWithServicePlaylist copies
					// from the player, instead of asking the service.
					AudioService.PlaybackState state = playlist.state;
					// Play is offered unless this row is current and already Playing.
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						// Pause covers Preparing as well as Playing. Stop is offered in any state
						// except Stopped.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only when the cache holds this uri.
					if (item != null && cacheService.isCacheAvailable(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Group 4 is handled by the share case in onContextItemSelected.
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11103_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * "material" is passed through to the parent checker as given.
	 */
	@Override
	protected boolean isParentReachable() { return parentLookup.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Return from the write-settings screen, opened with code 50. Access is re-read with
	 * canWriteSettings instead of trusting resultCode. If it is now granted and a request is
	 * pending, the flow moves on to the storage permission. Otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingGroup != -1 && pendingItemId != -1) {
					checkStoragePermissionThen(pendingGroup, pendingItemId);
				}
			}
			else {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play sends the playlist's current index, or 0 without a playlist, after giving the
			// service this playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					startService(startIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise just the list cursor moves and the rows redraw.
				if (isPlayingPlaylist()) {
					Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle flips between sequential and shuffle based on the effective mode.
				// Only the playlist's field is changed.
				Playlist.ShuffleMode mode = getPlaybackMode();
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					toast.setText(getString(R.string.audio_shuffle_is_on));
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					toast.setText(getString(R.string.audio_shuffle_is_off));
				}
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				toast.show();
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap steps the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, and each
				// step shows a toast. Without a playlist, the cycle starts from the default OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				switch (mode)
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// The item id is the list index set in onCreateItemContextMenu.
		if (itemId != -1) {
			// Groups 1 to 3 take the ringtone path. It needs the matching permitted flag, then
			// write-settings access, then storage access. Each group counts as handled even when
			// its flag is off.
			switch (item.getGroupId()) {
				case 1: // Set ringtone
					if (ringtonePermitted) {
						if (canWriteSettings()) {
							checkStoragePermissionThen(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					handled = true;
					break;
				case 2: // Set notification sound
					if (notificationPermitted) {
						if (canWriteSettings()) {
							checkStoragePermissionThen(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					handled = true;
					break;
				case 3: // Set alarm sound
					if (alarmPermitted) {
						if (canWriteSettings()) {
							checkStoragePermissionThen(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					handled = true;
					break;
				case 4: // Share
					// If the built text is empty, the fallback is the listening_to text with the
					// app name.
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String trackInfo = buildShareText(selectedItem);
								if (trackInfo.length() == 0) {
									String theme = AppUtils.getAppName(this, themeColor);
									trackInfo = getString(R.string.listening_to, theme);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				// Only the item is recorded here. showDialog(3) makes onPrepareDialog start the
				// fetch that fills dialog 2.
				case 6: { // track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}
				// For remote, non-live items only. The PendingIntent that plays this index is
				// handed to the cache together with the download request, so playback can start
				// once the file is ready. A bound service is called directly, and otherwise a
				// DOWNLOAD intent starts it.
				case 11: { // download and play immediately
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								PendingIntent intent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
								if (intent != null) {
									AudioCacheService service = cacheService;
									if (service != null) {
										service.startDownload(audioItem.uri, false, true, intent);
									}
									else {
										Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", intent);
										startService(cacheIntent);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					handled = true;
					break;
				}
				// Same routing as above, with autoplay off and no play intent.
				case 12: { // download, don't play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								AudioCacheService service = cacheService;
								if (service == null) {
									Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
								else {
									service.startDownload(audioItem.uri, false);
								}
							}
						}
					}
					handled = true;
					break;
				}
				// Cancel needs a bound cache service. There is no intent fallback.
				case 13: { // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				}
				// Stream and play both call playTrack. The player and cache decide whether the
				// track is streamed or read from disk.
				case 14: // stream
				case 15: { // play
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				// Pause and stop act only when the chosen row is the service's current track on
				// this playlist. Other rows do nothing.
				case 16: { // pause
					if (audioService != null) {
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
							{
								audioService.playerType = 2;
								audioService.setUseCache(true);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					handled = true;
					break;
				}
				case 17: { // stop
					if (audioService != null) {
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
							{
								audioService.playerType = 2;
								audioService.setUseCache(true);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					handled = true;
					break;
				}
				// For the current track, the player seeks to 0 and the saved progress is reset.
				// For other rows, only the saved progress is reset, which needs the cache. Rows
				// redraw only if something changed.
				case 18: { // rewind
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (playing) {
							audioService.playerType = 2;
							audioService.setUseCache(true);

							audioService.seekTo(0);
							AudioCacheService service = cacheService;
							if (service != null) {
								String filename = playlist.getUri(itemId);
								service.setProgress(filename, 0);
							}
							changed = true;
						}
						else {
							AudioCacheService service = cacheService;
							if (service != null) {
								String filename = playlist.getUri(itemId);
								service.setProgress(filename, 0);
								changed = true;
							}
						}

						if (changed) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				}
				// A bound cache deletes directly. Otherwise a DELETE intent starts the service.
				// Either way, the DELETED broadcast later shows a toast.
				case 19: { // delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							AudioCacheService service = cacheService;
							if (service == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else {
								service.deleteCachedFile(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				}
			}
		}

		// Groups not listed above, or a -1 item id, go to the base class.
		if (!handled)
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11103_activity_title);

		// Fixed size lets the RecyclerView skip remeasuring itself when rows change.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getActivityIndex(this, getClass().getName());
		}

		// true when track info was showing or being fetched before the restart
		boolean trackInfoActive;
		// Restores dialog content, spinner flags and expansion state from the previous instance. A
		// saved pendingItem also counts as track info being active.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay is read only on a fresh start, so recreation after rotation does not start
			// playback again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already busy, an expandable playlist is loaded from its saved
		// file. Otherwise the list is built straight from the resource arrays and shown.
		if (!Podcast11103_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11103_track_types, R.array.Podcast11103_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. While track info is active, the max
				// age passed is 0 instead.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast11103/podcast_playlist_14";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast11103_track_files,
						R.array.Podcast11103_track_titles, R.array.Podcast11103_track_descriptions,
						R.array.Podcast11103_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11103_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// When the manager is already busy, only a fresh start recomputes expandability. The
			// broadcast from the running job will deliver the playlist.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11103_track_types, R.array.Podcast11103_track_files);
			}
			if (Podcast11103_PlaylistManager.isExpanding(this)) {
				setRefreshSpinning();
			}
		}

		// Makes the hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is recorded at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs: 2 is the track-info view and 3 is the progress dialog shown while a fetch
	 * runs. removeDialog elsewhere forces both to be rebuilt on the next showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and forgets the pending
				// item, so no info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share is pinned to the action bar when enabled, and removed from the menu otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and tracked only when the playlist can be expanded. A spin
		// requested earlier is replayed now that the item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				setRefreshSpinning();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled. onSaveInstanceState has already copied pendingItem by this
		// point, so clearing it does not lose a restart.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Opens the episode screen only when the service plays this playlist and it has a
			// current index. Every other case shows a toast and still counts as handled.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isPlaying && index != -1) {
						Intent intent2 = new Intent(this, Podcast11103_Episode.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent2.putExtra("TRACK_INDEX", index);
						Podcast11103_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent2);

						handled = true;
					}
				}

				if (!handled) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String trackInfo = "";
				// While the player is active, the share text is its now-playing text, unless that
				// equals the no_track text, followed by the current item's uri. Otherwise it uses
				// the playlist's current item.
				if (audioService != null && audioService.isActive()) {
					{
						String nowPlayingText = audioService.getNowPlayingText();
						if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
							trackInfo = getString(R.string.listening_to, nowPlayingText);
					}
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (trackInfo.length() > 0)
								trackInfo += " ";
							trackInfo += currentItem.uri;
						}
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						trackInfo = buildShareText(selectedItem);
					}
				}
				// Same fallback as the context-menu share: the app name inside listening_to.
				if (trackInfo.length() == 0) {
					String theme = AppUtils.getAppName(this, themeColor);
					trackInfo = getString(R.string.listening_to, theme);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			// The list position is saved before expanding, so refreshList can scroll back to it
			// afterwards.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Menu repeat choices pass a null message, so they change the mode without a toast.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent servIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(servIntent);
				}
				handled = true;
				break;
			}
			// The menu shuffle choices set only the playlist's mode, and only when a playlist
			// exists.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = mode;
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = mode;
					handled = true;
				}
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and player state are persisted on every pause, so
		// restoreScrollPosition has a fresh value.
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * Dialog 2 is filled from the track fields, with each section's heading, rule and text hidden
	 * together when its value is empty. Dialog 3 starts the fetch that will later open dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing title shows the track_has_no_title text.
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog content is laid out.
							// Before that, the scroll view has no content height to move within.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3) {
			// The fetch is chosen by the item kind: a remote stats request for live streams, the
			// asset file for assets, and stream metadata for everything else.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri matches lastBadHtml skips the request and shows the
					// title with empty stats.
					if (hasChangedHtml(item.uri)) {
						this.pendingItem = item;
						RemoteTrackInfoTask.FetchListener listener = new Podcast11103$15(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						loadTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}

				// The fetch keeps loadTask set until showTrackInfo or a cancel clears it.
				this.pendingItem = item;
				TrackInfoListener listener = new Podcast11103$16(this, item);
				if (item.isAsset()) {
					AssetInfoLoader task = new AssetInfoLoader(listener);
					loadTask = task;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is prefixed with the playlist folder when there is one.
						// Folder "audio" with uri "ep1.mp3" gives "audio/ep1.mp3", and a null or
						// empty folder gives "ep1.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the task is dropped and the bare item
						// info is shown instead.
						e.printStackTrace();
						loadTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, ListenerStats.empty());
								}
							});
						}
						return;
					}
				}

				StreamMetadataTask task = new StreamMetadataTask(listener);
				loadTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no pending item there is nothing to fetch. The progress dialog is removed in a
			// posted runnable, after this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same condition as the goto_current_track handler, so the item is visible
		// exactly when selecting it would open a track.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean shouldShow = false;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isPlaying && index != -1)
					shouldShow = true;
			}
			item.setVisible(shouldShow);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone groups from checkStoragePermissionThen. A grant
	 * finishes the pending request. The pending pair is cleared afterwards, whether the permission
	 * was granted or denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty results array, which comes from a cancelled request, is treated like a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroup = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh here. An EXPANDED status expands again, and SAVED
		// reloads with a one-day max age. Any other status leaves the list as it is.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast11103_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is kept across a configuration change, and reset in onPause.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The keys mirror those read back in onCreate. The pending item is stored only while a
		// fetch is in progress.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it shows. Otherwise the key is
		// left out, and onCreate reads its default 0.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is reread from preferences on each start.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound, not started. BIND_AUTO_CREATE creates it if needed, and
		// audioConnection finishes the setup.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// If the cache is already bound, the cache files are just reactivated.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast11103_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field again, so registrations stay paired. LocalBroadcastManager delivers only
		// broadcasts sent inside this process.
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Podcast11103_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// The cache is detached from the adapter before unbinding, so rows stop querying the
		// service.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		// The cache is asked to save before the unbind below nulls cacheService.
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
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

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These view references are dropped, so setStatusText looks the title view up again after
		// the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinning();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int index) {
		// -1 means no color was found, so the previous toolbar color is kept.
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
	 * current playlist, keep this screen's repeat and shuffle modes, sync with the player and
	 * redraw. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlayingPlaylist = true;
				// && binds tighter than ||. The result is true when the service exists and holds
				// either no playlist or the same playlist as ours. A null service gives false.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					wasPlayingPlaylist = false;
				}
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				// The manager publishes its result through this static slot rather than in the
				// broadcast.
				final Playlist loadedPlaylist = Podcast11103_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Every load keeps the screen's current repeat and shuffle modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					// After a load, the adopted playlist is saved back through the manager.
					savePlaylist();
					// Re-sends the playlist to a service that was already on it, so the player
					// holds the instance now shown.
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAdReloadEnabled();
					isLoggingEnabled();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// the playlist is not saved here; saving triggers another load
				boolean wasPlayingPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					wasPlayingPlaylist = false;
				}
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				final Playlist loadedPlaylist = Podcast11103_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when the manager delivered no playlist.
				stopRefreshSpinning();
				return;
			}
			// Only ERROR broadcasts reach the status check. valueOf throws
			// IllegalArgumentException for a name that is not a PlaylistStatus constant.
			if (!"com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev476632.app434497.Podcast11103.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinning();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to the cache service's broadcasts: redraws on status changes, toasts on deletions and
	 * errors, and resyncs when either cache file finishes loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && playlist != null) {
					playlist.indexOfUri(filename);
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					// The deletion toast appears only if the deleted uri belongs to this playlist.
					if (playlist != null && playlist.indexOfUri(filename) != -1) {
						Toast.makeText(Podcast11103.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				// Only the two files this screen activates trigger a resync.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11103_cache.dat"))) {
					startCacheSync();

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast11103.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Player broadcasts are ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			// On a state change, the rows redraw to show new play and pause marks.
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and time label. Nothing happens while the
				// seek bar is null.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatPosition(position));
					return;
				}
				isLoggingEnabled();
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (message != null) {
					// Player errors are shown in the title view through setStatusText, so they
					// also survive recreation.
					setStatusText(message);
				}
			}
		}
	}

	// brings the cache states of the playlist's items in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask() {}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Runs on a background thread and reads playlist and audioService as the UI thread
			// leaves them, keeping its own reference to cacheService. Returns whether any cache
			// state changed; onPostExecute redraws only then, and only if not cancelled.
			boolean dataChanged = false;

			// Both the cache reference and the playlist are read once at the start and checked for
			// null before use.
			AudioCacheService cacheService = Podcast11103.this.cacheService;
			Playlist checkedPlaylist = playlist;
			if (checkedPlaylist != null && cacheService != null) {
				// Storage and download availability are read once per run, not once per item.
				boolean storageReady = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item, so no row matches it.
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem audioItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int len = playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							boolean isCurrentTrack = item.isSameAs(audioItem);
							if (cacheService.hasCacheItem(filename)) {
								CacheItem cacheItem = cacheService.getCacheItem(filename);
								// A keep-on-disk item whose file is missing, or whose storage is
								// unavailable, loses the flag.
								if (cacheItem.keepOnDisk) {
									if (!(storageReady && isCachedFileOnDisk(cacheService, cacheItem.fileName))) {
										cacheService.setKeepOnDisk(filename, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item without the keep flag gets the flag if its
									// file exists. If the file is missing, it goes back to NONE.
									if (storageReady && isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
										cacheService.setKeepOnDisk(filename, true);
									}
									else {
										cacheService.setState(filename, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume when downloads are allowed, but only for
								// remote items that are not live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack)) {
									// A PLAYING or STREAMING mark left on any row other than the
									// player's current track becomes STOPPED.
									cacheService.setState(filename, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The current track takes its mark from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. These marks count as
							// changes on every run.
							if (isPlaying && isCurrentTrack) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									cacheService.setState(filename, state);
									dataChanged = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setState(filename, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only the disk checks run. Rows that need no change are
					// skipped with continue, so dataChanged is set only for real updates.
					int len = playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							if (cacheService.hasCacheItem(filename)) {
								CacheItem cacheItem = cacheService.getCacheItem(filename);
								if (cacheItem.keepOnDisk) {
									if (storageReady && isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
										continue;
									}
									cacheService.setKeepOnDisk(filename, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
										cacheService.setKeepOnDisk(filename, true);
									}
									else {
										cacheService.setState(filename, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return dataChanged;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when the run finished uncancelled, something changed, and
			// the RecyclerView exists.
			if (!isCancelled() && result && recycler != null) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
