/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it. The activity binds to AudioService for playback and to AudioCacheService
 * for per-file cache state and saved positions. It listens to local broadcasts from both services
 * and from the file downloader to keep the play/pause buttons, seek bar, status text, download
 * progress bar and menus current. Binding and receiver registration happen in onStart and are
 * undone in onStop, so either service reference may be null while the screen is visible, for
 * instance before a connection arrives. trackIndex selects the shown item; showTrack fills the
 * views for it and then syncs them with what the audio service is doing.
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

import com.mivorio.dev476632.app434497.AudioService.PlaybackState;
import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import java.util.Date;

public class Podcast11099_Episode extends MivorioActivity {

	/**
	 * Static, so every instance of this activity shares it; when false, onPrepareOptionsMenu hides
	 * the download, cancel and delete items and the context menu leaves out the two download
	 * entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Obtained in onCreate and used in onStart and onStop to register and unregister the three
	 * receivers below.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only between onStart and onStop; the null check in onStart
	 * is what keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Set from the binder in onServiceConnected and cleared on disconnect and in onStop, so code
	 * running outside that window sees null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true only once the connection callback delivers a live service;
	 * serviceBindRequested is set as soon as bindService is called, so onStart and
	 * startAudioService do not bind again while a connection is pending.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	
	/**
	 * Same pattern for the cache service: cacheBindRequested stops a second bind before the
	 * connection callback sets cacheBound.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * May be replaced in onServiceConnected by the service's own instance when both describe the
	 * same list, so the current index and state are shared.
	 */
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate looks it up from the activity index; it is used when building the
	 * screen name in showTrack.
	 */
	int featureId = -1;
	/**
	 * Index of the episode shown, or -1 when none is shown; saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * When true the share item is forced onto the toolbar with an icon; when false it is removed
	 * from the options menu.
	 */
	private boolean showShareOption = true;
	
	/**
	 * View references are looked up lazily by the helper methods; statusText and seekBar are
	 * cleared in onStop so they are looked up again after a restart.
	 */
	private TextView timeCurrent;
	private TextView timeTotal;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * Filled in onCreateOptionsMenu and null until the menu exists, which is why every method that
	 * toggles them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Replaced in onStart by the user's default play mode; in playEpisode it decides whether an
	 * uncached remote file is streamed (STREAM) or downloaded (any other mode).
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Used only to delay restoring the status text after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * toolbarColor holds the main swatch used for the controls and header backgrounds; iconColor
	 * tints the play and pause icons and the time, status, track and date text.
	 */
	private int toolbarColor;
	private int iconColor = 0xDFFFFFFF;

	/**
	 * The same two listener instances are reused: setPlayButtonState swaps them on the buttons
	 * container so a tap there toggles between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the audio service binding completes and reconciles this screen's playlist with the
	 * one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// get() on the binder's reference may return null; the connection is then ignored and
			// serviceBound stays false.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) return;
			serviceBound = true;

			// Runs before the playlist is reconciled, so it reflects the playlist as it was; later
			// showTrack and broadcast handling refresh the bar again.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// Same list: adopt the service's instance so both sides share the current
					// index and playback state.
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
					}
					else if (serviceList.state != PlaybackState.Preparing &&
							serviceList.state != PlaybackState.Playing &&
							serviceList.state != PlaybackState.Paused)
					{
						// A different list replaces the service's only when the service is not
						// preparing, playing or paused, so an episode of another list in use is
						// left alone. Player type 2 is the value also sent in every PLAY intent
						// and checked by the STATE_CHANGED receiver.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// An empty or absent service list is always replaced by this screen's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Menu visibility depends on audioService, so the menu is rebuilt now that the
				// service exists.
				supportInvalidateOptionsMenu();

				// When the shown track is the playlist's current item, matches the service's item
				// and the service is paused, the time stops blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isSameAs(audioService.getCurrentItem()))
						{
							stopBlinking();
						}
					}
				}
			}
			else
			{
				// Without a playlist of its own, the screen takes over the service's list only
				// when the service runs player type 2 and the list's recorded activity class name
				// equals this class name or this class name contains its owner name; it then shows
				// the list's current track.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0)
				{
					String className = Podcast11099_Episode.this.getClass().getName();
					if (audioService.getPlayerType() == 2)
					{
						if (className.equals(serviceList.activityClassName) || className.contains(serviceList.ownerName))
						{
							playlist = serviceList;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Only the references are cleared; the receivers stay registered until onStop.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Runs when the cache service binding completes: selects the cache files, then updates status,
	 * saved progress and menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			// cacheBound is set even when get() returns null, so onStop still unbinds.
			cacheBound = true;
			if (audioCacheService != null)
			{
				// The shared cache file is made active and this podcast's own file is preloaded;
				// onStart repeats the same pair when the service is already bound, and the LOADED
				// branch of the cache receiver accepts either name.
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11099_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateStatusFor(item.uri);
						
						// isCurrentService is true when the audio service holds the same playlist
						// and is on the shown track; its live position then wins, so the saved
						// progress is not restored over it.
						boolean isCurrentService = false;
						if (audioService != null)
						{
							Playlist serviceList = audioService.getPlaylist();
							if (playlist.isSamePlaylist(serviceList))
							{
								if (audioService.trackIndex == trackIndex)
								{
									isCurrentService = true;
								}
							}
						}

						if (!isCurrentService)
						{
							restoreProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Toggles the visibility of the current time on each tick.
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
		{
			public void run()
			{
				if (timeCurrent != null)
				{
					// statusBlinkOn holds the visibility to apply on the next tick, so consecutive
					// ticks alternate between visible and invisible; nothing happens until
					// timeCurrent has been looked up.
					if (statusBlinkOn)
					{
						timeCurrent.setVisibility(View.VISIBLE);
					}
					else
					{
						timeCurrent.setVisibility(View.INVISIBLE);
					}

					statusBlinkOn = !statusBlinkOn;
				}
			}
		});

	private boolean statusBlinkOn;

	/**
	 * Callers use the returned value as a null check and then read the field, which holds the same
	 * reference.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's state for the file and falls back to the default when the
	 * service is unbound or reports NONE. For example, a file reporting DOWNLOADED keeps that
	 * label while playing, whereas a file reporting NONE shows the default given, such as PLAYING.
	 */
	private CacheState resolveCacheStatus(String file, CacheState defaultCacheState)
	{
		CacheState cacheState;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getState(file);
		}
		else
		{
			cacheState = CacheState.NONE;
		}

		if (cacheState != CacheState.NONE)
		{
			return cacheState;
		}
		else
		{
			return defaultCacheState;
		}
	}

	/**
	 * A colour of -1 resets to the text colour of the activity's toolbar theme; if that theme
	 * attribute resolves to 0, iconColor keeps its previous value, at first the field's initial
	 * value.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			// Reset color.  Get the color from the activity's toolbar theme.
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				iconColor = color;
			}
		}
		else
		{
			iconColor = color;
		}

		// Each view is looked up and tinted only when present, since these controls come from the
		// inflated stub.
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}

		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}

		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}

		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}
	}

	/**
	 * Starting the service before binding keeps it running after this activity unbinds in onStop.
	 * When already bound, the intent is delivered and the bar refreshed at once; otherwise a bind
	 * is requested and onServiceConnected refreshes the bar when it arrives.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Adds an item only when its id is not in the menu yet, so the branches of onCreateContextMenu
	 * can request the same id without creating duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleStringId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, titleStringId);
		}
	}

	/**
	 * STOPPED and READY show an empty status; every other state shows its own label.
	 */
	private void setStatusFromCache(CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (cacheState == CacheState.STOPPED ||
				cacheState == CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Plays the shown track or starts its download, depending on where the file lives and on the
	 * play mode. Nothing happens without a playlist or with an invalid trackIndex.
	 */
	private void playEpisode(PlayMode playMode)
	{
		if (playlist == null) return;

		if (!playlist.isValidIndex(trackIndex)) return;

		// The service is handed the playlist and told to use the cache before the PLAY intent is
		// sent, so the intent's track index refers to this list.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			// Local files and assets always play directly. The seek bar position is sent as
			// SEEK_TO and also stored as the file's saved progress, so playback and a later
			// restore use the same start point.
			if (item.isLocalFile() || item.isAsset())
			{
				Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
				audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

				int startPosition = getSeekPosition();
				audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", startPosition);
				if (audioCacheService != null)
				{
					audioCacheService.setProgress(item.uri, startPosition);
				}

				setStatusFromCache(CacheState.PLAYING);

				startAudioService(audioServiceIntent);
			}
			else if (!item.isLiveStream() && item.isRemote())
			{
				// Remote items that are not live streams need the cache service; without it only a
				// toast appears. Live streams and items that are neither local, asset nor remote
				// get no action.
				if (audioCacheService != null)
				{
					// A cached copy plays from the cache; the status reads STREAMING only when the
					// service is already streaming this same file, otherwise PLAYING.
					if (audioCacheService.isCacheAvailable(item.uri))
					{
						Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);

						audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
						audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

						int startPosition = getSeekPosition();
						audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", startPosition);
						audioCacheService.setProgress(item.uri, startPosition);

						boolean currentTrackStreaming = (audioService != null) &&
													  isCurrentFile(audioService.getCurrentItem().uri) &&
													  audioService.isStreaming();

						setStatusFromCache(currentTrackStreaming ? CacheState.STREAMING : CacheState.PLAYING);

						startAudioService(audioServiceIntent);
					}
					else
					{
						// Uncached file in STREAM mode plays over the network; here the status
						// reads PLAYING only when the service is already playing this file from
						// its cache, otherwise STREAMING.
						if (playMode == PlayMode.STREAM)
						{
							Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);

							audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

							int startPosition = getSeekPosition();
							audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", startPosition);
							audioCacheService.setProgress(item.uri, startPosition);

							boolean currentTrackPlaying = (audioService != null) &&
														  isCurrentFile(audioService.getCurrentItem().uri) &&
														  audioService.isPlayingFromCache();

							setStatusFromCache(currentTrackPlaying ? CacheState.PLAYING : CacheState.STREAMING);

							startAudioService(audioServiceIntent);
						}
						else
						{
							// Any other mode downloads instead of playing. The download starts
							// only when canDownload allows it, the uri is non-empty and
							// StorageUtils permits downloads; the current seek position is stored
							// first, and startDownload is called with true here, whereas the menu
							// download passes false.
							if (canDownload(item.uri))
							{
								String sourceFileName = item.uri;
								if (sourceFileName != null && sourceFileName.length() > 0)
								{
									if (StorageUtils.isDownloadAllowed())
									{
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.startDownload(sourceFileName, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause and sets the container's click listener to match: while
	 * playing a tap on the container pauses, otherwise it plays.
	 */
	private void setPlayButtonState(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			if (isPlaying)
			{
				buttonsView.setOnClickListener(pauseClickListener);
			}
			else
			{
				buttonsView.setOnClickListener(playClickListener);
			}
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False while the cache service is unbound, or when the file is queued, downloading,
	 * downloaded or playing; any other state, NONE included, allows a download.
	 */
	private boolean canDownload(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState state = audioCacheService.getState(file);
		return (state != CacheState.QUEUED &&
				state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED &&
				state != CacheState.PLAYING);
	}

	/**
	 * Makes the item at trackIndex the shown track and fills every view for it; an index with no
	 * item leaves the screen and trackIndex unchanged. trackIndex is set first because status,
	 * progress and menu updates read it, and syncPlaybackState runs last so the service's live
	 * state overrides the saved progress.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null) return;
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			this.trackIndex = trackIndex;
			
			String title = item.title;
			String description = item.description;
			String dateText = "";

			// The date is shown relative to now at minute granularity with abbreviated month; a
			// date DateParser cannot parse is shown as the raw string, and an empty date hides the
			// view.
			if (item.date != null && item.date.length() > 0)
			{
				Date date = DateParser.parse(item.date);
				Date now = new Date();
				if (date != null)
				{
					CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
																					DateUtils.MINUTE_IN_MILLIS,
																					DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
					dateText = relativeDate.toString();
				}
				else
				{
					dateText = item.date;
				}
			}

			TextView view;
			
			view = (TextView)findViewById(R.id.title_text);
			if (view != null)
			{
				view.setText(title);
			}

			view = (TextView)findViewById(R.id.track_text);
			if (this.trackIndex != -1 && playlist != null)
			{
				// The position is shown 1-based: index 2 in a ten-item list formats
				// R.string.x_of_y with 3 and 10.
				String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
				if (view != null)
				{
					view.setText(trackText);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}

			view = (TextView)findViewById(R.id.date_text);
			if (dateText != null && dateText.length() > 0)
			{
				if (view != null)
				{
					view.setText(dateText);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}

			view = (TextView)findViewById(R.id.description_text);
			if (view != null)
			{
				// A null description is replaced by the no-description string before being shown.
				if (description == null)
				{
					description = getString(R.string.no_description);
				}

				view.setText(description);
			}

			view = (TextView)findViewById(R.id.artist_heading);
			View lineView = findViewById(R.id.artist_line);
			TextView artistText = (TextView)findViewById(R.id.artist_text);
			String artist = "";
			if (artist.length() > 0)
			{
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			updateStatusFor(item.uri);
			
			// The download bar stays hidden unless this file is downloading; the PROGRESS
			// broadcast makes it visible again.
			if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
			{
				hideDownloadProgress();
			}
			
			// The bar's range is the duration times 1000: a duration of 125 is formatted by
			// formatSeconds for the total and sets the maximum to 125000. A duration of 0 or less
			// leaves the previous maximum and total text.
			if (item.duration > 0)
			{
				String timeTotal = TimeFormatter.formatSeconds(item.duration);
				setTotalTime(timeTotal);
				if (getSeekBar() != null)
				{
					seekBar.setMax(item.duration * 1000);
				}
			}
			// Saved progress is applied only when it is positive and the cache service is bound.
			restoreProgress(item.uri);

			updateGotoMenuItem();
			updateMenuItems();

			syncPlaybackState();
			
			String currentTitle = getActivityTitleForAnalytics();
			String screenName = "Podcast (" + AppUtils.getAppName(this, featureId) + ")";
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String file)
	{
		if (audioCacheService == null) return false;

		return (audioCacheService.getState(file) == CacheState.DOWNLOADING);
	}

	/**
	 * Compares with the playlist's own current index rather than the service's track index.
	 */
	private boolean isCurrentTrack()
	{
		if (playlist != null && playlist.getCurrentIndex() == trackIndex)
		{
			return true;
		}

		return false;
	}

	/**
	 * Unlike isDownloading, this also counts QUEUED; the context menu and onPrepareOptionsMenu use
	 * it to offer cancelling, while updateMenuItems uses isDownloading.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null) return false;
		
		CacheState state = audioCacheService.getState(file);
		return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
	}
	
	/**
	 * Stricter than isPlaylistPlaying: the service must also be on the shown track. It does not
	 * check whether audio is actually playing.
	 */
	private boolean isCurrentPlaying()
	{
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex);
	}

	/**
	 * Null or empty names never match, so a broadcast without a file name cannot be taken for the
	 * shown track.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return fileName != null &&
			   fileName.length() > 0 &&
			   fileName.equals(getCurrentFile());
	}

	private CacheState getCacheStatus(String fileName)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getState(fileName);
		}
		else
		{
			return CacheState.NONE;
		}
	}

	/**
	 * Acts only when the service is on this playlist and the shown track: the cache state becomes
	 * PAUSED first, then the PAUSE action is sent to the service; otherwise nothing happens.
	 */
	private void pausePlayback()
	{
		boolean currentPlaying = (audioService != null &&
								  playlist != null &&
								  playlist.isSamePlaylist(audioService.getPlaylist()) &&
								  audioService.trackIndex == trackIndex);

		if (currentPlaying)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
			}
			
			Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(audioServiceIntent);
		}
	}

	/**
	 * Returns 0 when the seek bar is absent, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		else
		{
			return 0;
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * The uri of the shown item is the key for every cache-service call and for matching
	 * broadcasts; an empty string comes back when there is no playlist or item.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text.
	 */
	private void updateStatusFor(String sourceFile)
	{
		if (audioCacheService != null)
		{
			CacheState state = audioCacheService.getState(sourceFile);
			setStatusFromCache(state);
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves the bar and time text to the file's saved position; a saved value of 0 or less, an
	 * unbound cache service or an absent bar leaves both untouched.
	 */
	private void restoreProgress(String sourceFile)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(sourceFile);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Visible only when the service plays this playlist on a track other than the shown one;
	 * setVisible and the menu rebuild happen only when the visibility actually changes.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoTrackItem != null)
		{
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean isVisible = (audioService != null &&
								 trackIndex != -1 &&
								 isPlaylistPlaying() &&
								 !isCurrentTrack());
											 
			if (wasVisible != isVisible)
			{
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeTotal)
	{
		if (this.timeTotal == null)
		{
			this.timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (this.timeTotal != null)
		{
			this.timeTotal.setText(timeTotal);
		}
	}

	/**
	 * Download options appear only for remote files without a cached copy: download when
	 * canDownload allows it, cancel while downloading; delete appears whenever a cached copy
	 * exists. With the cache service or playlist absent all three are hidden. The menu is rebuilt
	 * once, and only if any visibility changed.
	 */
	private void updateMenuItems()
	{
		boolean optionsUpdated = false;
		if (audioCacheService != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showDownloadOptions = false;
			if (item != null)
			{
				if (item.isRemote() && !audioCacheService.isCacheAvailable(currentFile))
				{
					showDownloadOptions = true;
				}
			}

			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = (showDownloadOptions && canDownload(currentFile));
				if (wasVisible != isVisible)
				{
					downloadItem.setVisible(isVisible);
					optionsUpdated = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = (showDownloadOptions && isDownloading(currentFile));
				if (wasVisible != isVisible)
				{
					cancelDownloadItem.setVisible(isVisible);
					optionsUpdated = true;
				}
			}
			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = audioCacheService.isCacheAvailable(getCurrentFile());
				if (wasVisible != isVisible)
				{
					deleteItem.setVisible(isVisible);
					optionsUpdated = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				optionsUpdated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				optionsUpdated = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				optionsUpdated = true;
			}
		}
		
		if (optionsUpdated)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String timeCurrent)
	{
		if (this.timeCurrent == null)
		{
			this.timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (this.timeCurrent != null)
		{
			this.timeCurrent.setText(timeCurrent);
		}
	}
	
	/**
	 * Matches buttons, blinking and status to the service. If the service is on another playlist
	 * or track, play is shown and blinking stops. Otherwise Playing refreshes the bar and blinks,
	 * Paused stops blinking, Stopped resets progress to zero and blinks, and Preparing blinks and
	 * shows buffering for a remote file with no cached copy.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null) return;
		if (!isCurrentPlaying())
		{
			setPlayButtonState(false);
			stopBlinking();
			return;
		}
		
		setPlayButtonState(audioService.isPlaying());

		PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == PlaybackState.Playing)
		{
			updateSeekBar();
			
			startBlinking();

			String currentFile = getCurrentFile();
			setStatusFromCache(resolveCacheStatus(currentFile, CacheState.PLAYING));
		}
		else if (playbackState == PlaybackState.Paused)
		{
			stopBlinking();

			setStatusFromCache(CacheState.PAUSED);
		}
		else if (playbackState == PlaybackState.Stopped)
		{
			resetProgress();

			startBlinking();

			setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			startBlinking();

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isRemote())
					{
						if (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resets both bar and time text to zero, ignoring any saved progress.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * The bar is always looked up again because onStop clears the field. When the service has
	 * prepared the shown track, maximum, position and total come from the service and a playing
	 * service starts progressUpdater; otherwise the bar shows the file's saved progress or zero.
	 * Nothing runs while the service is unbound.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean playlistsEqual = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean trackIsCurrent = (playlistsEqual) && (audioService.trackIndex == trackIndex);

			if (audioService.isPrepared() && trackIsCurrent)
			{
				// This maximum comes from the service and replaces the one showTrack derived from
				// the item's duration.
				seekBar.setMax(audioService.getDuration());

				int curPos = audioService.getPosition();
				if (curPos > 0)
				{
					seekBar.setProgress(curPos);
					String timeCurrent = TimeFormatter.formatTime(curPos);
					setCurrentTime(timeCurrent);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				String timeTotal = "0:00";
				if (totalTime > 0)
				{
					timeTotal = TimeFormatter.formatTime(totalTime);
				}
				setTotalTime(timeTotal);

				// progressUpdater reposts itself while playing, so one post here keeps the bar
				// moving until playback stops.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null)
				{
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						String timeCurrent = TimeFormatter.formatTime(progress);
						setCurrentTime(timeCurrent);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without the cache service or an item only the bar is reset; the time text
					// keeps its value.
					seekBar.setProgress(0);
				}
			}

			// The listener is attached again on every refresh, and only user drags act. A drag
			// seeks the service only when it is on the shown track, but the time text and saved
			// progress change either way, so dragging on another track sets where that track will
			// start.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								boolean playlistsEqual = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
								boolean trackIsCurrent = (playlistsEqual) && (audioService.trackIndex == trackIndex);

								if (trackIsCurrent)
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.formatTime(progress));

								if (audioCacheService != null)
								{
									audioCacheService.setProgress(getCurrentFile(), progress);
								}
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekbar)
					{
					}
				});

			// Pause shows only when the service is playing and the shown track is current.
			boolean isPlaying = (audioService.isPlaying() && trackIsCurrent);
			setPlayButtonState(isPlaying);
		}
	}

	private void stopBlinking()
	{
		if (statusBlinker != null)
			statusBlinker.stop();
	}

	/**
	 * Blinking needs timeCurrent, which is set only once setCurrentTime has run, so before that
	 * the call does nothing; the time is made visible right after starting.
	 */
	private void startBlinking()
	{
		if (statusBlinker != null && timeCurrent != null)
		{
			statusBlinker.start();
			
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs once a second through the seek bar's queue. It returns early once onStop clears the bar
	 * or the service, updates the bar only for the shown track, and reposts itself only while the
	 * service is playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			public void run()
			{
				if (seekBar == null || audioService == null) return;

				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean playlistsEqual = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean trackIsCurrent = (playlistsEqual) && (audioService.trackIndex == trackIndex);
					if (trackIsCurrent)
					{
						int curPos = audioService.getPosition();
						if (curPos > 0)
						{
							seekBar.setProgress(curPos);
							String timeCurrent = TimeFormatter.formatTime(curPos);
							setCurrentTime(timeCurrent);
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11099_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Plays in the mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			playEpisode(playMode);

			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Sets up the controls, resolves featureId and restores the shown track index; service binding
	 * waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11099_activity_title);
		
		// The episode controls layout is inflated into the stub; an inflated id of -1, which is
		// View.NO_ID, leaves the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			int controlsId = -1;
			stub.setInflatedId(controlsId);
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the container all open the same context menu on long press.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if (featureId == -1)
		{
			featureId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11099");
		}

		// Restores the index written by onSaveInstanceState; onStart loads the playlist and shows
		// this track if the playlist is still null here.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11099_PlaylistManager.getLoadedPlaylist();
				showTrack(trackNumber);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 applies the toolbar theme's text colour until a palette swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the long-press menu from the current cache and playback state. Ids 11 to 19 stand for
	 * download and play, download, cancel, stream, play, pause, stop, rewind and delete, and
	 * onContextItemSelected handles them.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without the cache service or a playlist only the header title is set.
		if (audioCacheService == null || playlist == null) return;

		AudioItem item = playlist.getItem(trackIndex);
		// A remote file with no cached copy gets download, cancel, stream, pause and stop entries
		// but no play entry; other cases offer play, pause and stop as the service state allows.
		if (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(getCurrentFile()))
		{
			if (downloadEnabled && canDownload(getCurrentFile()))
			{
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile()))
			{
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			String currentFile = getCurrentFile();
			boolean canStream = false;
			if (audioCacheService != null)
			{
				CacheState state = audioCacheService.getState(currentFile);
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				canStream = (state != CacheState.STREAMING &&
							 state != CacheState.DOWNLOADING &&
							 state != CacheState.DOWNLOADED &&
							 state != CacheState.PLAYING &&
							 state != CacheState.PAUSED);
			}
			if (canStream)
			{
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			
			if (isCurrentPlaying() && (audioService.isPlaying()))
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null)
		{
			// With no service bound isCurrentPlaying is false, so play is offered here without
			// audioService being touched.
			if (!isCurrentPlaying() || !audioService.isPlaying())
			{
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		}
		else
		{
			if (!isCurrentPlaying() || !audioService.isPlaying())
			{
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isCurrentPlaying()  && (audioService.isPlaying()))
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentPlaying()  && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		
		// Rewind appears whenever the bar is past zero; delete appears whenever a cached copy
		// exists.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isCacheAvailable(getCurrentFile()))
		{
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Loads the playlist if needed, shows the track, binds both services, registers the receivers
	 * and refreshes the bar. showTrack runs before the connections complete, so the connection
	 * callbacks repeat the status, progress and menu updates once the services are available.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast11099_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null)
		{
			// A restored trackIndex takes precedence over the intent's TRACK_INDEX; an intent
			// without that extra shows nothing.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackNumber != -1)
					{
						showTrack(trackNumber);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; the PLAY intent in startAudioService
		// starts it.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, with BIND_IMPORTANT. When it is already
		// bound only the active and preloaded cache files are set again.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			if (cacheBound)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setActiveFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast11099_cache.dat");
				}
			}
		}

		// The receivers are registered with LocalBroadcastManager, so they see only broadcasts
		// sent inside the app; each filter lists the actions its receiver handles.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		
		// Uses whatever service is already bound; on a first start audioService is still null and
		// the call only looks up the bar.
		updateSeekBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Saves the cache state while audioCacheService still holds the reference that is cleared just
	 * after, then unbinds both services, unregisters the receivers and drops the seek bar and
	 * status references.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSaveCache(this, audioCacheService);

		// A bind that was requested but has not connected yet is also undone.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		// Blinking is stopped before the base class teardown runs.
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * A main swatch other than -1 colours the controls and header backgrounds; the text swatch
	 * goes to applyToolbarColor, where -1 falls back to the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int mainSwatchColor, int textSwatchColor)
	{
		if (mainSwatchColor != -1)
		{
			toolbarColor = mainSwatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textSwatchColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// onCreate reads the shown track index back from this same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Keeps references to the four items that the update methods toggle later; the share item is
	 * shown on the toolbar with a share icon, or removed when showShareOption is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption)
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes every visibility whenever the menu is prepared, which
	 * supportInvalidateOptionsMenu triggers. Goto also requires a current index other than -1, and
	 * cancel uses isQueuedOrDownloading, so a queued download can be cancelled here too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			final String currentFile = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean showDownloadOptions = false;
			if (item != null)
			{
				if (item.isRemote() && !audioCacheService.isCacheAvailable(currentFile))
				{
					showDownloadOptions = true;
				}
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(showDownloadOptions && canDownload(currentFile));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(showDownloadOptions && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	/**
	 * Reuses this activity for a new track: the intent is stored, the playlist is refreshed when
	 * the manager has one loaded, and a TRACK_INDEX other than -1 is shown; without that extra the
	 * current track stays.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			this.setIntent(intent);

			Playlist loadedList = Podcast11099_PlaylistManager.getLoadedPlaylist();
			if (loadedList != null)
			{
				playlist = loadedList;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Download and delete go through the bound cache service, or through an intent that starts it
	 * when unbound; cancel needs it bound.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		int trackNumber;
		
		switch (item.getItemId())
		{
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					// AUTOPLAY false asks the cache service only to download the file.
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Jumps to the playlist's current index; -1 means nothing is current and a
					// toast is shown instead.
					trackNumber = playlist.getCurrentIndex();
					if (trackNumber != -1)
					{
						showTrack(trackNumber);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			// Seeks the service to 0 whenever it plays this playlist, clears the saved progress of
			// the playlist's current item, and resets the bar only when the service is on the
			// shown track.
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.stop:
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Builds a "listening to" text from the title plus artist, author and date in
			// parentheses, then the uri. For example, title "Ep 5" with author "B", no artist and
			// a parseable date gives "Ep 5 (B, " followed by the abbreviated date, ")" and the
			// uri. Without a playlist the activity title is used.
			case R.id.share:
				String episodeName = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						episodeName = currentItem.title;
						String artistName = currentItem.artist;
						String author = currentItem.author;
						String pubDate = currentItem.date;

						boolean haveArtist = (artistName != null && artistName.length() > 0);
						boolean haveAuthor = (author != null && author.length() > 0);
						boolean havePubDate = (pubDate != null && pubDate.length() > 0);
						if (haveArtist || haveAuthor || havePubDate)
						{
							episodeName = episodeName + " (";
							Date date;
							if (haveArtist)
							{
								episodeName = episodeName + artistName;
								if (haveAuthor)
									episodeName = episodeName + ", " + author;
								if (havePubDate)
								{
									date = DateParser.parse(pubDate);
									if (date != null)
									{
										episodeName = episodeName + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAuthor)
							{
								episodeName = episodeName + author;
								if (havePubDate)
								{
									date = DateParser.parse(pubDate);
									if (date != null)
									{
										episodeName = episodeName + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (havePubDate)
							{
								date = DateParser.parse(pubDate);
								if (date != null)
								{
									episodeName = episodeName + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							episodeName = episodeName + ")";
						}

						episodeName = episodeName + " " + currentItem.uri;
					}
					title = episodeName;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The ids match the entries added in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A PendingIntent that plays this track is handed to the download; the new
						// request code from RequestCodes.next() keeps it distinct from other
						// pending intents built from an equal intent.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast11099.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}

						getActivityTitleForAnalytics();
					}
				}
				return true;

			case 13:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case 19:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case 12:
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 16:
				if (isCurrentPlaying())
				{
					pausePlayback();
				}
				return true;

			// Play uses the preferred mode; stream (14) forces STREAM whatever the preference.
			case 15:
				playEpisode(playMode);
				
				getActivityTitleForAnalytics();

				return true;

			case 14:
				playEpisode(PlayMode.STREAM);

				getActivityTitleForAnalytics();

				return true;

			case 17:
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Keeps buttons, bar, status and track in step with broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				// Only type-2 broadcasts about the shown track count: the playlist's current index
				// must equal trackIndex and the broadcast item must match the playlist's current
				// item. Any other state change resets the bar to this file's saved progress, shows
				// play and blinks the time.
				boolean playlistItem = (playerType == 2);

				if (playlistItem && (playlist != null) && item != null &&
					playlist.getCurrentIndex() == trackIndex &&
					item.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf needs an exact constant name; a null or unknown STATE extra throws.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					setPlayButtonState(playbackState == PlaybackState.Playing);

					if (playbackState == PlaybackState.Playing)
					{
						updateSeekBar();
						
						startBlinking();

						String currentFile = getCurrentFile();
						setStatusFromCache(resolveCacheStatus(currentFile, CacheState.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused)
					{
						stopBlinking();

						setStatusFromCache(CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetProgress();

						startBlinking();
						
						setStatusFromCache(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						startBlinking();
						
						if (playlist != null)
						{
							AudioItem itemP = playlist.getItem(trackIndex);
							if (itemP != null)
							{
								if (itemP.isRemote())
								{
									if (audioCacheService == null || !audioCacheService.isCacheAvailable(itemP.uri))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// The goto item is refreshed only when playback starts.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
					{
						updateGotoMenuItem();
					}
				}
				else
				{
					resetProgress();
					restoreProgress(getCurrentFile());

					setPlayButtonState(false);

					startBlinking();
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates for the shown file move the bar and are stored as the file's
				// saved progress.
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (isCurrentFile(filename))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				// The screen follows the service to another track only while the service plays
				// this playlist.
				if (newTrackIndex != trackIndex && isPlaylistPlaying())
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound, on whatever track is shown.
				if (audioService != null)
				{
					setStatusFromCache(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Reports download progress, cancellation and errors, each only for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
					long contentLength = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

					// With a known total, the status shows bytes of total and the bar the ratio;
					// both byte counts pass through toProgressValue because ProgressBar takes int
					// values, and the bar hides once progress reaches total. With an unknown total
					// only the received bytes are shown.
					if (contentLength > 0)
					{
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));

						int progress = TimeFormatter.toProgressValue(progressBytes);
						int total = TimeFormatter.toProgressValue(contentLength);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile()))
				{
					setStatusFromCache(CacheState.CANCELLED);
					hideDownloadProgress();

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile()))
				{
					// A message in the broadcast is shown inside the error string; without one the
					// generic ERROR label is used.
					String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusFromCache(CacheState.ERROR);
					}

					hideDownloadProgress();
					
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Reacts to cache changes for the shown file; each handled action refreshes the status and
	 * menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast11099_cache.dat"))
					{
						updateMenuItems();
					}
				}

			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike.
				String sourceFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile()))
				{
					hideDownloadProgress();

					updateMenuItems();

					setStatusFromCache(CacheState.DOWNLOADED);
					
					// When the service is on this track, the new state is stored together with its
					// live position so the saved progress matches where playback is.
					if (audioCacheService != null && playlist != null)
					{
						CacheState cacheState = CacheState.DOWNLOADED;
						// A value of -1 means no service is bound on this track; in that case only
						// the state is stored, and the saved progress is left as it was.
						int playbackPosition = -1;
						if (isCurrentPlaying())
						{
							playbackPosition = audioService.getPosition();
						}
						
						if (playbackPosition != -1)
						{
							audioCacheService.setProgressWithState(sourceFile, playbackPosition, cacheState);
						}
						else
						{
							audioCacheService.setState(sourceFile, cacheState);
						}
					}
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile()))
				{
					// The deleted message stays for 4500 ms; then the status returns to the
					// playback state, or to the file's cache state when nothing plays, and the
					// menu items are refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						// Show the "deleted" status for a while before restoring the regular status.
						handler.postDelayed(new Runnable()
							{
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatusFromCache(CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatusFromCache(CacheState.PAUSED);
										}
										else if (audioCacheService != null)
										{
											setStatusFromCache(audioCacheService.getState(getCurrentFile()));
										}
									}
									else if (audioCacheService != null)
									{
										setStatusFromCache(audioCacheService.getState(getCurrentFile()));
									}

									updateMenuItems();
								}
							}, 4500L);
					}

					Toast.makeText(Podcast11099_Episode.this,
								   context.getString(R.string.downloaded_file_deleted),
								   Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (sourceFile != null && sourceFile.length() > 0 && sourceFile.equals(getCurrentFile()))
				{
					setStatusFromCache(CacheState.CANCELLED);

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusFromCache(CacheState.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
				{
					String statusName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
					if (statusName != null)
					{
						// valueOf needs the STATUS extra to be an exact CacheState name; an
						// unknown name throws.
						CacheState status = CacheState.valueOf(statusName);
						setStatusFromCache(status);
						updateMenuItems();
					}
				}
			}
		}
	}
}
