/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads, ringtones and
 * track info for them. On creation it either builds the playlist straight from resource arrays or,
 * when the list is expandable, asks Podcast10728_PlaylistManager to load the saved JSON. A
 * PLAYLIST_NOT_LOADED reply triggers an EXPAND that also saves, and PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED swaps the new list in. onStart binds AudioService and AudioCacheService and
 * registers four local receivers; onStop saves, cancels the cache sync, unbinds and unregisters.
 * The playlist, audioService and audioCacheService fields are shared by receivers, service
 * connections, menus and CacheSyncTask.
 */
package com.mivorio.dev476632.app434497;

import android.Manifest;
import android.app.AlarmManager;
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
import java.util.Date;

/**
 * Rows of PlaylistAdapter call back into onEpisodeClick and onCreateItemContextMenu. The player
 * buttons in the layout call onClick.
 */
public class Podcast10728 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it applies to every instance. When false, onCreateItemContextMenu offers neither
     * download entry.
     */
    private static boolean downloadMenuEnabled = true;
	
	// Decides whether the parent activity can be reached
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	// Receiver for events coming from the audio playback service
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			// Another screen's playback therefore never moves this seek bar or title.
			if (!isPlayingThisPlaylist()) {
				return; // only handle broadcasts from THIS playlist
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				
				// A state change can move the play or pause mark between rows, so every row is
				// redrawn rather than one.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				// Copied to a local because onStop sets the field to null while broadcasts may
				// still arrive.
				SeekBar sb = seekBar;
				
				if (sb != null) {
					// Update progress bar and current time view
					int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					sb.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					// setTrackTitle also stores the text in statusText, which onSaveInstanceState
					// keeps and onCreate shows again after recreation.
					setTrackTitle(errorMsg);
				}

			}
		}
		
	}
	
	// Receiver for events coming from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The adapter draws rows from cache states, so any status change redraws the whole
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					Playlist pl = playlist;
					if (pl != null) {
						pl.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					Playlist pl = playlist;
					if (pl != null) {
						// indexOfUri returns -1 for a URI outside this playlist, so deletions made
						// for other screens show no toast.
						int downloadedIndex = pl.indexOfUri(fromUri);
						if (downloadedIndex != -1) {
							Toast.makeText(Podcast10728.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				// Only loads of this activity's two cache files trigger a resync. Loads made for
				// other screens are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast10728_cache.dat"))) {
					// A new sync task starts each time, replacing the stored reference that onStop
					// cancels.
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				// Null or empty messages are dropped, so an ERROR broadcast without text shows
				// nothing.
				if (errorMsg != null && errorMsg.length() > 0) {
					Toast.makeText(Podcast10728.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
		
	}
	
	// Receiver for events coming from the set-ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Both outcomes are received and ignored here.
			if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
		
	}

	// Inner class for receiving broadcasts from Podcast10728_PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Receivers run on the main thread, so the playlist field is replaced here without
			// racing the UI code that reads it.
			if ("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Both checks are taken before the playlist field is replaced. After the swap,
				// isSamePlaylist would compare against the new object. A service with no playlist
				// yet counts as playing this one, so it gets the reloaded list.
				boolean wasPlayingThisPlaylist = (audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat and shuffle are read from the old list, because getPlayOrder reads the
				// playlist field and would return the new list's mode after the swap.
				Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlayOrder();
				// Get reloaded playlist and show it
				Playlist pl = Podcast10728_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Called after the field swap and before the adapter update, so the new list's
					// current index and playback state are already set when the rows redraw.
					setCurrentPlaylistFromService(playlist);
					updateRecyclerAdapter();
					// A loaded list is saved again. The expanded case below does not do this,
					// because the expand request asks for SAVE_AFTER_EXPANDING.
					savePlaylist();
					
					if (wasPlayingThisPlaylist) {
						// This player type value 2 is set everywhere this activity hands the
						// service a playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Tell PlaylistManager to refresh it
				refreshPlaylist();
			}
			else if ("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisPlaylist = (audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlayOrder();
				// Get expanded playlist and show it
				Playlist pl = Podcast10728_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setCurrentPlaylistFromService(playlist);
					updateRecyclerAdapter();
					
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				// Runs even when no playlist came back, so the refresh spinner always ends on an
				// EXPANDED reply.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The key omits the Podcast10728 segment that the actions use. It must match the
				// key the manager puts the status under.
				String val = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
				if (val != null) {
					// The STATUS extra must be a PlaylistStatus constant name. Enum valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(val);
					switch (status) {

					// Only a failed expansion needs handling here, because it is the only error
					// that leaves the refresh spinner running.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	// Checks the cache states of the playlist's tracks against the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		public CacheSyncTask() {
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a worker thread and reads the activity's playlist and service fields
			// directly. Returns true only when some cache entry was changed, so the list is
			// redrawn just then.
			boolean somethingChanged = false;
			// The service fields are copied once, so an unbind on the main thread that nulls them
			// mid-loop does not switch references during the sync.
			AudioCacheService audioCacheService = Podcast10728.this.audioCacheService;
			AudioService audioService = Podcast10728.this.audioService;
			if (playlist != null && audioCacheService != null) {
				boolean externalStorageReadable = StorageUtils.isExternalStorageAvailable();
				boolean externalStorageWritable = StorageUtils.isDownloadAllowed();
				
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
					AudioItem serviceTrack = playingThisPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					// isCancelled is checked on every step, so onStop's cancel(true) ends the loop
					// before the next item.
					for (int i = 0; i < itemCount && ! isCancelled(); i++) {
						AudioItem nextItem = playlist.getItem(i);
						if (nextItem == null) continue;
						String uri = nextItem.uri;
						boolean currentTrack = nextItem.isSameAs(serviceTrack);
						
						// Example: an entry not marked keep-on-disk, in state DOWNLOADED and with
						// its file present, gets keep-on-disk set. If the file is missing it goes
						// back to NONE. Either way the list is redrawn.
						if (audioCacheService.hasCacheItem(uri)) {
							CacheItem ci = audioCacheService.getCacheItem(uri);
							// A keep-on-disk entry whose file is gone, or unreadable because
							// storage is not mounted readable, loses the flag.
							if (ci.keepOnDisk) {
								if (!(externalStorageReadable && isCachedFilePresent(audioCacheService, ci.fileName))) {
									// Marked keep on disk, but file no longer exists
									audioCacheService.setKeepOnDisk(uri, false);
									somethingChanged = true;
								}
								
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								   // Item's not marked "keep on disk", but state is DOWNLOADED
								   if (externalStorageReadable && isCachedFilePresent(audioCacheService, ci.fileName)) {
									   audioCacheService.setKeepOnDisk(uri, true);
								   }
								   else {
									   audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								   }
								   somethingChanged = true;
							 }

							// The state is read from the CacheItem fetched above, after the file
							// checks have run.
							CacheItem.CacheState state = ci.state;
							// QUEUED entries are restarted only when storage is writable. Live
							// streams and non-downloadable items are skipped.
							if (externalStorageWritable && state == CacheItem.CacheState.QUEUED) {
								// Restart an interrupted download
								if (nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
									audioCacheService.startDownload(nextItem.uri, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !currentTrack)) {
								// Stop items that got stuck as playing
								audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								somethingChanged = true;
							}
						}
						// Set the current state
						if (playingThisPlaylist && currentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							} else {
								// Skips the change flag, so a stopped player causes no redraw for
								// this row.
								continue;
							}
							somethingChanged = true;
						}
					}
				} else {
					// Without a bound audio service, only the file-presence checks run. Play
					// states are left as they are.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && ! isCancelled(); i++) {
						AudioItem nextItem = playlist.getItem(i);
						if (nextItem == null) continue;
						String uri = nextItem.uri;
						
						if (audioCacheService.hasCacheItem(uri)) {
							CacheItem ci = audioCacheService.getCacheItem(uri);
							// Same keep-on-disk check as the bound branch, written with early
							// continues. Only the changed entries reach the flag below.
							if (ci.keepOnDisk) {
								if (externalStorageReadable && isCachedFilePresent(audioCacheService, ci.fileName)) {
									continue;
								}
								// Marked keep on disk, but file no longer exists
								audioCacheService.setKeepOnDisk(uri, false);
							} else {
								if (ci.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (externalStorageReadable && isCachedFilePresent(audioCacheService, ci.fileName)) {
									audioCacheService.setKeepOnDisk(uri, true);
								}
								else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							somethingChanged = true;
						}
					}
				}
			} else if (playlist != null) {
				// Nothing to sync without the cache service
				AudioCacheService cache = audioCacheService;
			}
			// Returned to onPostExecute on the main thread, which redraws only on true.
			return somethingChanged;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task, or one that changed nothing, does not redraw the list.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			
		}
	}
	
	/* Data used in preparing the track info dialog. */
	
	int defaultTitleResId = -1;
	/**
	 * Scroll offset of the description in the info dialog. It is saved in onSaveInstanceState and
	 * applied by a post in onPrepareDialog.
	 */
	int trackInfoScrollY; 
	/**
	 * The trackInfo strings are the dialog's content. They survive recreation through the saved
	 * state bundle, and onPrepareDialog hides every section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while an info lookup is pending. It is parcelled on save, and onCreate then reopens
	 * the lookup after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup. onDestroy and the progress dialog's cancel listener stop it with
	 * cancel(true).
	 */
	TrackInfoTask loadTask;
	volatile String lastBadHtml; // avoids pulling down a bad page repeatedly
	
	/**
	 * Comes back through onActivityResult from the system write-settings screen. Its value is kept
	 * apart from the permission codes 1 to 3.
	 */
	private static final int REQUEST_CODE_ALLOW_WRITE_SETTINGS = 50;
	
	// Request codes for the storage permission, one for each kind of sound
	private static final int REQUEST_CODE_RINGTONE = 1;
	/**
	 * These values double as the pending type and the permission request code, and
	 * onRequestPermissionsResult maps them back to RingtoneManager types.
	 */
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	
	// Context menu group ids
	private static final int CONTEXT_MENU_SET_RINGTONE_ID = 1;
	/**
	 * These are group ids. onCreateItemContextMenu uses the track position as the item id, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int CONTEXT_MENU_SET_NOTIFICATION_ID = 2;
	private static final int CONTEXT_MENU_SET_ALARM_ID = 3;
	private static final int CONTEXT_MENU_SHARE_ID = 4;
	private static final int CONTEXT_MENU_INFO_ID = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int CONTEXT_MENU_STREAM_ID = 14;
	private static final int CONTEXT_MENU_PLAY_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_ID = 16;
	private static final int CONTEXT_MENU_STOP_ID = 17;
	private static final int CONTEXT_MENU_RESET_ID = 18;
	private static final int CONTEXT_MENU_DELETE_ID = 19;
	
	/**
	 * Computed in onCreate from the track resource arrays and carried in saved state. It decides
	 * whether the list goes through the playlist manager, whether onStop saves, and whether
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Starts false in onCreate. It is consumed by updateRecyclerAdapter or by the service
	 * connection, whichever sees a bound service first.
	 */
	private boolean autoPlayFirstTrack;
	
	// true if we're going to be retained and restored
	private boolean retainingInstance;
	
	/**
	 * -1 means no ringtone request is pending. These values keep the type and row between the
	 * permission dialogs and their callbacks.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Replaced by the manager's LOADED and EXPANDED broadcasts, and by the service's own instance
	 * when the service already holds the same playlist.
	 */
	private Playlist playlist;
	
	/**
	 * Created with the activity on the main thread, so posted work runs there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Ringtone, notification and alarm entries stay inactive while these flags are false:
	 * onContextItemSelected checks them before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
	 */
	private boolean shareMenuItemVisible = true;
	
	/**
	 * Wraps a play intent for a track in a service PendingIntent, which a download-and-play
	 * request hands to the cache so playback starts when the file is ready.
	 */
	static PendingIntent createPlayPendingIntent(
			Context applicationContext, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent intent = createPlayIntent(applicationContext, playlist, trackIndex, trackTitle);
		// Flags 0 means an existing PendingIntent with the same request code and an equal intent
		// is reused as is. Callers pass distinct codes from RequestCodes.next().
		PendingIntent pi = PendingIntent.getService(applicationContext, requestCode, intent, 0);
		return pi;
	}
	
	/**
	 * The play intent carries the track index, player type 2, the playlist id when there is one,
	 * the manager's prefix and an optional title. It also carries a second PendingIntent that
	 * reloads the playlist JSON.
	 */
	private static Intent createPlayIntent(Context applicationContext, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, applicationContext, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", 
				Podcast10728_PlaylistManager.getPrefix());
		
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", trackTitle);
		}
		
		// Gives the service a way to reload this playlist from its JSON file.
		Intent loadPlaylistIntent = Podcast10728_PlaylistManager.buildLoadIntent(
				applicationContext, "Podcast10728_playlist.json");
		// Each play intent gets its own request code for the nested load intent, so two play
		// intents never share one PendingIntent object.
		PendingIntent pendingPlaylistIntent =  PendingIntent.getService(
				applicationContext, RequestCodes.next(), loadPlaylistIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
		return intent;
	}

	
	/**
	 * Builds share text from a track. Example: title "Ep1", album "Alb", artist "Art" and no date
	 * give "Ep1 (Alb, Art) " followed by the URI. With no title only the URI is used, and a null
	 * item gives an empty string. The result is wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		
		String ret = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String pubDate = item.date;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasPubDate = pubDate != null && pubDate.length() > 0;
				
				if (hasAlbum || hasArtist || hasPubDate) {
					ret = title + " (";
					
					if (hasAlbum) {
						ret += album;
						
						if (hasArtist) {
							ret += ", " + artist;
						}
						if (hasPubDate) {
							// Dates are parsed by DateParser and shown as a short date with an
							// abbreviated month.
							Date pubDate2 = DateParser.parse(pubDate);
							ret += ", " + DateUtils.formatDateTime(this, pubDate2.getTime(), 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else {
						if (hasArtist) {
							ret += artist;
							
							if (hasPubDate) {
								Date pubDate2 = DateParser.parse(pubDate);
								ret += ", " + DateUtils.formatDateTime(this, pubDate2.getTime(), 
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						} else {
							if (hasPubDate) {
								Date pubDate2 = DateParser.parse(pubDate);
								ret += DateUtils.formatDateTime(this, pubDate2.getTime(), 
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					}
					ret += ")";
				} else {
					ret = title;
				}
				// The title is non-empty on this branch, so a space always separates it from the
				// URI.
				if (ret.length() > 0) {
					ret += " ";
				}
				ret += item.uri;
				
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					ret = item.uri;
				}
			}
		}
		// listening_to is applied even when nothing was built, so the empty case still returns
		// formatted text. The share handler checks the length of that result.
		return getString(R.string.listening_to, ret);
	}
	
	private void setRingtoneWithPermission(int type, int trackIndex) {
		
		// Kept in fields because the dialog callbacks, onActivityResult and
		// onRequestPermissionsResult finish the job later. Every path that ends the attempt resets
		// both to -1.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		
		// Storage permission is checked at run time before any sound is set, because setRingtone
		// starts a service that writes the track as a sound.
		int permissionCheck = 
				ContextCompat.checkSelfPermission(this, 
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog explains first and the positive button starts the
			// request. Negative or cancel clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showOptionsDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								
								case Dialog.BUTTON_POSITIVE:
									// The pending type doubles as the request code, so
									// onRequestPermissionsResult can tell which kind of sound was
									// asked for.
									ActivityCompat.requestPermissions(Podcast10728.this, 
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
											pendingRingtoneType);
									break;
									
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// The type is used as the request code, so onRequestPermissionsResult knows which
				// sound was asked for.
				ActivityCompat.requestPermissions(this, 
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						type);
			}
		}
		else {
			// Storage permission is already held, so the sound is applied at once. An unknown type
			// falls through and only clears the pending values.
			switch (type) {
			
			case REQUEST_CODE_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case REQUEST_CODE_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case REQUEST_CODE_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
			}
			
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles. The max age goes through unchanged.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent i = new Intent("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.action.LOAD", null, this, Podcast10728_PlaylistManager.class);
		i.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10728_playlist.json");
		i.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(i);
	}
	
	// Drops the finished info request, so onDestroy does not cancel it.
	void resetTrackInfo() {
		loadTask = null;
		pendingItem = null;
	}
	
	// New info text is shown from its top.
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}
	
	// The info dialog is built anew by the next showDialog.
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACKINFO_ID);
	}
	
	/**
	 * Task callbacks call this with the looked-up stats. The UI work is posted to the handler, and
	 * the dialog texts are built from the item and, if present, the listener stats.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats summary) {
		// Clears the pending lookup first, so a saved instance state no longer asks to redo it.
		loadTask = null;
		pendingItem = null;
		Handler h = handler;
		if (h != null) {
			// Dialog changes are posted to the handler, which is created on the main thread with
			// the activity. Task callbacks can call this from any thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Get rid of the progress dialog
					removeDialog(DIALOG_PROGRESS_ID);
					String title;
					String shoutcast = "";
					// The != compares references, so the stats count as empty only when they are
					// the very object ListenerStats.empty() returns.
					if (summary != null && summary != ListenerStats.empty()) {
						String sep = System.getProperty("line.separator");
						// With a stream title, the dialog title becomes the track title, a blank
						// line, then the stream title.
						title = summary.getSongTitle().length() > 0 ?
								item.title + sep + sep +
								summary.getSongTitle() : item.title;
						// Example: status 0 gives the offline line. Each following line fills one
						// format string: current and unique listeners, peak, max, then bitrate.
						shoutcast = 
								getString(summary.status != 0 ? 
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + sep + 
										getString(R.string.metadata_current_listeners, summary.currentListeners, summary.uniqueListeners) + sep + 
										getString(R.string.metadata_peak_listeners, summary.peakListeners) + sep + 
										getString(R.string.metadata_max_listeners, summary.maxListeners) + sep +
										getString(R.string.metadata_bitrate, summary.bitrate);
					} else {
						title = item.title;
					}
					// Ok, prepare to show the info
					
					trackInfoTitle = title;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for every looked-up track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = 
							item.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// showingTrackInfo is set first, because onPrepareDialog only fills the views
					// while it is true.
					showDialog(DIALOG_TRACKINFO_ID);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Sends the mode to the bound service, the activity's playlist and a preferences file in that
	 * order. Any of the first two may be missing and is then skipped. A null or empty message
	 * shows no toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		AudioService as = audioService;
		if (as != null) {
			as.setRepeatMode(mode);
		}
		
		Playlist pl = playlist;
		if (pl != null) {
			pl.repeatMode = mode;
		}
		
		SharedPreferences sp = 
				getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
		if (sp != null) {
			// The mode is stored by enum name under REPEAT_MODE in a shared preferences file.
			// Readers must parse it with RepeatMode.valueOf.
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is reused, so repeated taps replace its text instead of queuing
				// several toasts.
				if (toast == null) {
					toast = Toast.makeText(Podcast10728.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by the which argument. Back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showOptionsDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/* Stops repeat loads of same bad URL, ensures we try again if user tries again. */
	private boolean isDifferentFromLastHtml(String newHtml) {
		boolean different = false;
		// A null URL counts as not different.
		if (newHtml != null && !newHtml.equals(lastBadHtml)) {
			different = true;
		}
		return different;
	}
	
	/**
	 * Stores the pending type and row, then offers the system write-settings screen for this
	 * package. The answer comes back in onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showOptionsDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
							startActivityForResult(intent, REQUEST_CODE_ALLOW_WRITE_SETTINGS);
							break;
							
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/* Ends any possible refresh animation */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}
	
	// Saves the current playlist through the PlaylistManager service
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.action.SAVE", null, this, Podcast10728_PlaylistManager.class);
		i.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10728_playlist.json");
		// The playlist is handed to the manager before the service starts, so the save sees this
		// activity's current list.
		Podcast10728_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}
	
        /**
         * Rows call this with their adapter position.
         */
        @Override
        public final void onEpisodeClick(int position) {
            // Negative positions come from rows without an adapter position and are ignored.
            if (position < 0) return;

            Intent intent = new Intent(this, Podcast10728_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            // The episode screen reads the playlist from the manager. It has to be set before the
            // launch. CLEAR_TOP reuses an episode activity already in the task.
            Podcast10728_PlaylistManager.setLoadedPlaylist(playlist);

            // The launch is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher
            // instead of calling startActivity directly.
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
	
	// Fill the context menu for a track
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		Playlist pl = playlist; 
		AudioService as = audioService;
		AudioCacheService cache = audioCacheService;
		
		if (pl != null) {
			
			if (pl.isValidIndex(position)) {
				AudioItem ai = pl.getItem(position);
				
				// get track at this position
				if (ai != null) {
					menu.setHeaderTitle(ai.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (cache != null) { // have audio cache service?
					// The first branch covers remote downloadable tracks without a usable cached
					// file. Local files, non-downloadable items and cached tracks take the else
					// branch.
					if (ai != null && ai.isDownloadable() && !ai.isLocalFile() && !cache.isCacheAvailable(ai.uri)) {
						
						// Track not downloaded yet, allow downloading it
						if (downloadMenuEnabled) {
							String itemUrl = ai.uri;

							CacheItem.CacheState state = cache.getState(itemUrl);
							// Download is offered only when no download is queued, running or
							// finished and the track is not playing. Download-and-play is also
							// hidden while the track streams.
							boolean canDownload = state != CacheItem.CacheState.QUEUED &&
									state != CacheItem.CacheState.DOWNLOADING &&
									state != CacheItem.CacheState.DOWNLOADED &&
									state != CacheItem.CacheState.PLAYING;

							if (canDownload) {
								if (cache.getState(ai.uri) != CacheItem.CacheState.STREAMING) {
									menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID, 
											position, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(CONTEXT_MENU_DOWNLOAD_ID, 
										position, 0, R.string.audio_context_menu_download);
							}
						}
						// Allow canceling a download in progress 
						String itemUrl = ai.uri;
						boolean downloading = cache.getState(itemUrl) == CacheItem.CacheState.DOWNLOADING;
						if (downloading) {
							menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_ID, 
									position, 0, R.string.audio_context_menu_cancel_download);
						}
						String streamUrl = ai.uri;

						CacheItem.CacheState state = cache.getState(streamUrl);
						// Streaming is offered unless the track is already streaming, playing,
						// downloading or downloaded.
						boolean canStream = state != CacheItem.CacheState.STREAMING &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING;

						if (canStream) {
							menu.add(CONTEXT_MENU_STREAM_ID, 
									position, 0, R.string.audio_context_menu_stream);
						}
						
						// A row counts as playing only when the service holds this playlist and
						// the row is its current index.
						boolean isPlaying = (as != null && pl.isSamePlaylist(as.getPlaylist())) && pl.isCurrentIndex(position);
						
						// Allow pausing playback
						if (isPlaying && as.isPlaying()) {
							menu.add(CONTEXT_MENU_PAUSE_ID, 
									position, 0, R.string.audio_context_menu_pause);
						}
						// Stop follows the service's live state. Rewind is added only when the
						// player position is past 0.
						if (isPlaying && (as.isPlaying() || as.isPaused())) {
							menu.add(CONTEXT_MENU_STOP_ID, 
									position, 0, R.string.audio_context_menu_stop);
							// Allow restarting from beginning
							if (as != null && as.getPosition() > 0) {
								menu.add(CONTEXT_MENU_RESET_ID, 
										position, 0, R.string.audio_context_menu_rewind);
							}
						}
						else if (cache.getProgress(ai.uri) > 0) {
							menu.add(CONTEXT_MENU_RESET_ID, 
									position, 0, R.string.audio_context_menu_rewind);
						}

					} else {
						// Either this is not a downloadable track, or it has been downloaded
						boolean isPlaying = (as != null && pl.isSamePlaylist(as.getPlaylist())) && pl.isCurrentIndex(position);
						// This branch reads the playback state stored on the playlist, which
						// setCurrentPlaylistFromService copies from the service, not the service
						// itself.
						AudioService.PlaybackState playbackState = pl.state;
						
						// Allow starting playback
						if (!isPlaying || playbackState != AudioService.PlaybackState.Playing) {
							menu.add(CONTEXT_MENU_PLAY_ID, 
									position, 0, R.string.audio_context_menu_play);
						}
						
						if (isPlaying) {
							// Allow pausing playback
							if (playbackState == AudioService.PlaybackState.Playing || 
									playbackState == AudioService.PlaybackState.Preparing) {
								menu.add(CONTEXT_MENU_PAUSE_ID, 
										position, 0, R.string.audio_context_menu_pause);
							}
							// Allow stopping, unless we're already in stopped state
							if (playbackState != AudioService.PlaybackState.Stopped) {
								menu.add(CONTEXT_MENU_STOP_ID, 
										position, 0, R.string.audio_context_menu_stop);
							}
							// Allow restarting from beginning
							if (as != null && as.getPosition() > 0) {
								menu.add(CONTEXT_MENU_RESET_ID, 
										position, 0, R.string.audio_context_menu_rewind);
							}
						}
						// Allow restarting from beginning
						else if (cache.getProgress(ai.uri) > 0) {
							menu.add(CONTEXT_MENU_RESET_ID, 
									position, 0, R.string.audio_context_menu_rewind);
						} 

						// Delete needs both a bound cache service and a cached file for the URI.
						if (ai != null && cache.isCacheAvailable(ai.uri)) {
							// This track has been downloaded, allow deleting it
							menu.add(CONTEXT_MENU_DELETE_ID, 
									position, 0, R.string.audio_context_menu_delete);
						} 
					}
				}


				// Share is offered for every valid row, whatever its cache state.
				if (shareMenuEnabled) {
					menu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast10728_activity_title);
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
		// The possible parent activities come from a string array resource.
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
	
	// Re-populate the RecyclerView.Adapter with data from the 
	// updated playlist.
	private void updateRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once. Later calls only swap in the new playlist and cache, so the
		// view keeps its adapter.
		if (recyclerView.getAdapter() == null) {
			// The adapter gets this activity as both click and context-menu listener and uses the
			// row layout for this podcast.
			recyclerView.setAdapter(new PlaylistAdapter(this, 
					this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast10728));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				AudioCacheService cache = audioCacheService;
				if (cache != null) {
					adapter.setCache(cache);
				}
			}
		}
		// Runs after the adapter is set, so the saved scroll index points into the new list.
		restoreListPosition();
		
		if (playlist != null) {
			
			AudioService as = audioService; 
			
			if (as != null) { // need an audio service at all to do anything here
				
				// Autoplay only starts when the player is stopped, or paused on a different
				// playlist. It never interrupts something already playing. The request is cleared
				// either way.
				if (autoPlayTrackIndex >= 0) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(as.getPlaylist());
					if (as.isStopped() || (as.isPaused() && !playingThisPlaylist)) {
						// Not busy, kick off initial play, or start playing a different playlist
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(as.getPlaylist());
					
					if (as.isStopped() || (as.isPaused() && !playingThisPlaylist)) {
						playTrack(0);
					}
					autoPlayFirstTrack = false;
				}
			}
		}
	}
	
	// Tells if we're playing this playlist or some other
	private boolean isPlayingThisPlaylist() {
		AudioService as = audioService;
		// Needs both a bound service and a playlist, and compares the playlists with
		// isSamePlaylist.
		return as != null && playlist != null && playlist.isSamePlaylist(as.getPlaylist());
	}
	
	// Restores last position of track list 
	private void restoreListPosition() {
		// getPreferences is private to this activity, so the index cannot clash with other
		// screens. Without a saved value the list scrolls to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	// Saves current track list position
	private void saveListPosition() {
		if (layoutManager != null) {
			// If no row is fully visible, position 0 is saved. The player state and current index
			// are saved with it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Example: a list scrolled so that only a partly visible row shows gives NO_POSITION,
			// and 0 is stored.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(LIST_INDEX_KEY, index);
					if (playlist != null) {
						ed.putString(PLAYER_STATE_KEY, playlist.state.name());
						ed.putInt(PLAYER_TRACKINDEX_KEY, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
		
	}
	
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings permission, so writing is always
		// allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 
				Settings.System.canWrite(this) : true;
	}
	
	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE counts as no
		// telephony.
		boolean ret = true;
		TelephonyManager tm =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int ptype = tm.getPhoneType();
			if (TelephonyManager.PHONE_TYPE_NONE == ptype) {
				ret = false;
			}
		}
		return ret;
	}
	
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only storage also blocks setting a sound.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	// True if the cache service has the named file on disk
	private boolean isCachedFilePresent(AudioCacheService cache, String fileName) {
		// A null or empty name, or no bound cache service, counts as absent.
		return cache != null && fileName != null && fileName.length() > 0
				&& new File(cache.getFilePath(fileName)).exists();
	}
	
	// Starts checking the cache states of the tracks in the background
	private void startCacheSync() {
		// Each call starts a new task and keeps it where onStop can cancel it.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}
	
	// Preference keys
	
	private static final String LIST_INDEX_KEY = "listIndex";
	
	private static final String PLAYER_STATE_KEY = "playerState";
	
	private static final String PLAYER_TRACKINDEX_KEY = "currentTrack";
	
	// Receiver for messages from AudioService
	private AudioServiceReceiver audioServiceReceiver;
	
	// Receiver for messages from AudioCacheService
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	// Receiver for ringtone messages
	private SetRingtoneReceiver setRingtoneReceiver;
	
	// Receiver for messages from PlaylistManager
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private Toast toast = null;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	
	private TextView trackTitleView;
	
	private MenuItem refreshMenuItem;
	
	// Used to set playlist autoplay
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Read from preferences on every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set only in onServiceConnected and cleared in onStop or on disconnect. playTrack binds again
	 * when it is false.
	 */
	private boolean audioServiceConnected = false;
	private boolean audioCacheServiceBound;
	/**
	 * Set when a bind is issued, so onStart does not issue a second one while the first is still
	 * pending.
	 */
	private boolean audioServiceBindRequested = false;
	/**
	 * Guards the cache service bind the same way. onStop clears it with the bound flag.
	 */
	private boolean audioCacheServiceBinding;
	
	/**
	 * Also true when an animation was requested before the refresh item existed. It is kept in
	 * saved state.
	 */
	private boolean refreshAnimating;
	
	/**
	 * Whether the refresh action stays in the menu. It is set for expandable playlists and kept in
	 * saved state.
	 */
	private boolean needRefreshAction;
	
	private int colorMaskPrimary = 0xDFFFFFFF;
	private int colorMaskSecondary = 0xDFFFFFFF;
	/**
	 * The last text given to setTrackTitle, saved and restored with the instance state.
	 */
	private String statusText;
	/**
	 * The swatch passed to onToolbarSwatchReady, unless it was -1.
	 */
	private int toolbarColor;
	
	// Shows information about the currently playing track
	private void setTrackTitle(String status) {
		statusText = status;
		TextView tv = trackTitleView;
		if (tv == null) {
			tv = trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (tv != null) {
			tv.setText(status);
		}
	}
	
	// Shows the current playback time
	private void setCurrentTimeText(String text) {
		// Looked up lazily like the title view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Priority order: the activity's playlist, then the bound service, then SEQUENTIAL. A
	 * playlist's own null mode is returned as is.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode playOrder = null;
		
		if (playOrder == null) {
			// Get shuffle mode from player/playlist 
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playOrder = audioService.getShuffleMode();
			} else { 
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		} 
		return playOrder;
	}
	
	private void startRefreshAnimation() {
		// If the menu item does not exist yet, the flag stays set. onCreateOptionsMenu then starts
		// the animation once the item is created.
		refreshAnimating = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	/**
	 * Sets the index, reads the row's item from the adapter, hands the whole playlist to the
	 * service and sends a play intent. Nothing is sent when the adapter has no item there or no
	 * service is bound.
	 */
	private void playTrack(int position) {
		Playlist pl = playlist;
		if (pl != null) {
			// The current index is set before the service is told to play, so list highlighting
			// matches at once.
			pl.setCurrentIndex(position);
		}

		// Get the track at position
		AudioItem ai = null;
		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		if (pa != null) {
			ai = (AudioItem) pa.getItem(position);
		}
		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", position);
			// Try to start mid-song if there's a saved offset for this track
			if (audioCacheService != null) {
				int offset = audioCacheService.getProgress(ai.uri);
				// A saved offset of 0 or more is sent as SEEK_TO, so playback resumes where the
				// track was left.
				if (offset >= 0) {
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", offset);
				}
			}
			startService(intent);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;

			// Start listening in to track events from the AudioService
			if (!audioServiceConnected) {
				audioServiceBindRequested = true;
				// The play intent is also used to bind, so an unbound activity hears the service's
				// broadcasts through the connection it gets.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks run in this order: storage mounted, playlist present, valid row, not a live stream,
	 * and telephony for ringtones. Each failure shows a toast and starts nothing. The service's
	 * reply is only received by SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem ai = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (ai != null) {
				// Live streams and, on devices without telephony, ringtones are refused before the
				// service is started.
				if (ai.type.isLiveStream()) {
					Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
							Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == type) {
					Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", ai);
					intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for the error toasts.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = -1;
		
		switch (type) {
		
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
			
		default:
			// Only the three RingtoneManager types are valid here.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}
	
	private static String getEventName() {
    	String host = "Podcast";
    	// Gives "podcast_event".
    	return host.toLowerCase() + "_event";
    }
	
	/**
	 * Builds a bootstrap playlist without tracks and registers it with the manager before the
	 * EXPAND intent starts. The reply is PLAYLIST_EXPANDED, or an ERROR whose ERROR_EXPANDING
	 * status stops the spinner.
	 */
	private void refreshPlaylist() {
		// Tell PlaylistManager to expand it
		Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast10728_PlaylistManager.class);
		
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.id = "Podcast10728/podcast_playlist_26";
        plBuilder.source = Playlist.PlaylistSource.MANUAL;
        plBuilder.shuffleMode = getPlayOrder();
        plBuilder.repeatMode = Playlist.RepeatMode.OFF;
        plBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10728_Episode";
		
		Playlist bootstrapPlaylist = plBuilder.build();
		// The bootstrap playlist carries the id, modes and episode class. The tracks come from the
		// resource arrays named in the intent. The id matches the one built in onCreate.
		Podcast10728_PlaylistManager.setLoadedPlaylist(bootstrapPlaylist);
		
		serviceIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10728_track_files);
		serviceIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10728_track_titles);
		serviceIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10728_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10728_track_types);
		
		serviceIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", 
				"Podcast10728_playlist.json");
		// The expanded list is written back to the same JSON file that loadPlaylist reads.
		serviceIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		
		startRefreshAnimation();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// Code 50 comes back from the system write-settings screen. If the user allowed it, the
		// flow continues into the storage-permission step with the saved type and track. Otherwise
		// the pending values are dropped.
		case REQUEST_CODE_ALLOW_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
			default:
				break;
		}
		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play: {
				// Start playing
				AudioService as = audioService;
				if (as != null) {
					as.setPlaylist(playlist);
					as.playerType = 2;
					Intent intent = new Intent(as.getPlayAction(), null, this, as.getClass());
					// Plays the playlist's current row, or row 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
	    			getActivityTitleForAnalytics();
				}
			}
			break; 
			case R.id.pause: {
				// Pause playing
				AudioService as = audioService;
				if (as != null) {
					startService(new Intent(as.getPauseAction(), null, this, as.getClass()));
				}
			}
			break; 
			case R.id.stop: {
				// Stop playing
				AudioService as = audioService;
				if (as != null) {
					startService(new Intent(as.getStopAction(), null, this, as.getClass()));
				}
			}
			break;
			case R.id.prev: {
				// Goto the previous track
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;  
			case R.id.next: {
				// Skip to the next track
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;  
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode currentShuffle = getPlayOrder();
				if (toast == null) {
					toast = Toast.makeText(Podcast10728.this, "", Toast.LENGTH_SHORT);
				}
				// Toggles between SHUFFLE and SEQUENTIAL. Any value other than SEQUENTIAL, null
				// included, becomes SEQUENTIAL. Only the activity's playlist object is updated
				// here.
				if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					currentShuffle = Playlist.ShuffleMode.SHUFFLE;
					String pickPlayOrderString = getString(R.string.audio_shuffle_is_on);
					toast.setText(pickPlayOrderString);
					
				} else {
					currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
					String pickPlayOrderString = getString(R.string.audio_shuffle_is_off);
					toast.setText(pickPlayOrderString);
				}
				if (playlist != null) {
					playlist.shuffleMode = currentShuffle;
				}
				toast.show();
			}
			break;  
			case R.id.indicator_repeat: {
				// Set the next repeat mode
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A playlist without a mode
				// counts as OFF, so the first tap sets ONE_TRACK.
				switch (mode) {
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
			break;  
			}
		}
	}
	
	// Handles the track context menu actions
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AudioService as = audioService;
		AudioCacheService cache = audioCacheService;
		
        // Item ids are track positions and group ids are the CONTEXT_MENU_* actions, as set up in
        // onCreateItemContextMenu. A -1 id never came from that menu, so it goes to the superclass.
        final int position = item.getItemId(); 
        if (position != -1) {	
        	
    		boolean handled = false;
    		
			switch (item.getGroupId()) {
        	
			case CONTEXT_MENU_DOWNLOAD_ID: {
				if (playlist != null) {
					// Download an individual file
					AudioItem ai = playlist.getItem(position);
					// Live streams are never downloaded, even if they report themselves
					// downloadable.
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						if (cache != null) {
							cache.startDownload(ai.uri, false); // don't autoplay
						} else { // no audio cache service
							// With no bound cache service the download goes as a start intent, so
							// it still runs while binding is pending.
							Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", ai.uri);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
				
        	case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID: {
        		if (playlist != null) {
        			// Download an individual file and play it when it arrives
        			AudioItem ai = playlist.getItem(position);
        			if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
        				// Each download-and-play request gets its own code, so the autoplay
        				// intents for different tracks stay separate.
        				int requestCode = RequestCodes.next();
        				// pi is the PendingIntent the cache fires when the file arrives. Without
        				// it the request is not made and a toast reports the failure.
        				PendingIntent pi = createPlayPendingIntent(this, playlist, position, ai.title, requestCode);
        				if (pi != null) {
            	    		if (cache != null) {
            	    			// The third argument requests playback when the file arrives. The
            	    			// PendingIntent starts the service on this track.
            	    			cache.startDownload(ai.uri, false, true, pi); // means autoplay
    	    					handled = true;
            	    		} else { // no audio cache service
            	    			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
            		    				AudioCacheService.class);
                    			intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", ai.uri);
                    			intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                    			intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pi);
    	                		startService(intent);
    	                		handled = true;
            	    		}
            	    	} else {
            	    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            	    	}
        			}
        		}
        		break;
        	}
        	case CONTEXT_MENU_CANCEL_DOWNLOAD_ID: {
        		// Cancel any download in progress
        		if (playlist != null) {
        			if (cache != null) {
        				AudioItem ai = playlist.getItem(position);
        				if (ai != null) {
        					cache.cancelDownload(ai.uri);
        				}
        			}
        		}
        		break;
        	}
        	case CONTEXT_MENU_SHARE_ID: {
        		if (shareMenuEnabled) {
        			String message = "";
        			if (playlist != null) {
        				AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							message = describeTrack(ai);
							// A share of a row always sends text: when no track text was built,
							// the app title is used.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, 
										AppUtils.getAppName(this, defaultTitleResId));
							}
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
				        	shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				        	startActivity(shareIntent);
				        } else {
				        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        }
        			} else {
        				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        			}
        		}
        		break;
        	}
        	case CONTEXT_MENU_INFO_ID: {
        		if (playlist != null) {
        			AudioItem ai = playlist.getItem(position);
        			if (ai != null) {
        				// The lookup itself starts in onPrepareDialog for the progress dialog,
        				// which reads pendingItem.
        				pendingItem = ai;
        				showDialog(DIALOG_PROGRESS_ID);
        			}
        		}
        		break;
        	}
        	case CONTEXT_MENU_PLAY_ID:
			case CONTEXT_MENU_STREAM_ID: {
				// Play and stream both go through playTrack, which turns the cache on for the
				// service.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_PAUSE_ID: {
				// Pause and stop act only when the row is the service's current track of this
				// playlist. A stale menu for another row does nothing.
				if (as != null && playlist != null && playlist.isSamePlaylist(as.getPlaylist()) && playlist.isCurrentIndex(position)) {
					as.playerType = 2;
					as.setUseCache(true);
					startService(new Intent(as.getPauseAction(), null, this, as.getClass()));
				}
				break;
			}
			
			case CONTEXT_MENU_STOP_ID: {
				// Stop playing
				if (as != null && playlist != null && playlist.isSamePlaylist(as.getPlaylist()) && playlist.isCurrentIndex(position)) {
					as.playerType = 2;
					as.setUseCache(true);
					startService(new Intent(as.getStopAction(), null, this, as.getClass()));
				}
				break;
			}
			
			case CONTEXT_MENU_RESET_ID: {
				// Restart the track from the beginning
				if (as != null && playlist != null) {
					boolean rewound = false;
					// Rewinding the playing track seeks the player and zeroes the saved progress.
					// Any other track only has its saved progress zeroed, which needs the cache
					// service.
					if (playlist.isSamePlaylist(as.getPlaylist()) && playlist.isCurrentIndex(position)) {
						as.playerType = 2;
						as.setUseCache(true);
						as.seekTo(0);
						if (cache != null) {
							// Both paths zero the saved progress, so the row's rewind entry
							// disappears after the redraw.
							cache.setProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (cache != null) {
						cache.setProgress(playlist.getUri(position), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_DELETE_ID: {
				// Deletes a downloaded file
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						if (cache != null) {
							// A bound cache deletes at once. Otherwise a DELETE intent starts the
							// cache service to do it.
							cache.deleteCachedFile(ai.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", ai.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			
			/* Set Ringtone, Notification, or Alarm */
			
			case CONTEXT_MENU_SET_RINGTONE_ID:
				if (ringtoneMenuEnabled) {
					// Write-settings permission comes first. Without it the system screen is
					// offered, and onActivityResult resumes with the storage permission step.
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
					}
				}
				break;
				
			case CONTEXT_MENU_SET_NOTIFICATION_ID:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
					}
				}
				break;
				
			case CONTEXT_MENU_SET_ALARM_ID:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
					}
				}
				break;
			default:
				// Unknown groups go to the superclass, so its own context items still work.
				return super.onContextItemSelected(item);
        	}
		
			// The handled flag only controls the analytics calls. Every listed group still returns
			// true.
			if (handled) {
				getEventName();
				getActivityTitleForAnalytics();
        	}
        } else {
        	return super.onContextItemSelected(item);
        }
        return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Set before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the toolbar title to the app's title
		setToolbarTitle(R.string.Podcast10728_activity_title);
		
		boolean prepareTrackInfo = false;
		
		// Restore from prior state if available.
		if (savedInstanceState != null) {
			
			// The saved track info texts and flags are restored before any dialog can be shown
			// again.
			showingTrackInfo = 
					savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			
			// Track whose info was being fetched, if any
			pendingItem = (AudioItem) savedInstanceState.getParcelable(WAITING_FOR_TRACK_INFO_KEY);
			// A saved pending item means a lookup was cut off by recreation. It also forces a max
			// age of 0 for the load below.
			if (pendingItem != null) {
				prepareTrackInfo = true;
			}
			
			// Restore contents of track info Dialog
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			
			// Restore the status text if present
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Restored so onCreateOptionsMenu can restart a spinner that was running before
			// recreation.
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_REFRESH_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
			
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Each row keeps a fixed size, so RecyclerView skips re-measuring itself when items
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Marshal data from the intent
		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay is read only on a fresh start, so a rotation does not start the track
			// again.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		boolean startPlaybackOnResume = false;
		
		// Always false here, so only the AutoPlayTrack extra can start playback on open.
		autoPlayFirstTrack = startPlaybackOnResume;

		// While the manager is busy, the activity waits for its broadcast instead of starting
		// another load. Expandability is recomputed only on a fresh start, because saved state
		// already holds it.
		if (!Podcast10728_PlaylistManager.isLoading(this)) {  
			playlistExpandable = 
					Playlist.isExpandable(this, R.array.Podcast10728_track_types, R.array.Podcast10728_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Cached results are used for up to 24 hours
				long maxAge = showingTrackInfo || prepareTrackInfo ? 0 : 24 * AlarmManager.INTERVAL_HOUR;
				loadPlaylist(maxAge);	
			} 
			else { // non-expandable playlist
				// A non-expandable playlist is built straight from the resource arrays and shown
				// without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast10728/podcast_playlist_26";
				// All four resource arrays go to the builder. Their entries describe the same
				// tracks.
				builder = builder.addTracks(this, R.array.Podcast10728_track_files, R.array.Podcast10728_track_titles, 
						R.array.Podcast10728_track_descriptions, R.array.Podcast10728_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getPlayOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10728_Episode";
				playlist = builder.build();
				updateRecyclerAdapter();
			}
		} else {  
			// PlaylistManager will send broadcast
			if (savedInstanceState == null) {
				playlistExpandable = 
						Playlist.isExpandable(this, R.array.Podcast10728_track_types, R.array.Podcast10728_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager is busy, the spinner runs only during an expansion.
			if (Podcast10728_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadBanner(this, 
				(LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The default display's rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
	}
	
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	
	/**
	 * Managed dialogs: showDialog builds each one here once and calls onPrepareDialog every time.
	 * removeDialog throws the instance away, so it is rebuilt on the next show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DIALOG_TRACKINFO_ID:
			// A fresh view is inflated whenever the dialog is created, and onPrepareDialog and
			// onSaveInstanceState read it through trackInfoView.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(
					this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Both OK and cancel clear the flag, so a later recreation does not
							// reopen the dialog.
							Podcast10728.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							Podcast10728.this.showingTrackInfo = false;
						}
					});
			
			dlg = adb.create();
			
			break;
		case DIALOG_PROGRESS_ID:
			ProgressDialog pd = new ProgressDialog(this);
			dlg = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			// The progress dialog is indeterminate, because none of the lookups report progress.
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling the progress dialog interrupts the running lookup and drops the
					// pending item. The info dialog then never opens for it.
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						pendingItem = null;
						Podcast10728.this.removeDialog(DIALOG_PROGRESS_ID);
					}
				}
			});
			break;
			default:
				dlg = super.onCreateDialog(id);
		}
		
		return dlg;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		// The menu is inflated each time, so the share and refresh items are set up again on every
		// rebuild.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuItemVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item reference is kept only while the action is shown. Otherwise it is
		// nulled, so the animation code skips it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts an animation that was requested before the refresh item existed, or carried
			// over through saved state.
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
               
		// The superclass variant gets the inflater and a flag along with the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
	
	@Override
	public void onDestroy() {
		
		// Cancels a running info lookup, so it does not post dialogs to a dead activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		// Cleared only as a reference. The unbind already happened in onStop.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.share: {
			// Share what is being listened to
			String trackInfo = "";
			// An active service supplies the text. Example: now-playing "X" gives listening_to of
			// "X", then a space and the current URI.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				// The service's now-playing title is left out when it is the no_track placeholder.
				// The current item's URI is appended after a space.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackInfo = getString(R.string.listening_to, title);
				} 
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += ai.uri;
				}
			} else {
				Playlist pl = playlist;
				// -1 means no current row, and describeTrack is skipped.
				if (pl != null && pl.getCurrentIndex() != -1) {
					trackInfo = describeTrack(pl.getCurrentItem());
				}
			}
			// Falls back to the app title, so the share text is never empty.
			if (trackInfo.length() == 0) {
				trackInfo = getString(R.string.listening_to, 
						AppUtils.getAppName(this, defaultTitleResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
        	shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
        	startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop: {
			// Stop playing
			AudioService as = audioService;
			if (as != null) {
				startService(new Intent(as.getStopAction(), null, this, as.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			// Set repeat mode to "all"
			Playlist pl = playlist;
			if (pl != null) {
			    // The menu entries pass a null message, so no toast appears, unlike the repeat
			    // button.
			    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			// Set repeat mode to "none"
			Playlist pl = playlist;
			if (pl != null) {
			    setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				// Only the activity's playlist changes. The service is not told here.
				playlist.shuffleMode = playOrder;
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = playOrder;
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			// Set repeat mode to "once"
			Playlist pl = playlist;
			if (pl != null) {
			    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			// Go to the currently playing track
			Playlist pl = playlist;
			AudioService as = audioService;
			int index = -1;
			boolean shown = false;
			if (pl != null && as != null) {
				boolean fromThisPlaylist = pl.isSamePlaylist(as.getPlaylist());
				index = pl.getCurrentIndex();
				// The episode screen opens only when the service plays this playlist and a row is
				// current. Otherwise a toast says there is none.
				if (fromThisPlaylist && index != -1) {
					Intent intent = new Intent(this, Podcast10728_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					
					Podcast10728_PlaylistManager.setLoadedPlaylist(pl);
					startActivity(intent);
					shown = true;
				}
			}
			if (!shown) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		case R.id.preferences: {
			// Show the preferences screen
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.refresh: {
			// Trigger expanding of a file-based playlist
			saveListPosition();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		default:
			break;
		}
		// Items not handled here fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		/* Show the current track item only if a track of this playlist is playing */
		MenuItem currentItem = menu.findItem(R.id.goto_current_track);
		if (currentItem != null) {
			Playlist pl = playlist;
			AudioService as = audioService;
			int index = -1;
			if (pl != null && as != null) {
				boolean fromThisPlaylist = pl.isSamePlaylist(as.getPlaylist());
				index = pl.getCurrentIndex();
				// Shown only when the service plays this playlist and a track is current.
				currentItem.setVisible(fromThisPlaylist && index != -1);
			} else {
				currentItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onPause() {
		
		// Saved on every pause, so returning to the screen restores the list where it was.
		super.onPause();
		
		/* If we've scrolled the list, save to Preferences */
		saveListPosition();
		
		// onRetainCustomNonConfigurationInstance sets this again when the activity is being
		// recreated for a configuration change.
		retainingInstance = false;
	}
  
	/**
	 * The inflated track info layout, set in onCreateDialog and used to find the section views.
	 */
	private View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACKINFO_ID) {
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
			
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		    if (titleView != null) {
		    	// An empty or missing title shows the track_has_no_title text.
		    	titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
		    			trackInfoTitle : 
		    			getString(R.string.track_has_no_title));
		    }
		    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			
		    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    // Each section's heading, divider and text are hidden together when its value is null
		    // or empty.
		    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

		    	if (artistView != null) {
		    		artistView.setText(trackInfoArtist);
		    		artistView.setVisibility(View.VISIBLE);
		    	}
		    } else {
		    	if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
		    	if (artistView != null) {
		    		artistView.setVisibility(View.GONE);
		    	}
		    }
		    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
		    
		    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
		    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    	if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
		    	if (albumView != null) {
		    		albumView.setText(trackInfoAlbum);
		    		albumView.setVisibility(View.VISIBLE);
		    	}
		    } else {
		    	if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
		    	if (albumView != null) {
		    		albumView.setVisibility(View.GONE);
		    	}
		    }
		    
		    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
		    
		    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
		    if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    	if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
		    	if (yearView != null) {
		    		yearView.setText(trackInfoYear);
		    		yearView.setVisibility(View.VISIBLE);
		    	}
		    } else {
		    	if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
		    	if (yearView != null) {
		    		yearView.setVisibility(View.GONE);
		    	}
		    }
		    
		    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    
		    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
		    	if (shoutcastView != null) {
		    		shoutcastView.setText(trackInfoShoutcast);
		    		shoutcastView.setVisibility(View.VISIBLE);
		    	}
		    } else {
		    	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
		    	if (shoutcastView != null) {
		    		shoutcastView.setVisibility(View.GONE);
		    	}
		    }
		    
		    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);

		    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
		    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    	if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
		    	if (descriptionView != null) {
		    		descriptionView.setText(trackInfoDescription);
		    		descriptionView.setVisibility(View.VISIBLE);
		    		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    		if (scrollView != null) {
		    			// Posted so the scroll happens after the dialog's layout pass. Before
		    			// layout, scrollTo would clamp to zero.
		    			scrollView.post(new Runnable() {
		    				@Override
		    				public void run() { 
		    					scrollView.scrollTo(0, trackInfoScrollY); 
		    					}
		    			});
		    		}
		    	}

		    } else {
		    	if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
		    	if (descriptionView != null) {
		    		descriptionView.setVisibility(View.GONE);
		    	}
		    }
			}
		} else if (id == DIALOG_PROGRESS_ID) {
			// pendingItem is set by the INFO context action, or restored in onCreate after
			// recreation.
			final AudioItem ai = pendingItem;
			if (ai != null) {
			// Live streams take a remote lookup, assets are read through their file descriptor,
			// and any other item gets a stream metadata lookup. Each task reports back through its
			// listener.
			if (ai.type.isLiveStream()) {
				// Don't reload a page that already failed
				if (!isDifferentFromLastHtml(ai.uri)) {
					// The last fetch for this URI failed, so the dialog opens at once with empty
					// stats.
					showTrackInfo(ai, ListenerStats.empty());
				} else {
					pendingItem = ai;
					// A failed fetch marks this URI as bad, so the next attempt skips the fetch
					// unless a different stream is chosen.
					RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(new Podcast10728$15(this, ai));
					loadTask = trackInfoTask;
					trackInfoTask.execute(new String[]{ai.uri});
				}
			} else {
				pendingItem = ai;
				
				TrackInfoListener callback = new Podcast10728$16(this, ai);
				
				if (ai.isAsset()) {
					AssetInfoLoader aiLoader = new AssetInfoLoader(callback);
					loadTask = aiLoader;

					try {
						String filename = ai.uri;
						String dir = playlist != null ? playlist.folder : null;
						
						// Assets are opened relative to the playlist folder. Folder "audio" and
						// uri "ep1.mp3" open "audio/ep1.mp3". A null or empty folder uses the uri
						// alone.
						if (dir != null && !"".equals(dir)) {
							filename = dir + "/" + filename;
						}
						
						// openFd throws IOException for a missing asset. The catch then clears the
						// lookup and opens the dialog with empty stats.
						aiLoader.execute(getAssets().openFd(filename));
					} catch (IOException e1) {
						e1.printStackTrace();
						loadTask = null;
						pendingItem = null;
						final Handler h = handler;
						if (h != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									showTrackInfo(ai, ListenerStats.empty());
								}
							});
						}
					}
					
					
				} else {
					StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback); 
					loadTask = streamInfoTask;
					streamInfoTask.execute(new String[]{ai.uri});
				}
				
			}
			} else {
				// Nothing to look up, close the progress dialog
				final Handler h = handler;
				if (h != null) {
					// Posted, because the progress dialog is still being shown while this runs.
					handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS_ID);
							}
					});
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission request codes are the pending ringtone type, so each case maps straight to
		// one sound kind.
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
			// grantResults can be empty when the request is interrupted, so the length is checked
			// before reading the first entry.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		// Permission request codes are the pending ringtone type (1, 2 or 3), as passed by
		// setRingtoneWithPermission. They map straight onto the RingtoneManager type to apply.
		case REQUEST_CODE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared on every outcome, including a denial or an unknown code. A
		// later result therefore cannot act on a stale track.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
	
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			// On return to the activity, an expanded list is expanded again and a saved one is
			// reloaded if under 24 hours old.
			PlaylistStatus status = Podcast10728_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * AlarmManager.INTERVAL_HOUR);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Nothing extra is restored here. onCreate reads the saved state.
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		retainingInstance = true;
		
    	return super.onRetainCustomNonConfigurationInstance();
    }
	
	@Override
	public void onSaveInstanceState(Bundle pendingState) {
		
		super.onSaveInstanceState(pendingState);
		
		// Only a pending lookup is parcelled. Without the key, onCreate reads null and starts no
		// lookup.
		if (pendingItem != null) {
			pendingState.putParcelable(WAITING_FOR_TRACK_INFO_KEY, pendingItem);
		}
		pendingState.putString(LAST_BAD_HTML, lastBadHtml);
		
		pendingState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		
		// Remember the scroll position of the track info dialog
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The live scroll offset is read from the dialog's view, so the restored dialog
				// opens at the same place.
				trackInfoScrollY = scrollView.getScrollY();
				pendingState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		
		// Save contents of track info Dialog
		pendingState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		pendingState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		pendingState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		pendingState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		pendingState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		
		pendingState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		
		pendingState.putBoolean(START_PROGRESS_WHEN_REFRESH_READY_KEY, 
				refreshAnimating);
		pendingState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		pendingState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		
		pendingState.putString(STATUS_TEXT_KEY, statusText);
	}

	// Connect to the services and register the receivers
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// Read again on every start, so changes made in the preferences screen apply on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The bind-requested flag stops a second bind while the first connection is still pending.
		// onStop clears it together with the connection.
		if (!audioServiceConnected && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			// The START intent and player type 2 are used to bind, and the connection callback
			// then adopts or sets the playlist.
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
    	if (!audioCacheServiceBound && !audioCacheServiceBinding) {
    		audioCacheServiceBinding = true;
    		Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, 
    				getApplicationContext(), AudioCacheService.class);
    		
    		// Started as well as bound, so the cache service keeps running after this activity
    		// unbinds in onStop.
    		startService(intent); // make sure it keeps running after Activity stops it
    		// BIND_ADJUST_WITH_ACTIVITY lets the system rank the cache service's importance by
    		// this activity's visibility.
    		bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
    	} else if (audioCacheServiceBound) {
    		if (audioCacheService != null) {
        		// On a restart with the bind still held, the active and preloaded cache files are
        		// set again directly, as onServiceConnected would.
        		audioCacheService.setActiveFile("audio_cache.dat");
        		audioCacheService.preloadFile("Podcast10728_cache.dat");
        	}
    	}
    	
    	// Each receiver is registered only while its field is null. onStop unregisters it and
    	// nulls the field, keeping registration to one per start/stop cycle.
    	if (audioCacheServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
    		filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
    		filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
    		filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
    		filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
    		filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheServiceReceiver != null) {
	        	broadcastManager.registerReceiver( 
	        			audioCacheServiceReceiver, 
	        			filter);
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
	        	broadcastManager.registerReceiver( 
	        			audioServiceReceiver, 
	        			filter);
	        }
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	broadcastManager.registerReceiver( 
	        			setRingtoneReceiver, 
	        			filter);
	        }
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev476632.app434497.Podcast10728.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	broadcastManager.registerReceiver( 
	        			playlistManagerReceiver, 
	        			filter);
	        }
		}
	}
	
	/**
	 * The local broadcast instance used to register and unregister all four receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Stop listening to the services, save in-memory copy of playlist
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Not saved while the manager is already saving or expanding. Those operations write the
		// file themselves or are followed by a save.
		if (playlistExpandable && !Podcast10728_PlaylistManager.isSaving(this)) {
			// Save runs before the services are unbound.
			savePlaylist();
		}
		
		// Cancelled with interruption so a sync does not keep touching the cache service after it
		// is unbound below.
		CacheSyncTask cacheSyncTask = this.cacheSyncTask;
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBindRequested = false;
		}
		// The adapter drops its cache source, so rows do not read the cache service after the
		// unbind below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}
		
		AudioCacheService cache = audioCacheService;
		// Requested before unbinding. The cache reference may already be null here.
		AudioCacheService.requestSaveCache(this, cache);
		
		if (audioCacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheServiceBound = false;
			audioCacheServiceBinding = false;
			audioCacheService = null;
		}
		
		// Receivers are removed and nulled, so onStart registers fresh ones and none fires into a
		// stopped activity.
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver( 
		            audioCacheServiceReceiver); 
			audioCacheServiceReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver( 
		            audioServiceReceiver); 
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver( 
		            setRingtoneReceiver); 
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver( 
		            playlistManagerReceiver); 
			playlistManagerReceiver = null;
		}
		
		// The view references are dropped. setTrackTitle finds the title view again on next use.
		trackTitleView = null;
		
		seekBar = null;

		// Collapses the spinner, since the expansion reply can no longer reach an unregistered
		// receiver.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int whiteSwatch, int blackSwatch) {
		// Remember the toolbar color unless it is -1
		if (whiteSwatch != -1) {
			toolbarColor = whiteSwatch;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
    }
	
	@Override
	protected void setContentView() {
		// The whole screen uses the audio_main layout.
		setContentView(R.layout.audio_main);
	}
	
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	
	private static final String WAITING_FOR_TRACK_INFO_KEY = "GettingTrackInfo";
	
	private static final String LAST_BAD_HTML = "LastBad7Html";
	
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	
	private static final String START_PROGRESS_WHEN_REFRESH_READY_KEY = "StartProgressWhenActionReady";
	
	// If true, show the refresh action in the action bar
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	
	private static final String STATUS_TEXT_KEY = "StatusText";
	
	/**
	 * Ids for showDialog and removeDialog. The two values must differ.
	 */
	private static final int DIALOG_PROGRESS_ID = 3;
	
	private static final int DIALOG_TRACKINFO_ID = 2;
	
	boolean showingTrackInfo;
	
	/**
	 * Set up before any bind in onStart, so both callbacks always have a connection object.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			// The binder holds a reference to the service object, and the service is read through
			// it.
			AudioCacheService cache = (AudioCacheService) b.serviceReference.get();
			audioCacheService = cache;
			audioCacheServiceBound = true;
			
			// Make the active file for this service the one for this activity's playlist
    		cache.setActiveFile("audio_cache.dat");
    		cache.preloadFile("Podcast10728_cache.dat");
    		
    		// Caching is turned on for the player only when it holds this playlist.
    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) { 
    			audioService.setUseCache(true);
    		}
    		
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			
    		// Syncs now that cache states can be checked against the files and the player.
    		startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter loses its cache source, and the rows draw without cache states until the
			// next connection.
			audioCacheServiceBound = false;
			adapterSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Adopts or sets the playlist on connect, starts a cache sync and consumes any autoplay
	 * request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			AudioService as = (AudioService) b.serviceReference.get();
			audioService = as;
			audioServiceConnected = true;
			if (playlist != null && audioService != null) {
				Playlist sp = audioService.getPlaylist();
				
				// If the service already holds this playlist, the activity adopts the service's
				// instance, so index and state changes are shared. If the service holds another
				// non-empty playlist, it is left playing. An empty or missing one is replaced with
				// ours.
				if (sp != null && sp.size() != 0) {
					// Player already has a playlist
					if (playlist.isSamePlaylist(sp)) {
						playlist = sp;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							
							adapter.setPlaylist(sp);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				
				startCacheSync();
				// Autoplay is consumed here or in updateRecyclerAdapter, whichever runs first with
				// a connected service. Both reset it, so a track is auto-started at most once per
				// intent.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
			// Rebuilt so onPrepareOptionsMenu can show the current-track item now that the service
			// is known.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName comp) {
			// Only the connected flag is cleared. The next playTrack binds again because of it.
			audioServiceConnected = false;
		}
		
	};
	
	private CacheSyncTask cacheSyncTask;
	
	// Hands the new playlist to the service, keeping the playing track if it is found there
	private void setCurrentPlaylistFromService(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist serviceOwnerPlaylist = audioService.getPlaylist();
			if (serviceOwnerPlaylist != null) {
				Playlist.isDebugEnabled();
				// Leaves the service alone when it holds an unrelated playlist. The current track
				// is only carried over when the service's playlist is a different instance of the
				// same playlist.
				if (!serviceOwnerPlaylist.matches(playlist)) {
					if (!serviceOwnerPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int nowIndex = serviceOwnerPlaylist.getCurrentIndex();
					
					// The service's current index is trusted only if it still points at the item
					// the service is playing. Otherwise the item is searched in the new list,
					// first as an item and then by URI.
					if (nowIndex == -1 || 
							!AudioItem.areSame(
									serviceOwnerPlaylist.getItem(nowIndex), 
									audioService.getCurrentItem())) {
						// Find it
						AudioItem nowItem = audioService.getCurrentItem();
						if (nowItem != null) {
							nowIndex = newPlaylist.indexOf(nowItem);
							if (nowIndex == -1) {
								nowIndex = newPlaylist.indexOfUri(nowItem.uri);
							}
						} else {
							nowIndex = -1;
						}
					}
					// A lookup that found nothing leaves the new playlist's current index
					// untouched.
					if (newPlaylist.isValidIndex(nowIndex)) {
						newPlaylist.setCurrentIndex(nowIndex);
					}
				}
				// The new playlist takes over the service's playback state so the list rows show
				// the right state.
				AudioService.PlaybackState state = audioService.getPlaybackState();
				newPlaylist.state = state;
			}
			// The service always ends up with the new list when it had none or a matching one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	private CacheSnapshot adapterSource;
	
	/**
	 * The timer runs the task below. It toggles the time view, which hides while a paused time is
	 * shown.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() { 
			if (currentTimeView != null) {
				// Each run flips the time view's visibility, which makes it blink.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reads the position from the service each run and reschedules itself on the seek bar, so it
	 * stops when the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			AudioService as = audioService;
			int position = -1;
			if (as != null) {
				SeekBar sb = seekBar;
				if (sb != null) {
					position = as.getPosition();
					// A -1 position shows "0:00". The updater posts itself again every 1000 ms
					// only while the service is playing.
					if (position != -1) {
						sb.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						sb.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (as.isPlaying()) {
						sb.postDelayed(Podcast10728.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Starts false, so the blink timer's first run hides the time view and the second shows it.
	 */
	private boolean blinkVisible = false;
	
}
