/*
 * Shows a single podcast episode from a shared playlist and lets the user play, pause, seek,
 * stream, download, cancel or delete it. Playback goes through a bound audio service, and download
 * state and per-file playback positions go through a bound cache service. onStart takes the
 * playlist from the playlist manager, loads the episode from trackIndex or the launching intent,
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds the services and unregisters the receivers. The episode shown is identified by
 * trackIndex and its file by the item's uri. Button, menu and seek-bar actions become service
 * calls or intents. Broadcasts from the services are matched against that index or uri before they
 * update the status text, seek bar, time labels, play/pause buttons and menu items.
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

public class Podcast16232_Episode extends MivorioActivity
{
	/**
	 * Gates the download entries in both the context menu and the options menu. Because it is
	 * static, every instance of this activity shares the same value.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * -1 means the index has not been looked up yet; onCreate resolves it once through
	 * AppUtils.getActivityIndex.
	 */
	int podcastId = -1;
	/**
	 * Position in the playlist of the episode this screen shows, or -1 until loadTrack accepts an
	 * index. It is independent of the playlist's current index, which is the track the audio
	 * service is on, and it is saved under "Track" when the activity is recreated.
	 */
	private int trackIndex = -1;
	/**
	 * When true, the share item is pinned to the toolbar; when false, onCreateOptionsMenu removes
	 * it.
	 */
	private boolean showShareOption = true;
	/**
	 * Flipped by every blinker run; it decides whether the next run shows or hides the
	 * current-time text.
	 */
	private boolean statusBlinkOn;
	/**
	 * Mode used by the play button and the Play context entry; onStart replaces it with the user's
	 * default from the podcast preferences.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private LocalBroadcastManager broadcastManager;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	/**
	 * Cached from onCreateOptionsMenu so that visibility can be changed later without rebuilding
	 * the menu. They stay null until the menu exists, which is why every use checks for null
	 * first.
	 */
	private MenuItem gotoCurrentItem, 
					downloadItem,
					cancelDownloadItem,
					deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Created together with the activity, so it posts to the thread the activity was built on; it
	 * is used for the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Colour applied to the control icons and labels. applyToolbarTint replaces it, and it keeps
     * its current value when no toolbar theme can be resolved.
     */
    private int toolbarTint = -536870913;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Created once so that updatePlayPauseButtons can swap the same two listener instances onto
     * the buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Starts playback of the shown episode in the current playerMode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
		@Override
		public final void onClick(View v)
		{
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
		}
    }
    
    /**
     * Pauses only when the audio service is on this playlist and this exact track; otherwise
     * pausePlayback does nothing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
    }
    
    private AudioServiceReceiver audioReceiver;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * audioServiceConnected becomes true only after a non-null service arrives.
	 * audioServiceBinding is set when bindService is called and is cleared only in onStop, so
	 * onStart does not bind a second time while a bind is pending.
	 */
	private boolean audioServiceConnected, audioServiceBinding;
    /**
     * Decides, once bound, whose playlist wins: this screen's playlist or the one already held by
     * the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
		    // The binder carries a reference to the service; if it yields null, the method returns
		    // without marking the connection, so a later startAndBind binds again.
		    audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
		    if (audioService == null)
		    	return;
		    
			audioServiceConnected = true;
			updateSeekBar();
			
			if (playlist != null)
			{
				// Four cases follow. An empty service playlist is replaced by ours. The same
				// playlist is adopted from the service so its current index is live. A different
				// playlist that is preparing, playing or paused is left untouched so it is not
				// interrupted. Any other playlist is replaced by ours.
				Playlist tempPlaylist = audioService.getPlaylist();
				// Player type 2 is the value this screen puts in its PLAY and START intents and
				// expects in STATE_CHANGED broadcasts; setting it marks the playlist as owned by
				// this kind of player.
				if (tempPlaylist == null || tempPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(tempPlaylist))
				{
					// Update to the playlist stored in the audio service
					playlist = tempPlaylist;
				} else if (tempPlaylist.state == PlaybackState.Preparing || 
							tempPlaylist.state == PlaybackState.Playing ||
							tempPlaylist.state == PlaybackState.Paused)
				{
					// Do nothing
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Forces onPrepareOptionsMenu to run again so the go-to-current-track item
				// reflects the newly known service.
				supportInvalidateOptionsMenu();
				
				// If the shown episode is the playlist's current item and the service has it
				// paused, the time text stops blinking so it stays steady.
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.state == PlaybackState.Paused)
				{
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null && item2.isSameAs(audioService.getCurrentItem()))
							stopBlinking();
		        }
			} else
			{
				// Without a playlist of its own, the screen adopts the service's playlist only if
				// it is non-empty, has player type 2 and belongs to this activity.
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist != null && tempPlaylist.size() > 0 &&
						audioService.getPlayerType() == 2)
				{	
					// Ownership is accepted on an exact match of the stored activity class name,
					// or when this class name contains the playlist's owner name.
					String activityClassname = getClass().getName();

					if (activityClassname.equals(tempPlaylist.activityClassName) || 
							activityClassname.contains(tempPlaylist.ownerName))
					{
						// The audio service's playlist appears to be in use,
						// so we'll use that.
						playlist = tempPlaylist;
						// Shows the track the service is currently on.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName classname)
		{
			// Only the connection flag is cleared; audioServiceBinding stays set, so onStart does
			// not rebind until onStop has reset it.
			audioServiceConnected = false;
			audioService = null;
		}
    };
    
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
	/**
	 * Set on connection even when the service reference turns out null; in that case cacheService
	 * stays null and every cache-dependent path is skipped.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set in onStart before binding so that repeated onStart calls do not start and bind the cache
	 * service twice; onStop clears it.
	 */
	private boolean cacheServiceRequested;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The cache service is reached through the same binder-reference pattern as the audio
			// service.
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
			cacheServiceBound = true;
						
			if (cacheService != null)
			{				
				// Selects the general cache file and preloads this podcast's own file. onStart
				// repeats both calls when the service is already bound.
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast16232_cache.dat");
				
				if (playlist != null)
				{
					// Cache state and saved position can only be shown once the cache service is
					// bound, so they are refreshed here for the shown episode.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshStatus(item.uri);
						
						boolean isCurrentTrack = 
								audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && 
								audioService.trackIndex == trackIndex;
		
						// Only update the progress if the player isn't playing
						// this track. If it's playing, it'll start sending
						// position-changed notifications which will be more accurate.
						if (!isCurrentTrack)
							restoreProgress(item.uri);
					}
					
					updateMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName classname)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
    };
    
    /**
     * Each run flips the current-time text between visible and invisible, so repeated runs make it
     * blink. startBlinking and stopBlinking drive the timer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
		@Override
		public final void run()
		{
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
    });
    
    /**
     * Polls the audio service once a second and copies its position into the seek bar and time
     * text.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Does nothing unless the service is playing or paused, and the seek bar and time are
			// only written when the service is on this exact track; a position of 0 or less is
			// shown as 0:00.
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrentTrack = 
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						audioService.trackIndex == trackIndex;
				
				if (isCurrentTrack)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));	
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				// Reschedules only while the service is playing, so a pause or stop ends the
				// polling after the next run.
				if (audioService.isPlaying())
				{
					// Check again in one second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Looks the seek bar up lazily, because onStop sets the field back to null.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * A cache state other than NONE wins over the caller's default. For example, the default
	 * PLAYING becomes DOWNLOADED if the cache reports DOWNLOADED, and stays PLAYING if the cache
	 * reports NONE or no cache service is bound.
	 */
	private CacheState resolveCacheStatus(String filename, CacheState defaultStatus)
	{
		CacheState resolvedCacheStatus;
        CacheState cacheStatus = cacheService != null ?
                cacheService.getState(filename) :
                CacheState.NONE;
        if (cacheStatus != CacheState.NONE)
        	resolvedCacheStatus = cacheStatus;
        else
        	resolvedCacheStatus = defaultStatus;
       
		return resolvedCacheStatus;
	}
	
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker accessChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	public String[] getParentClassNamesArray() 
	{
		// The allowed parent activities come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes); 
	}
	@Override
	protected boolean isParentReachable() { return accessChecker.isReachable(this, "material"); }
	@Override
	protected boolean isDetailActivity() { return true; }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_episode_main); }
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Podcast16232_activity_title);
    }
    
	/**
	 * A primaryColor of -1 leaves the backgrounds as they are; any other value colours the
	 * controls bar and the episode header. The tint is applied in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
			
			LinearLayout episodeHeaderScrollView = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeaderScrollView != null)
				episodeHeaderScrollView.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarTint(textColor);
	}
    
    /**
     * A textColor of -1 takes the text colour from the toolbar theme attribute; if that attribute
     * resolves to 0, the previous toolbarTint is kept.
     */
    private void applyToolbarTint(int textColor)
    {
		if (textColor == -1)
		{
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else
			toolbarTint = textColor;

		// SRC_IN keeps each icon's shape and alpha but replaces its colour with the tint.
		ImageView playButtonImage = (ImageView) findViewById(R.id.play);
		if (playButtonImage != null)
			playButtonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
		if (pauseButtonImage != null)
			pauseButtonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.time_current);
		if (titleText != null)
			titleText.setTextColor(toolbarTint);

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(toolbarTint);

		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if (timeTotalTextView != null)
			timeTotalTextView.setTextColor(toolbarTint);

		TextView composerTextView = (TextView) findViewById(R.id.track_text);
		if (composerTextView != null)
			composerTextView.setTextColor(toolbarTint);

		TextView albumTextView = (TextView) findViewById(R.id.date_text);
		if (albumTextView != null)
			albumTextView.setTextColor(toolbarTint);
    }
	
    /**
     * Sets up views and listeners only. The playlist and services are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast16232_activity_title);
		
		// Inflate the episode controls into the music controls stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it declares itself.
			musicControlsStub.setInflatedId(-1);
			View view = musicControlsStub.inflate();
			if (view == null)
				// Inflation failed, so hide it.
				musicControlsStub.setVisibility(View.GONE);
		}
		
        // Long-pressing the play button, the pause button or their container opens
        // onCreateContextMenu; a plain click plays or pauses.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            this.registerForContextMenu(buttonsView);
                
        // Done only while the id is still -1, so it is resolved once per instance.
        if (podcastId == -1)
        	podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16232");
        
        // onSaveInstanceState always writes "Track". The restored index stays in trackIndex, and
        // onStart's loadTrack reopens that episode.
        if (savedInstanceState != null)
        {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1)
        		loadTrack(trackIndex);
        }
        
        if (playlist != null && trackIndex == -1)
        {
			Intent intent2 = getIntent();
			if (intent2 != null)
			{
				int trackIndex = intent2.getIntExtra("TRACK_INDEX", -1);
			    playlist = Podcast16232_PlaylistManager.getCachedPlaylist();
			    loadTrack(trackIndex);
			}
        }
        
        // The banner is loaded again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Volume buttons control the music volume instead of the notification level.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Gives the controls the theme-derived tint before any toolbar swatch arrives.
        applyToolbarTint(-1);
    }
    
    /**
     * Rebuilt on every long-press. The entries use ids 11 to 19, which onContextItemSelected
     * handles. Until both the cache service and a playlist exist, the menu shows only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null)
    		return;
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	if (cacheService != null && playlist != null)
    	{
	        AudioItem item = playlist.getItem(trackIndex);
	    	// The first branch covers a remote episode that is not cached yet. The other two cover
	    	// local, asset or cached episodes, or a remote item whose cache is available.
	    	if (item != null && item.isRemote() && !cacheService.isCacheAvailable(getCurrentFile()))
	    	{
	    		// Both download entries require downloads to be enabled and a cache state that is
	    		// not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
	    		if (downloadsEnabled && isDownloadable(getCurrentFile()))
	    		{
	    			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	    			addMenuItem(menu, 12, R.string.audio_context_menu_download);
	    		}
	    		
	    		if (isQueuedOrDownloading(getCurrentFile()))
	    		{
	    			addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    		}
	    		
	    		String currentFile = getCurrentFile();
	    		CacheState currentCacheStatus;
	        	// Stream is offered unless the file is already streaming, downloading, downloaded,
	        	// playing or paused, so a QUEUED file can still be streamed.
	        	boolean isDownloadable = cacheService != null ?
					((currentCacheStatus = cacheService.getState(currentFile)) != CacheState.STREAMING &&
					currentCacheStatus != CacheState.DOWNLOADING &&
					currentCacheStatus != CacheState.DOWNLOADED &&
					currentCacheStatus != CacheState.PLAYING &&
					currentCacheStatus != CacheState.PAUSED) :
					false;
	    		
	    		if (isDownloadable)
	    		{
	    			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	    		}
	    		
	    		// isCurrentPlaying only checks that the service is on this playlist and track, so
	    		// isPlaying and isPaused decide between Pause and Stop.
	    		if (isCurrentPlaying() && audioService.isPlaying())
	    		{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    		}
	    		
		    	if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
	    	} else if (audioService == null)
	    	{
	    		if (!isCurrentPlaying() || !audioService.isPlaying())
	    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	    	} else
	    	{
	    		// Play is offered unless the service is already playing this track; pausing or
	    		// stopping it brings Play back.
	    		if (!isCurrentPlaying() || !audioService.isPlaying())
	    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	    		
	    		if (isCurrentPlaying() && audioService.isPlaying())
	    		{    	
	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    		}
	    		
		    	if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
	    	}
	    		
	    	// Rewind appears only when the seek bar is past zero.
	    	if (seekBar != null && seekBar.getProgress() > 0)
	    	{
	    		addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	    	}
	    	
	    	// Delete appears only when a cached copy of the current file exists.
	    	if (cacheService.isCacheAvailable(getCurrentFile()))
	    	{
	    		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	    	}
    	}
    }
    
    /**
     * Compares the playlist's current index, which the service advances, with the shown index; it
     * does not check the service at all.
     */
    private boolean isCurrentTrack() 
    {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
	/**
	 * True when the service is bound and holds the same playlist as this screen, whichever track
	 * it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && 
				playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * True whenever the service holds this playlist and is on the shown track, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentPlaying()
	{
		boolean isCurrentPlaying = audioService != null &&        
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
		return isCurrentPlaying;
	}
	
	/**
	 * Skips an id that is already in the menu, so an entry cannot appear twice even if two
	 * branches request it.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemLabel)
	{
		if (menu.findItem(menuItemId) == null)
			menu.add(0, menuItemId, 0, menuItemLabel);
	}
	
    /**
     * Keeps references to the four items whose visibility changes later, then lets the base class
     * finish the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
		// When sharing is enabled, the share item is pinned to the toolbar with its share icon.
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
		} else
		{
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Recomputes every conditional item each time the menu is shown. updateMenuItems and
     * updateGotoMenuItem do the same work incrementally between those times.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// For example, if the service is on index 3 of this playlist and index 1 is shown,
		// go-to-current is visible. With index 3 shown, or a current index of -1, it is hidden.
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
    		{
    			boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentTrackIndex = playlist.getCurrentIndex();
    			
    			gotoCurrentItem.setVisible(isPlaylistActive && 
    					currentTrackIndex != -1 &&
    					currentTrackIndex != trackIndex);
    		} else
    		{
    			gotoCurrentItem.setVisible(false);
    		}
		}
		
		// The download items need downloads enabled, a bound cache service and a playlist;
		// otherwise all three are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
        	String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && 
					item.isRemote() && 
					!cacheService.isCacheAvailable(currentFile);
			if (downloadItem != null)
			{
				// Download is visible only for a remote, uncached file whose state is not QUEUED,
				// DOWNLOADING, DOWNLOADED or PLAYING.
				boolean isQueued = isDownloadable(currentFile);
				downloadItem.setVisible(isDownloadable && isQueued);
			}
			
			if (cancelDownloadItem != null)
			{
				// Cancel is visible for a remote, uncached file that is queued or downloading.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}
			
			if (deleteItem != null)
			{
				// Delete follows only whether a cached copy exists, whether or not the item is
				// remote.
				deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentFile()));
			}
		} else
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
	
	/**
	 * Null and empty names are rejected, so a broadcast without a file never matches when
	 * getCurrentFile returns an empty string for a missing item.
	 */
	private boolean isCurrentFile(String filename)
	{
		return filename != null && 
				filename.length() > 0 &&
				filename.equals(getCurrentFile());
	}

    /**
     * Without a bound cache service, every file reports NONE.
     */
    private CacheState getCacheStatus(String filename)
	{
    	return cacheService != null ?
    			cacheService.getState(filename) :
    			CacheState.NONE;
	}
	
	private boolean isDownloading(String filename)
	{
		return cacheService != null ?
				getCacheStatus(filename) == CacheState.DOWNLOADING :
				false;
	}
	
	/**
	 * Without a bound cache service this returns false, so no cancel entry is offered.
	 */
	private boolean isQueuedOrDownloading(String filename)
	{
		CacheState cacheState;
		return cacheService != null ?
				((cacheState = getCacheStatus(filename)) == CacheState.QUEUED ||
				cacheState == CacheState.DOWNLOADING) :
				false;
	}
	
	/**
	 * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING counts as downloadable,
	 * including NONE, PAUSED and STREAMING.
	 */
	private boolean isDownloadable(String filename)
	{
		if (cacheService == null)
			return false;
		else
		{
			CacheState cacheState = getCacheStatus(filename);
			return !(cacheState == CacheState.QUEUED ||
					cacheState == CacheState.DOWNLOADING || 
					cacheState == CacheState.DOWNLOADED ||
					cacheState == CacheState.PLAYING);
		}
	}
	
	/**
	 * Cases that break out of the switch reach the analytics call and return true; cases that
	 * return early skip it. Unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		Intent intent;
	    switch (item.getItemId())
	    {
		    case 15: // Play
		    	playWithMode(playerMode);
		    	break;

			case 17: // Stop
				// Stopping goes through a STOP intent to the service, and only when the service
				// holds this playlist.
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, 
												getApplicationContext(), 
												AudioService.class);
					startService(intent);
				}
				return true;
				
			case 18: // Rewind
				if (isPlaylistActive())
				{
					// The saved position is reset for the playlist's current item, which is the
					// one playing. The seek bar is reset only when that item is also the one
					// shown.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}
					
					if (getSeekBar() != null && 
							isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
				
			case 14: // Stream
				playWithMode(PlayMode.STREAM);
				break;

			// Needs a playlist and an item at trackIndex; otherwise the case returns true without
			// starting anything.
			case 11: // Download and play
				if (playlist != null)
				{
			        AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent distinct from earlier
						// ones, because PendingIntents with the same request code and an equal
						// intent are reused.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast16232.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						// With the cache service bound it is called directly. Otherwise it is
						// started with a DOWNLOAD intent whose extras carry the same file,
						// autoplay flag and play intent.
						if (cacheService != null)
							cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
						else
						{
							intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, 
																getApplicationContext(), 
																AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
							this.startService(intent);
						}
					} else
					{
						return true;
					}
				} else
				{
					return true;
				}
				break;

			case 16: // Pause
				if (isCurrentPlaying())
					pausePlayback();
				return true;

			// Same two paths as above, but with autoplay off and no play intent.
			case 12: // Download
				if (cacheService != null)
				{	
					cacheService.startDownload(getCurrentFile(), false);
				} else
				{
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, 
														getApplicationContext(), 
														AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				return true;

			// Cancelling needs the bound cache service; without it nothing is sent.
			case 13: // Cancel download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
				
			// Deletion uses the bound service or, failing that, a DELETE intent to the cache
			// service.
			case 19: // Delete
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				} else 
				{
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, 
							getApplicationContext(), 
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					this.startService(intent);
				}
				return true;
				
			default:
		    	return super.onContextItemSelected(item);
	    }
	    
	    getActivityTitleForAnalytics();
	    return true;
	}
	
	/**
	 * Needs a playlist and a valid trackIndex. Local files and assets are played directly. A
	 * remote item that is not a live stream is played from the cache if it is cached, streamed
	 * when mode is STREAM, and otherwise downloaded. A remote live stream gets no intent here.
	 */
	private void playWithMode(PlayMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service must hold our playlist before the PLAY intent arrives, because the
			// intent carries only a track index into that playlist.
			if (audioService != null)
			{
				// Hand our playlist to the audio service before playing.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			
			Intent intent;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Every PLAY intent carries the track index, player type 2 and the seek bar
				// position as SEEK_TO. The same position is stored as the file's progress in the
				// cache.
				if (item.isLocalFile() || item.isAsset())
				{
					intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, 
							getApplicationContext(), 
							AudioService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
						cacheService.setProgress(item.uri, seekPosition);
					setStatusText(CacheState.PLAYING);
					startAndBind(intent);
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					if (cacheService != null)
					{
						if (cacheService.isCacheAvailable(item.uri))
						{
							intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, 
									getApplicationContext(), 
									AudioService.class);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekProgress();
							intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
							// STREAMING is shown only if the service's current item is this file
							// and the service reports streaming; otherwise PLAYING.
							setStatusText(isCurrentFile(audioService != null ? audioService.getCurrentItem().uri : null) && 
									audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAndBind(intent);
						}
						else
						{
							// In stream mode the status is PLAYING only if the service's current
							// item is this file and it plays from the cache; otherwise STREAMING.
							if (mode == PlayMode.STREAM)
							{
					        	intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, 
					        			getApplicationContext(), 
					        			AudioService.class);
					        	intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
					        	intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
					        	int seekPosition = getSeekProgress();
					        	intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
					        	cacheService.setProgress(item.uri, seekPosition);
								setStatusText(isCurrentFile(audioService != null ? audioService.getCurrentItem().uri : null) && 
										audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
					        	startAndBind(intent);
							}
							else if (isDownloadable(item.uri))
							{
								String downloadItem = item.uri;
								if (downloadItem != null && downloadItem.length() > 0)
						        {
						        	// The seek position is saved before the download starts. A
						        	// false result from startDownload becomes a toast.
						        	if (StorageUtils.isExternalStorageAvailable())
						        	{
						        		cacheService.setProgress(item.uri, getSeekProgress());
						        		if (!cacheService.startDownload(downloadItem, true))
							        		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						        	} else
							    	{
							    		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							    	}
						        }
							}
						}
					} else
					{
						// Remote episodes cannot be played without the cache service, so the user
						// is told instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Returns the shown item's uri, which is the key used with the cache service and matched
	 * against broadcast extras. It returns an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFile()
	{
		String filename = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				filename = item.uri;
		}
		return filename;
	}
	
	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress() 
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Starting the service keeps it running independently of this binding. Binding is attempted
	 * only while not connected; when already connected, the seek bar is refreshed instead.
	 */
	private void startAndBind(Intent intent)
	{
		// Start the service, then bind to it unless already connected.
		startService(intent);
		
		if (!audioServiceConnected)
		{
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * Same guard as isCurrentPlaying. The cache entry is marked PAUSED before the PAUSE intent is
	 * sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && 
			playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex)
		{
			if (cacheService != null)
			{
				cacheService.setState(getCurrentFile(), CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, 
													getApplicationContext(), 
													AudioService.class));
		}
	} 
	
	/**
	 * Only a stored position above zero is shown; zero or a missing value leaves the seek bar and
	 * time as they are.
	 */
	private void restoreProgress(String filename)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(filename);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}
	
	/**
	 * Looks the view up lazily; startBlinking works only after this lookup has filled
	 * timeCurrentText.
	 */
	private void setCurrentTime(String timeString)
    {
   	 if (timeCurrentText == null)
   	 {
   		 timeCurrentText = (TextView) findViewById(R.id.time_current);
   	 }
   	 
   	 if (timeCurrentText != null)
   		 timeCurrentText.setText(timeString);
    }
    
    /**
     * STOPPED and READY clear the text; every other state shows its own label.
     */
    private void setStatusText(CacheState newState)
    {
    	if (statusText == null)
    		statusText = (TextView) findViewById(R.id.status_text);
    	
    	if (statusText != null)
    	{
    		if (newState == CacheState.STOPPED ||
    				newState == CacheState.READY)
    			statusText.setText("");
    		else 
    			statusText.setText(newState.getLabel(this));
    	}
    }
    
    /**
     * Used for free text such as buffering, download progress, errors and the deleted message,
     * which CacheState labels cannot express.
     */
    private void setStatusMessage(String messageText)
    {
    	if (statusText == null)
    		statusText = (TextView) findViewById(R.id.status_text);

    	if (statusText != null)
    		statusText.setText(messageText);
    }
    
    private void setTotalTime(String timeString)
    {
    	if (timeTotalText == null)
      	 timeTotalText = (TextView) findViewById(R.id.time_total);
      	 
      	if (timeTotalText != null)
      	   timeTotalText.setText(timeString); 
    }
    
    /**
     * Moves the seek bar to zero and shows 0:00, without touching the saved progress in the cache.
     */
    private void resetProgress()
    {
    	if (seekBar == null)
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
    }
    
    /**
     * Shows exactly one of the play and pause buttons and points a click on their container at the
     * matching action.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
	{
    	if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (buttonsView == null)
    		buttonsView = findViewById(R.id.buttons);
    	
    	if (buttonsView != null)
           	buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * An index with no item is ignored and the current episode stays. Otherwise the index is
	 * stored and every episode view, the status, the time, the menu items and the service sync are
	 * refreshed.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;
				
				String				title = item.title,
									description = item.description,
									date = item.date,
									text = "";
						
					// A parseable date becomes a relative span at minute resolution with
					// abbreviated units and month; an unparseable one is shown as it was stored.
					if (date != null && date.length() > 0)
					{
						Date dateValue = DateParser.parse(date);
						Date currentDate = new Date();
						text = dateValue != null ? 
							DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentDate.getTime(), 
								DateUtils.MINUTE_IN_MILLIS, 
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() :
							date;
					}

					TextView titleText = (TextView) findViewById(R.id.title_text);
					if (titleText != null)
				    	titleText.setText(title);
					
					TextView composerText = (TextView) findViewById(R.id.track_text);
					if (trackIndex != -1 && playlist != null)
					{
						// The index is zero-based, so index 0 in a five-item playlist is passed as
						// 1 and 5 to the "x of y" string.
						String trackString = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
						if (composerText != null)
						{
							composerText.setText(trackString);
							composerText.setVisibility(View.VISIBLE);
						}
					} else if (composerText != null)
						composerText.setVisibility(View.GONE);
					
					TextView albumText = (TextView) findViewById(R.id.date_text);
					if (text != null && text.length() > 0)
					{
						if (albumText != null)
						{
							albumText.setText(text);
							albumText.setVisibility(View.VISIBLE);
						}
					} else if (albumText != null)
						albumText.setVisibility(View.GONE);

					TextView desc = (TextView) findViewById(R.id.description_text);
					// A null description shows the no-description string; an empty one is shown as
					// empty.
					if (desc != null)
						desc.setText(description == null ? getString(R.string.no_description) : description);
					
					// Artist
					TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
					View artistLine = findViewById(R.id.artist_line);
					TextView artistText = (TextView) findViewById(R.id.artist_text);
					if ("".length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText("");
							artistText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					
					AudioItem currentFileItem = playlist.getItem(trackIndex);
					refreshStatus(currentFileItem.uri);
					
					// The download bar is hidden unless this file is downloading, so a bar left
					// from the previous episode disappears.
					CacheState cacheState = getCacheStatus(currentFileItem.uri);
					if (cacheState != CacheState.DOWNLOADING)
						hideDownloadProgress();
					
					// Durations are in seconds while the seek bar works in milliseconds, so 1800
					// seconds gives a maximum of 1800000. A duration of 0 or less leaves the total
					// time and the maximum unchanged.
					if (currentFileItem.duration > 0)
					{
						setTotalTime(TimeFormatter.formatSeconds(currentFileItem.duration));
						
						if (getSeekBar() != null)
							seekBar.setMax(currentFileItem.duration * 1000);
					}
					// Restoring the saved position comes after the maximum is set, so the position
					// fits within the new range.
					restoreProgress(currentFileItem.uri);
					
			        updateGotoMenuItem();  
			        updateMenuItems();
			        
			        syncWithService();
			        
			        getActivityTitleForAnalytics();
			        
			        new StringBuilder("Podcast (").append(AppUtils.getAppName(this, podcastId)).append(")");
			}
		}
	}

    /**
     * Mirrors the service's state onto the controls, but only when the service is on this playlist
     * and track. Otherwise the play button is shown and blinking stops. It does nothing while the
     * service is unbound.
     */
    private void syncWithService()
	{
		if (audioService != null)
		{		
			if (!isCurrentPlaying())
			{
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			
			PlaybackState playbackState = audioService.getPlaybackState();
			CacheState currentCacheStatus = null;
			// Playing refreshes the seek bar, which also starts the one-second polling, and
			// prefers the cache's own state for the label.
			if (playbackState == PlaybackState.Playing)
			{
				updateSeekBar();
				
				startBlinking();
            	
            	currentCacheStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
            	setStatusText(currentCacheStatus);
			} else if (playbackState == PlaybackState.Paused)
			{
				// Paused keeps the time steady and labels the episode PAUSED.
				stopBlinking();
				
				currentCacheStatus = CacheState.PAUSED;
            	setStatusText(currentCacheStatus);
			} else if (playbackState == PlaybackState.Stopped)
			{
				// Stopped returns the seek bar to zero and uses the cache state, falling back to
				// STOPPED, which clears the label.
				resetProgress();
			
				startBlinking();
            	
            	currentCacheStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
            	setStatusText(currentCacheStatus);
			} else
			{
				// Preparing a remote file with no cached copy shows the buffering message instead
				// of a state label.
				if (playbackState == PlaybackState.Preparing)
				{
					startBlinking();
					
	            	if (playlist != null)
	            	{
	            		AudioItem currentItem2 = playlist.getItem(trackIndex);
	        			if (currentItem2 != null && 
	        					currentItem2.isRemote() &&
	        					(cacheService == null ||
	        					!cacheService.isCacheAvailable(currentItem2.uri)))
	        			{	
	        				setStatusMessage(getString(R.string.buffering));
	        			}
	            	}
				}
			}
		}
	}
    
    /**
     * Handles playback broadcasts from the audio service: state changes, positions, track changes
     * and errors.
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
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				// A broadcast about another player type, another track or another item resets the
				// display to this episode's saved position and shows the play button.
				if (playerType != 2 || 
						playlist == null ||
						item == null ||
						playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem()))
				{
					// Only update the display when the state concerns the
					// track shown here; otherwise reset it to the saved progress.
					resetProgress();
					restoreProgress(getCurrentFile());
					updatePlayPauseButtons(false);
		        	startBlinking();
					return;
				}
				
				// The STATE extra must name a PlaybackState constant, because valueOf throws for
				// null or unknown names.
				boolean isPlaying = PlaybackState.valueOf(state) == PlaybackState.Playing;
				updatePlayPauseButtons(isPlaying);
				
				CacheState currentCacheStatus = null;
				if (PlaybackState.valueOf(state) == PlaybackState.Playing)
				{
					updateSeekBar();
	            	startBlinking();
	            	
	            	currentCacheStatus = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
				} else if (PlaybackState.valueOf(state) == PlaybackState.Paused)
				{
					stopBlinking();
					
					currentCacheStatus = CacheState.PAUSED;
				} else if (PlaybackState.valueOf(state) == PlaybackState.Stopped)
				{
					resetProgress();
					
					startBlinking();
					
					currentCacheStatus = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
				} else
				{
					if (PlaybackState.valueOf(state) == PlaybackState.Preparing)
					{
						startBlinking();
						
	            		if (playlist != null)
	                	{
	                		AudioItem currentItem2 = playlist.getItem(trackIndex);
		        			if (currentItem2 != null && 
		        					currentItem2.isRemote() && 
		        					(cacheService == null ||
		        					!cacheService.isCacheAvailable(currentItem2.uri)))
		        			{	
		        				setStatusMessage(getString(R.string.buffering));
		        			}
	            		}
					}
					
					// Preparing and any other state return here, so setStatusText does not
					// overwrite the buffering message.
					return;
				}
				
            	setStatusText(currentCacheStatus);

				// A newly playing track may differ from the shown one, so the go-to-current item
				// is rechecked.
				if (PlaybackState.valueOf(state) == PlaybackState.Playing)
					updateGotoMenuItem();					
			} else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action))
			{
				// If the progress changed for the currently selected item, show it.
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				// Positions for other files are ignored.
				if (isCurrentFile(filename))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					
					// The reported position is also stored in the cache, so it is restored when
					// the episode is reopened.
					if (cacheService != null)
						cacheService.setProgress(filename, seekPosition);
				}
			} else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for this action.
			} else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows the service to a new track only while the service still holds
				// this playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast16232_Episode.this.trackIndex && isPlaylistActive())
					loadTrack(trackIndex);
			} else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action) && audioService != null)
			{
				setStatusText(CacheState.ERROR);
			}
		}
    }
    
	/**
	 * Registered in onStart and unregistered in onStop, like the other two receivers.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Reports download progress, cancellation and errors for the shown file; broadcasts for any
	 * other uri return at once.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || 
						!fromUri.equals(getCurrentFile()))
					return;
				long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0L);

				// With a known total, both the text and the progress bar show progress, and the
				// bar hides itself once progress reaches the total. A total of 0 or less shows
				// only the bytes received so far.
				if (totalBytes > 0L)
				{
					String progressString =
							TimeFormatter.formatByteProgress(context,
									progress,
									totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize));
					
					setStatusMessage(progressString);

					// ProgressBar takes ints, so both byte counts go through the same conversion
					// and keep their ratio.
					int intProgress = TimeFormatter.toProgressValue(progress);
					int intTotalSize = TimeFormatter.toProgressValue(totalBytes);
					
					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					
					if (downloadProgress != null)
					{
						downloadProgress.setMax(intTotalSize);
						downloadProgress.setProgress(intProgress);
						downloadProgress.setVisibility(intProgress < intTotalSize ? 
								View.VISIBLE : 
								View.GONE);
					}
				} else
				{
					setStatusMessage(TimeFormatter.formatBytes(context,
							progress,
							context.getString(R.string.downloading_x_bytesize)));
				}
				
				updateMenuItems();
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || 
						!fromUri.equals(getCurrentFile()))
					return;
				
				setStatusText(CacheState.CANCELLED);
				hideDownloadProgress();
				updateMenuItems();
			} else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || 
						!fromUri.equals(getCurrentFile()))
					return;
				
				String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0)
					setStatusMessage(context.getString(R.string.error_message, errorMsg));
				else
					setStatusText(CacheState.ERROR);
				
				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}

	/**
	 * Reacts to cache-service events for the shown file. It updates the status text and menu
	 * items, and after a download it stores the state along with the current position.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Refreshes the menu only when one of the two cache files selected in
			// onServiceConnected reports as loaded.
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (filename != null && (
							filename.equals("audio_cache.dat") ||
							filename.equals("Podcast16232_cache.dat")
						))
					updateMenuItems();
				return;
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						fromUri.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and a file that was already cached are handled the same way.
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						fromUri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					
					if (fromUri != null && cacheService != null && playlist != null)
					{
						// The service's current position is stored together with the DOWNLOADED
						// state. Without a bound audio service playing this track, only the state is set.
						int seekPosition = isCurrentPlaying() ?
								audioService.getPosition() : -1;
					
						if (seekPosition != -1)
							cacheService.setProgressWithState(fromUri, seekPosition, CacheState.DOWNLOADED);
						else
							cacheService.setState(fromUri, CacheState.DOWNLOADED);
					}
				}

				return;
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						fromUri.equals(getCurrentFile()))
				{
					// The deleted message stays for 4.5 seconds. The status then returns to the
					// service's playing or paused state, or else to the file's cache state.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null)
						handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
					            		setStatusText(CacheState.PLAYING);
					            	else if (audioService.isPaused())
					            		setStatusText(CacheState.PAUSED);
					            	else if (cacheService != null)
					            		setStatusText(cacheService.getState(getCurrentFile()));
								} else if (cacheService != null)
								{
			            			setStatusText(cacheService.getState(getCurrentFile()));
								}
		            			
		            			updateMenuItems();
							}
						},  4500);
					
					
					Toast.makeText(Podcast16232_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
				return;
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						fromUri.equals(getCurrentFile()))
				{
					String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					else
						setStatusText(CacheState.ERROR);
					
					updateMenuItems();
				}
				return;
			} else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// The STATUS extra must name a CacheState constant, because valueOf throws for
				// unknown names.
				String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				if (file != null && file.length() > 0 && 
						file.equals(getCurrentFile()))
				{
					String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
					if (status != null)
					{
						CacheState newState = CacheState.valueOf(status);
						setStatusText(newState);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the three cache-related items in step between menu preparations. When the cache
	 * service or playlist is missing, all three are hidden.
	 */
	private void updateMenuItems()
	{
		if (cacheService != null && playlist != null)
		{
			String currentFile = getCurrentFile();
	    	
	    	AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && 
					item.isRemote() && 
					!cacheService.isCacheAvailable(currentFile);
			
			// The menu is invalidated only if some visibility actually changed, which avoids a
			// rebuild on every progress broadcast.
			boolean dirty = false;
			if (downloadItem != null)
			{
				boolean isQueued = isDownloadable(currentFile);
				if (downloadItem.isVisible() != (isDownloadable && isQueued))
				{
					downloadItem.setVisible(isDownloadable && isQueued);
					dirty = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean isQueuedOrDownloading = isDownloading(currentFile);
				if (cancelDownloadItem.isVisible() != (isDownloadable && isQueuedOrDownloading))
				{
					cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading);
					dirty = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean isDeleting = cacheService.isCacheAvailable(getCurrentFile());
				if (deleteItem.isVisible() != isDeleting)
				{
					deleteItem.setVisible(isDeleting);
					dirty = true;
				}
			}
			
			if (dirty)
				supportInvalidateOptionsMenu();
		} else
		{
			boolean dirty = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				dirty = true;
			}
		
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				dirty = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				dirty = true;
			}
			
			if (dirty)
				supportInvalidateOptionsMenu();
		}
	}
	private void refreshStatus(String filename)
	{
		if (cacheService != null)
			setStatusText(cacheService.getState(filename));
	}
    
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
    
	/**
	 * Go-to-current is visible only while the service is bound, an episode is shown, the service
	 * holds this playlist and its current index differs from the shown one. The menu is
	 * invalidated only on a change.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean newVisible = audioService != null && 
					trackIndex != -1 &&
					isPlaylistActive() && 
					!isCurrentTrack();
			if (visible != newVisible)
			{
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
    /**
     * Options-menu actions mirror the context-menu ones, plus go-to-current, share and
     * preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	Intent intent;
    	
        // Handle item selection
        switch (item.getItemId())
        {
	        case R.id.goto_current_track:
	        	if (playlist != null)
	        	{
	        		int playingIndex = playlist.getCurrentIndex();
	        		// A current index of -1 means the playlist has no current track, so only a
	        		// toast is shown.
	        		if (playingIndex != -1)
	        		{
	        			loadTrack(playingIndex);
	        		} else
	        		{
	        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        		}
	        	} else
	        	{
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	return true;	
	        // Builds the shared text as the title, then an optional parenthesised list of author,
	        // album and formatted date, then the uri. For example, title "Intro" with author
	        // "Host" and nothing else gives "Intro (Host) " followed by the uri.
	        case R.id.share:
	        	{
	        		String text = "";
	        		String activityTitle = getTitle().toString();
	        		
	        		if (playlist != null)
	        		{
	                    AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							String				title = item2.title,
												author = item2.author,
												subtitle = item2.album,
												date = item2.date;
							
							boolean hasAuthor = author != null && 
									author.length() > 0;
							boolean hasSubtitle = subtitle != null && 
								subtitle.length() > 0;
							boolean hasDate = date != null && 
								date.length() > 0;
							// A date that cannot be parsed is left out, but the parentheses are
							// still added whenever the date string is non-empty.
							if (hasAuthor || hasSubtitle || hasDate)
								title += " (";
							
							if (hasAuthor)
							{
								title += author;
								if (hasSubtitle)
									title += ", " + subtitle;
								if (hasDate)
								{
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasSubtitle)
							{
								title += subtitle;
								if (hasDate)
								{
									Date dateValue = DateParser.parse(date);
									if (dateValue != null)
										title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);												
								}
							} else if (hasDate)
							{
								Date dateValue = DateParser.parse(date);
								if (dateValue != null)
									title += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);												
							}
							
							if (hasAuthor || hasSubtitle || hasDate)
								title += ")";
							
							title += " ";
							title += item2.uri;
							
							text = title;
			        	}
						// With a playlist but no item at trackIndex, text stays empty and the
						// shared title becomes empty as well.
						activityTitle = text;
	        		}
	        		    
			        intent = new Intent(android.content.Intent.ACTION_SEND);
			        intent.setType("text/plain");
			        intent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, activityTitle));
			        
		    		startActivity(intent);	
	            	return true;
	        	}

	        case R.id.stop:
	        	// Sends STOP only when the service holds this playlist; the item is consumed in
	        	// either case.
	        	if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, 
													getApplicationContext(), 
													AudioService.class);
					startService(intent);
					
					return true;
				}
	        	
	        	return true;
	        	
	        // Same rewind steps as the context menu's Rewind entry.
	        case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}
					
					if (getSeekBar() != null && 
							isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
	        	return true;
	        	
	        // Same download paths as the context menu's Download entry, with autoplay off.
	        case R.id.download:
        		if (cacheService != null)
				{	
					cacheService.startDownload(getCurrentFile(), false);
				} else
				{
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, 
														getApplicationContext(), 
														AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
					this.startService(intent);
				}
	        	return true;

	        case R.id.cancel_download:
	        	if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
	        	return true;
	        	
	        case R.id.delete:
	        	if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				} else 
				{
					intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, 
							getApplicationContext(), 
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
					this.startService(intent);
				}
	        	return true;
        	
        	// On return from the preferences screen, onStart reads the default play mode again.
        	case R.id.preferences:
        		intent = new Intent(this, PodcastPreferences.class);
		        startActivity(intent);
		        return true;
        		
			default:
                return super.onOptionsItemSelected(item);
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
    public void onPause()
    {
        super.onPause();
    }
    
    /**
     * Attaches everything that onStop detaches: playlist, episode, play mode, both services and
     * the three receivers.
     */
    @Override
    public void onStart()
    {
		super.onStart();
		
		// Only fills a missing playlist, so a playlist adopted from the service or taken in
		// onNewIntent is kept.
		if (playlist == null)
	    {
	    	playlist = Podcast16232_PlaylistManager.getCachedPlaylist();
	    }
	    
	    if (playlist != null)
		{
			// A known index, whether restored or already shown, is reloaded; otherwise the
			// launching intent's TRACK_INDEX is used, and -1 loads nothing.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			} else
			{
				Intent intent2 = getIntent();
				if (intent2 != null)
				{
					int trackIndex = intent2.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}
		
		// The play mode used when the play button is pressed.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The START intent is only bound, not started, so the service lives only as long as some
		// component keeps it alive.
		if (!audioServiceConnected && !audioServiceBinding)
        {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null,
	                							this.getApplicationContext(), 
	                							AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
	                
	        // Bind to AudioService
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
		// The cache service is started before it is bound so that it keeps running after onStop
		// unbinds. BIND_IMPORTANT raises the bound service's priority.
		if (!cacheServiceBound && !cacheServiceRequested)
        {
			cacheServiceRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
                							this.getApplicationContext(), 
                							AudioCacheService.class);
            startService(intent);
            
            // Bind to AudioCacheService
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else
		{
			// When the cache service is still bound from before, its cache files are selected
			// again.
			if (cacheServiceBound && cacheService != null)
			{
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast16232_cache.dat");
			}
		}
		
        // Each receiver is created only if its field is null, and onStop nulls the fields, so a
        // receiver is never registered twice.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            	broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        
        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            	broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            	broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
		
		// Also attaches the seek bar listener, but only if the audio service is already bound.
		updateSeekBar();
    }
    
    /**
     * Without a bound audio service this changes nothing, so user seeking works only after
     * connection.
     */
    private void updateSeekBar()
    {
    	 // The seek bar is found again on every call, because onStop clears the cached reference.
    	 seekBar = (SeekBar) findViewById(R.id.seekbar);
    	       		
 		if (seekBar != null && audioService != null)
 		{
 			boolean isCurrentTrack = 
 					playlist != null &&
 					playlist.isSamePlaylist(audioService.getPlaylist()) && 
 					audioService.trackIndex == trackIndex;
 			
        	// Takes the service's live duration and position only when it is prepared and on this
        	// track; otherwise the cache's saved position is shown.
        	if (audioService.isPrepared() && isCurrentTrack)
    		{
    			String stringTime;
    			
    			// Here the maximum comes from the service's duration, replacing the one loadTrack
    			// computed from the item's seconds.
    			seekBar.setMax(audioService.getDuration());
    			
    			int seekPosition = audioService.getPosition();
    			if (seekPosition > 0)
    			{
    				seekBar.setProgress(seekPosition);
    				stringTime = TimeFormatter.formatTime(seekPosition);
    			} else
    			{
    				seekBar.setProgress(0);
    				stringTime = "0:00";
    			}
    			
        		setCurrentTime(stringTime);

        		int totalTime = audioService.getDuration();
        		
    			stringTime = totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00";
        		setTotalTime(stringTime);
        		
        		if (audioService.isPlaying())
        		{
        			// Check again in one second
        			seekBar.postDelayed(progressUpdater, 1000);
        		}
    		} else
    		{
    			// Without a cache service or a current item, the bar is zeroed but the time text
    			// is left as it was.
    			AudioItem currentFileItem = playlist != null ? 
    					playlist.getItem(trackIndex) : 
    					null;
	    		if (cacheService != null && currentFileItem != null)
	    		{
	    			int progress = cacheService.getProgress(currentFileItem.uri);
	    			if (progress > 0)
	    			{
	    				seekBar.setProgress(progress);
	    				setCurrentTime(TimeFormatter.formatTime(progress));
	    			} else
	    			{
	    				seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    			}
	    		} else
	    		{
	    			seekBar.setProgress(0);
	    		}
    		}
 			
        	// A new listener replaces the previous one on each call.
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        		
        		@Override
        		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
        		{
            		if (!fromUser)
            		{
            			// Ignore programmatic progress updates.
            			return;
            		} else if (audioService != null)
            		{
    		        	String stringTime;
    		        	
		           		// Only seek the player when it's playing this track.
		    			if (isCurrentPlaying())
    		            	audioService.seekTo(progress); 
		    			
    		            stringTime = TimeFormatter.formatTime(progress);
    		            
    		            setCurrentTime(stringTime);  
    		            
    		            // Even a seek on a track the service is not playing is stored as that
    		            // file's progress, so the next play starts there.
    		            if (cacheService != null)
    		            	cacheService.setProgress(getCurrentFile(), progress);
            		}
            	}

        		@Override
        		public final void onStartTrackingTouch(SeekBar seekBar) 
        		{
        		}

        		@Override
        		public final void onStopTrackingTouch(SeekBar seekBar)
        		{
        		}});
 			
 			// The pause button is shown only when the service is playing this exact track.
 			updatePlayPauseButtons(audioService.isPlaying() && isCurrentPlaying());
 		}
    }
    
    /**
     * Releases everything that onStart acquired, so the next onStart rebinds and re-registers from
     * scratch.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        // Write out the cache state before unbinding.
        AudioCacheService.requestSaveCache(this, cacheService);
        
        // Unbinds if a bind is either complete or still pending, then clears both flags so onStart
        // binds again.
        if (audioServiceConnected || audioServiceBinding)
        {
  		   unbindService(audioConnection);
  		   audioServiceConnected = false;
  		   audioServiceBinding = false;
  		   audioService = null;
        }

        if (cacheServiceBound)
        {
  		   unbindService(cacheConnection);
  		   cacheServiceBound = false;
  		   // Clearing the request flag lets the next onStart start and bind the cache service
  		   // again.
  		   cacheServiceRequested = false;
  		   cacheService = null;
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
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
   
		// Clearing these cached views makes the lazy lookups fetch them again after the activity
		// restarts.
		statusText = null;
		seekBar = null;
    }
    
    /**
     * Stops the blink timer before the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
		stopBlinking();
		super.onDestroy();
	 }
    
    /**
     * Does nothing until setCurrentTime has found the time view. Forcing it visible means blinking
     * always begins from a shown state.
     */
    private void startBlinking()
    {
    	if (blinker != null && timeCurrentText != null)
    	{
	    	blinker.start();
	    	timeCurrentText.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Stops only the timer; the time text keeps whichever visibility its last run left.
     */
    private void stopBlinking()
    {
    	if (blinker != null)
    		blinker.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
    	// onCreate reads this back into trackIndex, and onStart reloads that episode.
    	savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() 
    {
		this.finish();
		super.onBackPressed();
    }
    
    /**
     * Loads the banner again into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
    	
    	LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }
    
    /**
     * Handles a new launch of the already running activity, reusing this instance.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
    	// Pick up the current playlist and the track of the new intent.
    	if (intent != null)
    	{
	    	// Stored so that later getIntent calls, such as the one in onStart, see the new
	    	// extras.
	    	setIntent(intent);
	    	
            // A null cached playlist keeps the current one.
            Playlist newPlaylist = Podcast16232_PlaylistManager.getCachedPlaylist();
            if (newPlaylist != null)
            	this.playlist = newPlaylist;
    		// An intent without TRACK_INDEX keeps the episode already shown.
    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    		if (trackIndex != -1)
    			loadTrack(trackIndex);
    	}
    }
}
