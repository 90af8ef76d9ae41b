/*
 * Shows one podcast playlist in a RecyclerView and lets the user play, download, stream, rewind,
 * delete, share and set as ringtone each episode, with track-info dialogs for single items.
 * Playback goes through a bound AudioService and downloads through a bound AudioCacheService. Both
 * are bound in onStart and released in onStop, and four local broadcast receivers live in the same
 * window. The playlist is either built at once from resource arrays in onCreate or requested from
 * Podcast11106_PlaylistManager. The manager answers with broadcasts that replace the playlist
 * field, sync it into the audio service and refresh the adapter. CacheRefreshTask runs in the
 * background to bring each item's cache state into line with files on disk and with the player.
 * Ringtone writes go through a chain of steps: write-settings access, then storage permission,
 * then SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons and its own episode-click and
 * context-menu listener for PlaylistAdapter. That is why refreshAdapter passes `this` twice when
 * it builds the adapter.
 */
public class Podcast11106 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Id of the finished track-info dialog. The progress dialog shown while info is being fetched
	 * uses the literal id 3 in onCreateDialog, onPrepareDialog and the removeDialog calls.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Groups 1 to 3 are context-menu group ids and also the request codes passed to
	 * ActivityCompat.requestPermissions. onRequestPermissionsResult therefore switches on these
	 * same constants to learn which sound type to write.
	 */
	private static final int CONTEXT_MENU_ID_WRITE_RINGTONE = 1;
	private static final int CONTEXT_MENU_ID_WRITE_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ID_WRITE_ALARM = 3;
	private static final int CONTEXT_MENU_ID_SHARE = 4;
	/**
	 * Handled ahead of the main switch in onContextItemSelected. It stores the item and opens
	 * progress dialog 3, which starts the info fetch.
	 */
	private static final int CONTEXT_MENU_ID_SHOW_TRACK_INFO = 6;
	/**
	 * In each context-menu entry the group id names the action and the item id carries the
	 * playlist position. onContextItemSelected reads both back in that way.
	 */
	private static final int CONTEXT_MENU_ID_PLAY_FROM_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_ID_PLAY_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ID_PLAY_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ID_PLAY_FROM_STREAM = 14;
	private static final int CONTEXT_MENU_ID_PLAY = 15;
	private static final int CONTEXT_MENU_ID_PLAY_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_PLAY_STOP = 17;
	private static final int CONTEXT_MENU_ID_PLAY_REWIND = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * ringtone flow.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS_ENABLE_WRITE = 50;
	/**
	 * Static, so it is shared by every instance of this activity. When false, the download and
	 * download-and-play entries are left out of the context menu.
	 */
	private static boolean downloadMenuEnabled = true;

	/**
	 * A single static checker that isParentReachable asks with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Turns audio service broadcasts into list redraws, seek-bar moves and status text, but only
	 * while the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// prevent status changes from affecting activities not using this playlist
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action))
			{
				String newState = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				// Redraws every row. The adapter is null until refreshAdapter has installed one,
				// hence the check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is set to null in onStop, so position broadcasts that arrive after the
				// activity stops are ignored.
				if (seekBar != null)
				{
					// A missing extra reads as 0. The same millisecond value drives both the bar
					// and the formatted time text.
					int pos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeCurrentText(TimeFormatter.formatTime(pos));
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
				// setStatusText also stores the message in statusText, so onSaveInstanceState
				// keeps it across a recreate and onCreate shows it again.
				String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					setStatusText(errorMsg);
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. It redraws on status changes, shows a toast for
	 * deletions in this playlist, starts a fresh CacheRefreshTask when a cache file finishes
	 * loading, and shows error toasts.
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
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A missing or empty uri, or no playlist yet, skips the lookup.
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (playlist != null))
				{
					playlist.indexOfUri(uri);
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (playlist != null))
				{
					// indexOfUri returns -1 for a uri outside this playlist. A deletion made for
					// another screen therefore produces no toast here.
					int index = playlist.indexOfUri(uri);
					if (index != -1)
					{
						Toast.makeText(Podcast11106.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
			{
				// Only the two file names that this activity registers with setActiveFile and
				// preloadFile trigger work. Loads of other screens' cache files are ignored.
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast11106_cache.dat"))
					{
						// Once the cache data has loaded, the states in it are checked again
						// against disk and player in the background. The redraw below shows the
						// loaded states straight away, before the task finishes.
						cacheTask = new CacheRefreshTask();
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
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action))
			{
				// Only non-empty messages reach the user. A null or empty error extra is dropped
				// without a toast.
				String msg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if ((msg != null) && (msg.length() > 0))
				{
					Toast.makeText(Podcast11106.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Registered in onStart for the ringtone service's success and error actions, and unregistered
	 * in onStop.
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
			}
		}
	}
	/**
	 * Applies the results of the playlist manager's load, expand, save and error broadcasts to
	 * this activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before `playlist` is replaced, so the identity test compares the
				// service's playlist with the old instance. It is true when the service has no
				// playlist at all or already holds this one.
				boolean startPlayback = false;
				if (audioService != null)
				{
					startPlayback = ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				}
				// Repeat and shuffle are taken from the outgoing playlist, so the freshly loaded
				// one keeps the user's modes. getPlayOrder falls back to the service's mode and
				// then to SEQUENTIAL.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				// The manager hands the loaded playlist over through its static current-playlist
				// slot, not through the broadcast.
				Playlist thisPlaylist = Podcast11106_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// First sync so the service's current track stays selected in the new list,
					// then redraw. After that savePlaylist puts the same instance back into the
					// manager's slot and starts a SAVE.
					syncWithServicePlaylist(playlist);
					refreshAdapter();

					savePlaylist();

					if (startPlayback)
					{
						// audioService cannot be null here, because startPlayback only becomes
						// true inside the non-null check above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so onPrepareOptionsMenu works out again whether
					// "go to current track" is visible.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// First time, expand and save the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a load, but without savePlaylist, since expandPlaylist
				// already asked the manager to save after expanding. The spinner is hidden even
				// when no playlist arrived.
				boolean startPlayback = false;
				if (audioService != null)
				{
					startPlayback = ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist thisPlaylist = Podcast11106_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshAdapter();

					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						// Only a failed expansion needs a reaction here: it stops the refresh
						// spinner that expandPlaylist started.
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Each receiver is null while the activity is stopped. onStart creates and registers one only
	 * when its field is null, and onStop unregisters it and sets it to null, so no receiver is
	 * registered twice.
	 */
	private Podcast11106.AudioServiceReceiver audioServiceReceiver;
	private Podcast11106.AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast11106.SetRingtoneReceiver setRingtoneReceiver;
	private Podcast11106.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Background pass over the playlist that brings each cache entry into line with the files on
	 * disk and, when the audio service is bound, with what the player is doing. It returns true
	 * when any entry was changed, and onPostExecute then redraws the list.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheRefreshTask()
		{
			super();
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			boolean changed = false;
			// Read once, so the pass keeps the service it started with even if onStop clears the
			// field.
			final AudioCacheService audioCacheService = Podcast11106.this.audioCacheService;

			// Without both a playlist and a cache service there is nothing to check, and the task
			// reports no change.
			if ((playlist != null) && (audioCacheService != null))
			{
				// Storage state and the download preference are read once per pass, not once per
				// track.
				final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				final boolean autoDownloadEnabled = StorageUtils.isDownloadAllowed();
				// With a bound player the pass also starts queued downloads and sets the PLAYING,
				// STREAMING, PAUSED and STOPPED states. Without one it only checks files on disk.
				if (audioService != null)
				{
					// When the service is on another playlist, AudioItem.empty() is used as the
					// current track. The playing-state branches below also test isThisPlaylist.
					final boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem curTrack = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					// The size is read once. onStop cancels the task, and the loop then ends at
					// the next track.
					int toIndex = playlist.size();
					for (int i = 0; (i < toIndex) && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							final String uri = track.uri;
							final boolean isTrackPlaying = track.isSameAs(curTrack);
							if (audioCacheService.hasCacheItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.keepOnDisk)
								{
									// An unmounted storage counts as a missing file. For example,
									// with storageAvailable false a kept item loses keepOnDisk
									// even if its file is still there.
									boolean fileExists = storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
									if (!fileExists)
									{
										audioCacheService.setKeepOnDisk(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// handle 'file ready for use' state
									boolean fileExists = storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
									if (fileExists)
									{
										audioCacheService.setKeepOnDisk(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when downloads are
								// allowed, and only for remote tracks that are not live streams.
								// startDownload is called with false as its second argument.
								if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED))
								{
									// Start download if anything is in the queue
									if (track.isRemote() && !track.type.isLiveStream())
									{
										audioCacheService.startDownload(track.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// Reset state if referenced file is no longer playing
									if (!isThisPlaylist || !isTrackPlaying)
									{
										audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// handle 'file is currently playing' current track
							if (isThisPlaylist && isTrackPlaying)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player, each `continue` skips the change flag when nothing was
					// written. For example, a kept item whose file exists leads to continue with
					// no change, while a kept item whose file is gone has its flag cleared and
					// changed set to true.
					int toIndex = playlist.size();
					for (int i = 0; (i < toIndex) && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							final String uri = track.uri;
							if (audioCacheService.hasCacheItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.keepOnDisk)
								{
									boolean fileExists = storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
									if (!fileExists)
									{
										audioCacheService.setKeepOnDisk(uri, false);
									}
									else
									{
										continue;
									}
								}
								else
								{
									// handle 'file ready for use' state
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
										if (fileExists)
										{
											audioCacheService.setKeepOnDisk(uri, true);
										}
										else
										{
											audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
									}
									else
									{
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService thisCacheService = audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task never touches the UI. A pass that changed nothing does not redraw
			// either.
			boolean changed = result.booleanValue();
			if (!isCancelled() && changed)
			{
				final RecyclerView listView = recyclerView;
				if (listView != null)
				{
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * The most recently started refresh pass. onStop cancels it and sets the field to null.
	 */
	private Podcast11106.CacheRefreshTask cacheTask;

	/**
	 * Wraps the play intent for AudioService in a PendingIntent. PendingIntents that differ only
	 * in extras are treated as the same one, so callers pass a fresh request code from
	 * RequestCodes.next() to keep each pending play apart.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle,
		int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);

		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when there is a playlist, the manager prefix, the title when it is non-empty, and a
	 * pending LOAD request for this screen's playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast11106_PlaylistManager.getPackagePrefix());
		if ((trackTitle != null) && !trackTitle.isEmpty())
		{
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast11106_PlaylistManager.createLoadIntent(context, "Podcast11106_playlist.json");
		// Gets its own request code for the same reason as createPlayPendingIntent: otherwise it
		// could match an earlier pending LOAD intent.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		return intent;
	}

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. When true,
	 * onCreate loads instead of building, onStop saves, and onRestart reloads or expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate. When true, onServiceConnected or refreshAdapter plays track 0 and
	 * then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Null until the options menu exists, and null when the refresh action was removed.
	 * showRefreshProgress then records the request in progressStartPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The playlist on screen. It is replaced by the manager's load and expand broadcasts, and by
	 * the service's own instance when the two share an identity at bind time.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheStatusSource;
	/**
	 * Read again from PodcastPreferences at every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * A single toast is reused for shuffle and repeat messages, so quick taps replace its text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;
	private String statusText;
	private int defaultColor = -536870913;
	private int currentColor = -536870913;
	private int toolbarSwatch;
	/**
	 * -1 means not yet known. onCreate fills it from AppUtils.getActivityIndex, and the share
	 * paths pass it to AppUtils.getAppName.
	 */
	int themeColor = -1;
	/**
	 * A spinner request that arrived before the refresh menu item existed. It is saved across
	 * recreation and honoured in onCreateOptionsMenu.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the refresh action stays in the menu. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be up. Its OK button and cancel set it to
	 * false, and onSaveInstanceState keeps it.
	 */
	boolean showingTrackInfo;
	/**
	 * These three flags gate the ringtone, notification and alarm write actions in
	 * onContextItemSelected. While false, those groups do nothing.
	 */
	private boolean storageRingtoneAllowed = false;
	private boolean storageNotificationAllowed = false;
	private boolean storageAlarmAllowed = false;
	/**
	 * shareEnabled controls the per-item Share entry. shareMenuVisible controls the toolbar share
	 * action.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on every blink tick and decides the next visibility of the current-time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Text for the track-info dialog. showTrackInfoAsync fills it, onCreate restores it, and
	 * onPrepareDialog copies it into the views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable so a recreate can resume the fetch.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running info fetch. The progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a track uri by differsFromLastBadHtml. volatile makes a write from another
	 * thread visible to the main thread. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
	 * applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	// Toggles the visibility of the current time view
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The view takes the state the flag held before the flip. Starting from false, the
			// first tick hides the view and the second shows it.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time while playing
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater keeps going only while the service reports playing: each run schedules
			// the next one 1000 ms later, so pause or stop ends the loop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 from getPosition is treated as no position. The bar is still given -1,
					// but the text shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast11106.this.positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for sharing. For a track titled T with album B and no artist
	 * or year, the description becomes "T (B) " followed by the uri, wrapped in
	 * R.string.listening_to.
	 */
	private String buildTrackDescription(AudioItem track)
	{
		String description = "";
		if (track != null)
		{
			String trackTitle = track.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The parentheses appear only if at least one of artist, album or year is
				// non-empty. Items are joined with ", " in the order artist, album, date.
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
						{
							trackTitle += ", ";
							trackTitle += album;
						}
						if (hasYear)
						{
							// The year string is parsed into a Date and shown as an abbreviated
							// date for the current locale.
							Date date = DateParser.parse(year);
							trackTitle += ", ";
							trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							trackTitle += ", ";
							trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);
						trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_ABBREV_ALL);
					}

					trackTitle += ")";
				}

				// trackTitle starts from a non-empty title, so this is always true here and a
				// space always comes before the uri.
				if (trackTitle.length() > 0)
				{
					trackTitle += " ";
				}

				trackTitle += track.uri;
				description = trackTitle;
			}
			else
			{
				String uri = track.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					description = track.uri;
				}
			}
		}

		String status = getString(R.string.listening_to, description);
		return status;
	}

	/**
	 * -1 means no ringtone write is waiting. These two fields remember the sound group and
	 * playlist position across the system permission and settings screens, and every ending path
	 * sets them back to -1.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Writes the sound at once if storage permission is held. Otherwise it asks for the
	 * permission, first through a confirm dialog when the system says a rationale should be shown.
	 * The group is used as the request code so onRequestPermissionsResult knows which sound type
	 * to write.
	 */
	private void requestStoragePermissionAndSave(final int permissionGroup, final int item)
	{
		pendingPermissionGroup = permissionGroup;
		pendingPermissionItem = item;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionGroup equals permissionGroup at this point,
									// because both were assigned on entry and only a dismissal
									// changes them.
									ActivityCompat.requestPermissions(Podcast11106.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionGroup);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingPermissionGroup);
			}
		}
		else
		{
			// Only groups 1 to 3 write a sound. Any other value falls through and only clears the
			// pending pair.
			switch (permissionGroup)
			{
				case CONTEXT_MENU_ID_WRITE_RINGTONE:
					setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_ID_WRITE_NOTIFICATION:
					setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ID_WRITE_ALARM:
					setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * One listener serves both buttons, so each caller's onClick switches on `which`. Dismissing
	 * by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Asks the playlist manager service to load this screen's playlist file, with the maximum age
	 * in milliseconds that the request names. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Request loading the playlist
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.action.LOAD", null,
			this, Podcast11106_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11106_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name. The playlist itself is passed through the
	 * manager's static slot, which is set just before the service is started.
	 */
	private void savePlaylist()
	{
		// Request saving the playlist
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.action.SAVE", null,
			this, Podcast11106_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11106_playlist.json");
		Podcast11106_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private final Handler handler = new Handler();
	private int displayRotation = -1;

	@Override
	public void onEpisodeClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		// The episode screen is given only the index. The playlist is shared through the manager's
		// static slot, and the screen opens after the interstitial through ActivityLauncher.
		Intent intent = new Intent(this, Podcast11106_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast11106_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the long-press menu for one row. Every entry uses the row position as its item id, so
	 * onContextItemSelected can find the track again.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int item)
	{
		// An invalid index or no playlist produces an empty menu.
		if ((playlist == null) || !playlist.isValidIndex(item))
		{
			return;
		}

		AudioItem track = playlist.getItem(item);
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null)
		{
			// Remote tracks whose file is not fully cached get download and stream choices.
			// Everything else gets play controls and, when cached, delete.
			if ((track != null) && track.isRemote() && !track.isLocalFile() &&
				!audioCacheService.isCacheAvailable(track.uri))
			{
				if (downloadMenuEnabled)
				{
					String trackUri = track.uri;
					CacheItem.CacheState startState;
					// Download choices are offered unless the entry is QUEUED, DOWNLOADING,
					// DOWNLOADED or PLAYING. "Download and play" is also hidden while the track is
					// STREAMING.
					boolean startOption = (audioCacheService != null) &&
						((startState = audioCacheService.getState(trackUri)) != CacheItem.CacheState.QUEUED) &&
						(startState != CacheItem.CacheState.DOWNLOADING) &&
						(startState != CacheItem.CacheState.DOWNLOADED) &&
						(startState != CacheItem.CacheState.PLAYING);
					if (startOption)
					{
						if (!(audioCacheService.getState(track.uri) == CacheItem.CacheState.STREAMING))
						{
							menu.add(CONTEXT_MENU_ID_PLAY_FROM_DOWNLOAD, item, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(CONTEXT_MENU_ID_PLAY_DOWNLOAD, item, 0, R.string.audio_context_menu_download);
					}
				}
				String trackUri = track.uri;
				// Cancel appears only while a download is running.
				boolean cancelOption = (audioCacheService != null) &&
					(audioCacheService.getState(trackUri) == CacheItem.CacheState.DOWNLOADING);
				if (cancelOption)
				{
					menu.add(CONTEXT_MENU_ID_PLAY_CANCEL_DOWNLOAD, item, 0, R.string.audio_context_menu_cancel_download);
				}
				{
					String trackUri2 = track.uri;
					CacheItem.CacheState streamState;
					// Streaming is offered unless the track is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					boolean enableOption = (audioCacheService != null) &&
						((streamState = audioCacheService.getState(trackUri2)) != CacheItem.CacheState.STREAMING) &&
						(streamState != CacheItem.CacheState.DOWNLOADING) &&
						(streamState != CacheItem.CacheState.DOWNLOADED) &&
						(streamState != CacheItem.CacheState.PLAYING);
					if (enableOption)
					{
						menu.add(CONTEXT_MENU_ID_PLAY_FROM_STREAM, item, 0, R.string.audio_context_menu_stream);
					}
				}
				{
					// Pause needs this track to be current in the service's playlist and playing.
					// Stop also appears while paused. Rewind appears for a player position above
					// 0.
					boolean showingCurrentPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean showingCurrentTrack = (showingCurrentPlaylist && playlist.isCurrentIndex(item));

					if (showingCurrentTrack && (audioService.isPlaying()))
					{
						menu.add(CONTEXT_MENU_ID_PLAY_PAUSE, item, 0, R.string.audio_context_menu_pause);
					}
					if (showingCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_ID_PLAY_STOP, item, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(CONTEXT_MENU_ID_PLAY_REWIND, item, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(track.uri) > 0)
					{
						menu.add(CONTEXT_MENU_ID_PLAY_REWIND, item, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			else
			{
				boolean showingCurrentPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean showingCurrentTrack = (showingCurrentPlaylist && playlist.isCurrentIndex(item));

				// Uses the state that syncWithServicePlaylist copied onto the playlist. For a
				// current track that is Preparing, Play, Pause and Stop are all offered.
				AudioService.PlaybackState state = playlist.state;
				if (!showingCurrentTrack || (state != AudioService.PlaybackState.Playing))
				{
					menu.add(CONTEXT_MENU_ID_PLAY, item, 0, R.string.audio_context_menu_play);
				}
				if (showingCurrentTrack)
				{
					if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
					{
						menu.add(CONTEXT_MENU_ID_PLAY_PAUSE, item, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(CONTEXT_MENU_ID_PLAY_STOP, item, 0, R.string.audio_context_menu_stop);
					}
					if ((audioService != null) && (audioService.getPosition() > 0))
					{
						menu.add(CONTEXT_MENU_ID_PLAY_REWIND, item, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(track.uri) > 0)
				{
					menu.add(CONTEXT_MENU_ID_PLAY_REWIND, item, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only when the cache service holds the file for this uri.
				if ((track != null) && audioCacheService.isCacheAvailable(track.uri))
				{
					menu.add(CONTEXT_MENU_ID_DELETE, item, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added whether or not the cache service is bound.
		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_ID_SHARE, item, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String className = getString(R.string.Podcast11106_activity_title);
		return className;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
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

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_SYSTEM_SETTINGS_ENABLE_WRITE:
			{
				// The user has come back from the system write-settings screen. The
				// storage-permission step runs only if access is now granted and a request is
				// still pending. Otherwise the pending pair is cleared.
				if (canWriteSettings())
				{
					if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1))
					{
						requestStoragePermissionAndSave(pendingPermissionGroup, pendingPermissionItem);
					}
				}
				else
				{
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
				break;
			}
		}
		// super is called for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators, matched by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		final View thisView = view;
		final int viewId = thisView.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// The playlist is handed to the service before PLAY, so the index refers to this
				// list. With no playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, Podcast11106.this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
				startService(intent);
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Podcast11106.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Podcast11106.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service holds this playlist it moves the track itself. Otherwise only the
			// local selection moves and the list is redrawn.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast11106.this, audioService.getClass());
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Podcast11106.this, audioService.getClass());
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL. The new mode is stored only
			// on the playlist; with no playlist the toast still appears but nothing is kept.
			Playlist.ShuffleMode shuffleMode = getPlayOrder();
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				toast.setText(message);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				toast.setText(message);
			}
			if (playlist != null)
			{
				playlist.shuffleMode = shuffleMode;
			}
			toast.show();
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. No playlist counts as OFF, so the
			// first tap sets ONE_TRACK on the service and in preferences.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
		// The item id is the row position. -1 marks an entry that is not a row action and is
		// passed to super.
		int itemPosition = item.getItemId();
		if (itemPosition == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == CONTEXT_MENU_ID_SHOW_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem pendingTrackInfoItem = playlist.getItem(itemPosition);
				if (pendingTrackInfoItem != null)
				{
					// The item is stored before showDialog(3), because onPrepareDialog reads
					// pendingTrackItem to choose and start the fetch.
					pendingTrackItem = pendingTrackInfoItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent;
		switch (groupId)
		{
			case CONTEXT_MENU_ID_WRITE_RINGTONE:
			{
				// The ringtone chain first asks for system write-settings access (API 23 and
				// later), then for storage permission, and finally calls setRingtoneFromItem.
				// Nothing happens while storageRingtoneAllowed is false.
				if (storageRingtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSave(CONTEXT_MENU_ID_WRITE_RINGTONE, itemPosition);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_ID_WRITE_RINGTONE, itemPosition);
					}
				}
				break;
			}
			case CONTEXT_MENU_ID_WRITE_NOTIFICATION:
			{
				if (storageNotificationAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSave(CONTEXT_MENU_ID_WRITE_NOTIFICATION, item.getItemId());
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_ID_WRITE_NOTIFICATION, item.getItemId());
					}
				}
				break;
			}
			case CONTEXT_MENU_ID_WRITE_ALARM:
			{
				if (storageAlarmAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionAndSave(CONTEXT_MENU_ID_WRITE_ALARM, item.getItemId());
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_ID_WRITE_ALARM, item.getItemId());
					}
				}
				break;
			}
			case CONTEXT_MENU_ID_SHARE:
			{
				intent = null;

				// Builds a plain-text ACTION_SEND from the row's description and falls back to the
				// app name. A missing item or playlist shows an error toast and sends nothing.
				if (shareEnabled)
				{
					String whatImListeningTo = "";
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemPosition);
						if (track != null)
						{
							whatImListeningTo = buildTrackDescription(track);
							if (whatImListeningTo.length() == 0)
							{
								String shareName = AppUtils.getAppName(this, themeColor);
								whatImListeningTo = getString(R.string.listening_to, shareName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, whatImListeningTo);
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
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			// Downloads and then plays. The pending PLAY intent is handed to the cache service to
			// fire when the file is ready. When the cache service is not bound, the same request
			// goes out as a DOWNLOAD intent with AUTOPLAY extras.
			case CONTEXT_MENU_ID_PLAY_FROM_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemPosition);
					if ((track != null) && track.isRemote() && !track.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemPosition,
							track.title, requestCode);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(track.uri, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							String eventName = getEventName();
							String activityTitle = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download with autoplay off, sent directly or by intent depending on whether
			// the cache service is bound.
			case CONTEXT_MENU_ID_PLAY_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemPosition);
					if ((track != null) && track.isRemote() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(track.uri, false);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_ID_PLAY_CANCEL_DOWNLOAD:
			{
				// Cancelling needs a bound cache service. There is no intent fallback as there is
				// for downloads.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem track = playlist.getItem(itemPosition);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			case CONTEXT_MENU_ID_PLAY_FROM_STREAM:
			case CONTEXT_MENU_ID_PLAY:
			{
				// Both stream and play go through playTrackAt, which passes any saved position as
				// SEEK_TO.
				playTrackAt(itemPosition);
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_ID_PLAY_PAUSE:
			{
				boolean maybePlaying;
				// Pause and stop act only when this row is the current track of the service's
				// playlist. For any other row the choice is ignored.
				if ((audioService != null) && (playlist != null))
				{
					maybePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					maybePlaying = maybePlaying && playlist.isCurrentIndex(itemPosition);
				}
				else
				{
					maybePlaying = false;
				}
				if (maybePlaying)
				{
					audioService.playerType = 2;
					audioService.setUseCache(true);
					intent = new Intent(audioService.getPauseAction(), null, Podcast11106.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CONTEXT_MENU_ID_PLAY_STOP:
			{
				boolean maybePlaying;
				if ((audioService != null) && (playlist != null))
				{
					maybePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					maybePlaying = maybePlaying && playlist.isCurrentIndex(itemPosition);
				}
				else
				{
					maybePlaying = false;
				}
				if (maybePlaying)
				{
					audioService.playerType = 2;
					audioService.setUseCache(true);
					intent = new Intent(audioService.getStopAction(), null, Podcast11106.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CONTEXT_MENU_ID_PLAY_REWIND:
			{
				// For the current track the player seeks to 0 and the saved position is reset as
				// well. For any other track only the saved position is reset, which needs the
				// cache service. The list is redrawn only when something was changed.
				if ((audioService != null) && (playlist != null))
				{
					boolean maybePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					maybePlaying = maybePlaying && playlist.isCurrentIndex(itemPosition);

					boolean updated = false;
					if (maybePlaying)
					{
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
						updated = true;
					}
					if (updated)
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
			case CONTEXT_MENU_ID_DELETE:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemPosition);
					if (track != null)
					{
						// Deletes directly when bound, otherwise through a DELETE intent. The list
						// updates later from the DELETED broadcast.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Returns true for every group handled above, even when a guard meant nothing was done.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11106_activity_title);

		// Set up RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is assumed non-null from here on. Several methods call getAdapter on it
		// without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppUtils.getActivityIndex(this, getClass().getName());
		}
		boolean restoreShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A fetch that was in flight at save time is resumed. It also forces the playlist load
			// below to ignore any saved copy.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoreShowingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play extra is honoured only on first creation, so a rotation does not start
			// the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is already loading or expanding, no second request is sent. Expandability
		// is worked out again only on a fresh start, and the spinner is shown if an expansion is
		// running.
		if (!Podcast11106_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11106_track_types, R.array.Podcast11106_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to 86400000 ms (24 hours) old. A
				// recreate with the info dialog showing or loading passes 0.
				loadPlaylist(showingTrackInfo || restoreShowingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays under a fixed id, and the adapter is installed at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast11106/podcast_playlist_21";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast11106_track_files,
					R.array.Podcast11106_track_titles, R.array.Podcast11106_track_descriptions,
					R.array.Podcast11106_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11106_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11106_track_types, R.array.Podcast11106_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast11106_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the device rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The info dialog's content is inflated here and kept in trackInfoView, which
			// onPrepareDialog fills on every show.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// Both OK and cancel set showingTrackInfo to false, so a later
							// recreate does not show the dialog again.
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
					.create()
				;
				break;
			}
			case 3:
			{
				// Indeterminate progress dialog shown while track info is fetched.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String title = getString(R.string.getting_track_info);
				progressDialog.setMessage(title);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling aborts the fetch and removes the dialog so it is created
						// fresh next time. With no task running the dialog is only dismissed.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When visible, the share action is pinned to the toolbar with its icon. Otherwise it is
		// removed.
		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is true. A spinner that was
		// requested before the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		final boolean consumed = super.onCreateOptionsMenu(inflater, menu, true);
		return consumed;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Interrupts any running info fetch and drops the service and item references before the
		// activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first, so refreshAdapter can restore it after the
				// expanded playlist arrives.
				saveListState();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				String status = "";
				// Prefers the service's now-playing text, unless it is empty or the no-track
				// placeholder, followed by the current item's uri. Next it tries the playlist's
				// current item, and last the app name.
				if ((audioService != null) && audioService.isActive())
				{
					String s = audioService.getNowPlayingText();
					if ((s != null) && (s.length() > 0) && !s.equals(getString(R.string.no_track)))
					{
						status = getString(R.string.listening_to, s);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null)
					{
						if (status.length() > 0)
						{
							status += " ";
						}
						status += currentTrack.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					status = buildTrackDescription(currentTrack);
				}
				if (status.length() == 0)
				{
					String shareName = AppUtils.getAppName(this, themeColor);
					status = getString(R.string.listening_to, shareName);
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
				// The repeat menu entries need a playlist. A null message means no toast is shown.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
			{
				boolean playlistStarted = false;
				int playlistIndex = -1;
				// The episode screen opens only when the service holds this playlist and has a
				// current index. Otherwise a toast reports that there is no current track.
				if ((playlist != null) && (audioService != null))
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playlistStarted = playlist.isSamePlaylist(servicePlaylist);
					playlistIndex = playlist.getCurrentIndex();
				}

				if (!playlistStarted || (playlistIndex == -1))
				{
					Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					intent = new Intent(this, Podcast11106_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playlistIndex);
					Podcast11106_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				handled = true;
				break;
			}

			case R.id.stop:
			{
				// Stops the service whichever playlist it is playing.
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast11106.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// The shuffle menu entries change only the local playlist. Without one they are
				// not handled here and go on to super.
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			}

			default:
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position, playlist state name and current index are written on every pause.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 3:
			{
				// For dialog 3, picks how info is fetched. Live streams whose uri differs from
				// lastBadHtml use a remote fetch; the rest show straight away with empty listener
				// stats. Assets are read through a file descriptor, and other tracks through
				// stream metadata.
				final AudioItem track = pendingTrackItem;
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						if (differsFromLastBadHtml(track.uri))
						{
							pendingTrackItem = track;
							RemoteTrackInfoTask.FetchListener trackInfoFinishedListener = new Podcast11106$15(this, track);
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoFinishedListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{track.uri});
						}
						else
						{
							showTrackInfoAsync(track, ListenerStats.empty());
						}
					}
					else
					{
						pendingTrackItem = track;
						TrackInfoListener trackInfoFinishedListener = new Podcast11106$16(this, track);
						if (track.isAsset())
						{
							AssetInfoLoader assetLoader = new AssetInfoLoader(trackInfoFinishedListener);
							trackInfoTask = assetLoader;
							try
							{
								String uri = track.uri;
								String assetFolder = (playlist != null) ? playlist.folder : null;
								// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
								// A null or empty folder leaves the uri unchanged.
								String path = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + uri : uri;

								AssetFileDescriptor afd = getAssets().openFd(path);
								assetLoader.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared.
								// Removing the dialog is posted so that it runs after
								// onPrepareDialog has returned.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask metadataTask = new StreamMetadataTask(trackInfoFinishedListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{track.uri});
						}
					}
				}
				else
				{
					// With no pending item, for example after a restore that saved none, the
					// progress dialog is removed on the next loop turn.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				// The views are filled only while showingTrackInfo is true and the content has
				// been inflated. Each section's heading, rule and text are hidden with GONE when
				// its text is empty.
				if (!showingTrackInfo || (trackInfoView == null))
				{
					break;
				}

				// Update the track information
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String title = getString(R.string.track_has_no_title);
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						title = trackInfoTitle;
					}
					titleView.setText(title);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it is applied after the new description has
							// been laid out. Otherwise a restored offset would be clamped against
							// the old height.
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
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Clears the fetch state at once. It then posts to the handler, which was created with the
	 * activity on the main thread, to swap the progress dialog for the filled info dialog.
	 */
	void showTrackInfoAsync(final AudioItem track, final ListenerStats listenerStats)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// Build the text to display
					if ((listenerStats != null) && (listenerStats != ListenerStats.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						String fullTrackInfoTitle = track.title;
						boolean showShoutcastInfo = listenerStats.getSongTitle().length() > 0;

						if (showShoutcastInfo)
						{
							fullTrackInfoTitle += lineSeparator;
							fullTrackInfoTitle += lineSeparator;
							fullTrackInfoTitle += listenerStats.getSongTitle();
						}
						trackInfoTitle = fullTrackInfoTitle;
						// A non-zero status counts as online. The five stat lines are joined with
						// the platform line separator.
						String serverStatus = getString(listenerStats.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
							listenerStats.currentListeners, listenerStats.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, listenerStats.bitrate);
						trackInfoShoutcast = serverStatus + lineSeparator
							+ currentListeners + lineSeparator
							+ peakListeners + lineSeparator
							+ maxListeners + lineSeparator
							+ bitRate;
					}
					else
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared on this path, so their sections
					// are hidden. The description comes from the playlist item, and the scroll
					// starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(track.uri);
				}
			});
		}
	}

	private boolean differsFromLastBadHtml(String s)
	{
		// True only for a non-null uri that is not equal to lastBadHtml. When lastBadHtml is null,
		// any non-null uri differs.
		return (s != null) && !s.equals(lastBadHtml);
	}

	// The lookup is over: the task and its item are dropped.
	void resetTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
			boolean enabled = false;
			// The "go to current track" entry is visible only when the service holds this playlist
			// and it has a current index. supportInvalidateOptionsMenu calls make this run again.
			if ((playlist != null) && (audioService != null))
			{
				boolean playlistStarted = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				if (playlistStarted && (playlistIndex != -1))
				{
					enabled = true;
				}
			}
			gotoItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_ID_WRITE_RINGTONE:
			{
				// The sound is written only if the first permission result is a grant. A denied or
				// empty result does nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_ID_WRITE_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_ID_WRITE_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending pair is cleared after every result, including codes handed to super.
		this.pendingPermissionGroup = -1;
		this.pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When coming back to an expandable playlist, an EXPANDED status leads to another
		// expansion, and a SAVED status leads to a reload that accepts a saved copy up to 24 hours
		// old.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11106_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
	protected void onToolbarSwatchReady(int background, int foreground)
	{
		// A background of -1 leaves the stored swatch unchanged.
		if (background != -1)
		{
			this.toolbarSwatch = background;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		Object instance = super.onRetainCustomNonConfigurationInstance();
		return instance;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here match the ones onCreate reads. The scroll offset is written only
		// while the info dialog is showing, and otherwise onCreate defaults it to 0.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The bound and requested flags stop a second bindService from starting while an earlier one
	 * has not yet connected.
	 */
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the default play mode again each time the activity becomes visible.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			// The audio service is bound with BIND_AUTO_CREATE but not started here. Its
			// connection callback completes the setup.
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, Podcast11106.this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound. A started service keeps running after
			// onStop unbinds it, and BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// Already bound from earlier: the cache file names are registered again without
			// binding a second time.
			if (audioCacheService != null)
			{
				// Register with the AudioCacheService so data can be saved
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11106_cache.dat");
			}
		}

		// All receivers go through LocalBroadcastManager, so they hear only broadcasts sent within
		// this app's process.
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
			audioCacheReceiver = new Podcast11106.AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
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
			audioServiceReceiver = new Podcast11106.AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast11106.SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast11106.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
		{
			if (!Podcast11106_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Cancels the background pass before the cache service it uses is unbound below.
		if (this.cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both bind flags are reset together, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			// Detaches the cache from the adapter before the service reference is dropped.
			adapter.setCache((CacheSnapshot) null);
		}

		// The save is requested while audioCacheService still holds the bound service, because the
		// field is set to null just after unbinding.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drops the cached views so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears any pending start.
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sends the mode to the service and the playlist and stores its enum name under REPEAT_MODE in
	 * preferences. commit writes synchronously. A toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity",
			Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			if ((message != null) && (message.length() > 0))
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setStatusText(String s)
	{
		// Stored before the view update, so the text survives a recreate even when the view is
		// missing.
		statusText = s;

		if (trackTitleView == null)
		{
			// The view is looked up lazily. onStop and playTrackAt set trackTitleView to null so
			// the next call finds it again.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(s);
		}
	}

	private void setTimeCurrentText(String s)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(s);
		}
	}

	/**
	 * False for a null service or a null or empty name. Otherwise it checks whether the file
	 * exists at the path the cache service gives for that name.
	 */
	private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
			new File(audioCacheService.getFilePath(path)).exists();
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds a different playlist that does not match the current field, the
		// method returns and the new list is not handed over. For a same-identity list the current
		// track is looked up again: if the service's index 3 no longer holds its current item and
		// the item now sits at 5, indexOf gives 5. When no item matches, the uri is tried next.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				// When the service's playlist matches the current field, the index search is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes the service through serviceReference. A null get() leaves
			// audioService null, and the setup below is then skipped.
			Podcast11106.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist with the same identity replaces ours, so the list
				// and the player share one instance. A null or empty one is given ours. A
				// different non-empty one is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Use the audio service's playlist
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}

				// Each connect starts a fresh cache pass so the row states match the player that
				// was just bound.
				cacheTask = new CacheRefreshTask();
				if (cacheTask != null)
				{
					cacheTask.execute();
				}

				// A pending auto-play is used by whichever of this callback and refreshAdapter
				// first has both a playlist and a service. Both flags are cleared afterwards.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * -1 means no auto-play was requested. Otherwise it holds the track index from the launching
	 * intent.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Makes the index current, takes the track from the adapter and sends PLAY with the saved
	 * position. For a saved position of 0, SEEK_TO 0 is added. When there is no cache service the
	 * value stays -1 and SEEK_TO is left out. No adapter or no service means nothing is sent.
	 */
	private void playTrackAt(int newTrackIndex)
	{
		final int trackIndex = newTrackIndex;
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((audioTrack != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast11106.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);

			int seekPosition = -1;
			if (audioCacheService != null)
			{
				seekPosition = audioCacheService.getProgress(audioTrack.uri);
			}
			if (seekPosition >= 0)
			{
				intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
			}
			startService(intent);

			trackTitleView = null;
			// Binds with the same PLAY intent if the connection is not up yet.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Both service references are set by their ServiceConnection. onStop sets audioCacheService to
	 * null and onDestroy does the same for audioService.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Registers the shared and per-screen cache files first, so the LOADED broadcasts for
			// them can start a refresh pass.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;
			// Register with the AudioCacheService so data can be saved
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11106_cache.dat");

			if ((audioService != null) && (playlist != null))
			{
				// Cache use is turned on only when the service is playing this playlist.
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setUseCache(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}
			cacheTask = new CacheRefreshTask();
			if (cacheTask != null)
			{
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// On an unexpected disconnect the adapter stops using the cache. audioCacheService
			// keeps its reference until onStop.
			cacheBound = false;
			cacheStatusSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Installs the adapter on first use with this activity as both listeners. Later calls update
	 * its playlist and, when bound, its cache. It then restores the saved scroll and applies any
	 * pending auto-play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, Podcast11106.this, playlist, audioCacheService,
				R.layout.podcast_list_row_podcast11106));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCache(audioCacheService);
				}
			}
		}

		restoreListScroll();

		AudioService svc = audioService;
		if ((playlist != null) && (svc != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(svc.getPlaylist());
				// Auto-play starts only when the player is stopped, or paused on another playlist.
				// For example, a service paused on this playlist drops the request, and the flags
				// are cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(svc.getPlaylist());
				// && binds tighter than ||, so this condition is the same as the one above.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlayOrder()
	{
		// The local variable starts as null, so the first branch is always taken. The order of
		// preference is the playlist's mode, then the service's, then SEQUENTIAL.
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

	private void restoreListScroll()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Defaults to the top row when nothing has been saved yet.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, or 0 when none is fully visible. The playlist's
			// state and current index are stored alongside it in the same preferences.
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION)
			{
				// If nothing is completely visible, just use the item at the top
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
	 * Checks if the current audio service is playing the current playlist.
	 *
	 * @return True if the audio service is playing the current playlist, false if not.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the service holds a playlist with the same identity, whether or not it is
		// currently playing.
		boolean isThisPlaylist = audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		return isThisPlaylist;
	}

	private boolean canWriteSettings()
	{
		boolean canEdit;
		// Settings.System.canWrite exists from API 23. Older systems grant write access with the
		// install, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
		{
			canEdit = Settings.System.canWrite(this);
		}
		else
		{
			canEdit = true;
		}

		return canEdit;
	}

	/**
	 * Remembers the request, then on OK opens the system screen for this package. The outcome
	 * comes back in onActivityResult under REQUEST_SYSTEM_SETTINGS_ENABLE_WRITE.
	 */
	private void requestWriteSettingsPermission(int permissionGroup, int item)
	{
		pendingPermissionGroup = permissionGroup;
		pendingPermissionItem = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
							startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_ENABLE_WRITE);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionGroup = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
			}
		);
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
		// phone.
		boolean telephonyEnabled = tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return telephonyEnabled;
	}

	private static boolean isExternalStorageMounted()
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted;
	}

	/**
	 * Checks in order for mounted storage, a playlist, a valid index, a non-live track, and phone
	 * hardware when the type is a ringtone. The first failure shows a toast and stops. If all
	 * pass, SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int itemPosition, int ringtoneType)
	{
		if (!Podcast11106.isExternalStorageMounted())
		{
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
				String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
			{
				String message = getString(R.string.unable_to_set_ringtone_on_wifi);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int ringtoneNameId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneNameId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have names. The context-menu and permission
				// paths pass only these.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		String ringtoneTypeName = getString(ringtoneNameId);
		return ringtoneTypeName;
	}

	private static String getEventName()
	{
		final String packageName = "Podcast";
		// Always yields "podcast_event".
		String eventName = packageName.toLowerCase() + "_event";
		return eventName;
	}

	private void expandPlaylist()
	{
		// Request expanding the playlist
		Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11106.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast11106_PlaylistManager.class);
		// Puts a playlist with this screen's id and modes into the manager's slot, with no tracks
		// added here. The manager expands it from the resource ids below and saves the result
		// because SAVE_AFTER_EXPANDING is true.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast11106/podcast_playlist_21";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11106_Episode";
		Podcast11106_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast11106_track_files);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast11106_track_titles);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast11106_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast11106_track_types);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11106_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
		// hides it.
		showRefreshProgress();
	}

	// Starts the refresh progress, or defers it until the menu item exists
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
		{
			// onCreateOptionsMenu reads this flag and starts the spinner once the refresh item
			// exists.
			progressStartPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even with no menu item, so a later menu build does not start a
		// spinner for a refresh that has already ended.
		progressStartPending = false;
	}
}
