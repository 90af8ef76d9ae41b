/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek,
 * download, delete and share it. In onStart it binds a playback service and a cache service and
 * registers three local broadcast receivers; onStop undoes all of this, so service references and
 * receivers are valid only between the two. The shown episode is trackIndex into playlist, and
 * most helpers derive the current file URI from that pair and compare incoming broadcasts against
 * it. Service state, cache state and broadcasts together drive the play/pause buttons, seek bar,
 * time labels, status text, blinking paused time and which menu entries are visible.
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

import java.util.Date;

public class Podcast10729_Episode extends MivorioActivity
{
	/**
	 * Static, so one value is shared by every instance of this screen. When false, the context
	 * menu offers neither download entry and onPrepareOptionsMenu hides download, cancel and
	 * delete.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Stays -1 until onCreate resolves it once through AppUtils.getActivityIndex; showTrack passes
	 * it to AppUtils.getAppName.
	 */
	int analyticsId = -1;
	/**
	 * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
	 * them, so it must be set before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Returns the entries of a string-array resource, read from resources on every call.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Static, so a single checker serves every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material"); 
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * View references found lazily by the setters and getSeekBar; onStop clears seekBar and
	 * statusText so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Options-menu items cached by onCreateOptionsMenu; they stay null until the menu is first
	 * created, which is why every user checks them for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

    /**
     * Blink phase: the timer applies this value to the time label and then flips it, so successive
     * ticks alternate visible and invisible.
     */
    private boolean blinkVisible;
	
	/**
	 * When true, onCreateOptionsMenu keeps the share item and pins it to the toolbar; when false
	 * it removes that item.
	 */
	private boolean showShareOption = true;

	// Toggles the current time display on and off while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentText is only assigned by setCurrentTime, so ticks that come before the
            // first time update do nothing.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Non-null exactly while registered: onStart creates and registers it only when null, and
	 * onStop unregisters it and sets it back to null. The other two receivers follow the same
	 * rule.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Set by playServiceConnection once connected and cleared on disconnect and in onStop; every
	 * use must allow for null.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * True from the bind request in onStart or startAudioService until onStop; together with
	 * serviceBound it keeps onStart from binding twice while a connection is still pending.
	 */
	private boolean serviceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Same life cycle as the playback service fields, driven by cacheServiceConnection; onStop
	 * only unbinds once the cache service has actually connected.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * The episode list being browsed, from Podcast10729_PlaylistManager or adopted from the
	 * playback service; trackIndex is the shown position in it, -1 meaning none yet.
	 */
	private Playlist playlist;
	private int trackIndex = -1;
	
	/**
	 * Mode used by the play button and CMI_PLAY; onStart replaces this default with the stored
	 * preference.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	
	/**
	 * Starting text color, kept until applyToolbarColor replaces it from the swatch or the theme.
	 */
	private int toolbarColor;
	private int toolbarTextColor = 0xdfffffff;

	/**
	 * Starts the shown track in the preferred mode; updateControlButtons also attaches it to
	 * buttonsView while nothing is playing.
	 */
	private class PlayClickListener implements ImageButton.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			Podcast10729_Episode.this.playItem(playerType);
			getActivityTitleForAnalytics();
		}
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Pauses only when the playback service is on the shown track, because pausePlayback checks
	 * that itself.
	 */
	private class PauseClickListener implements ImageButton.OnClickListener
	{
		@Override
		public final void onClick(View v) {
			Podcast10729_Episode.this.pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Main-thread handler used to delay setStatusRunnable after a delete broadcast.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Asks the cache service for the file's state and falls back to defaultState when the service
	 * is unbound or reports NONE. For example, a streamed episode with no cache entry shows
	 * PLAYING when the default is PLAYING, while a downloaded one shows the cache's own state.
	 */
	private CacheItem.CacheState resolveCacheState(String from, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state = null;
		
		if (audioCacheService != null)
			state = audioCacheService.getState(from);
		else
			state = CacheItem.CacheState.NONE;
		
		return (state != CacheItem.CacheState.NONE ? state : defaultState);
	}
	
	/**
	 * Finds the seek bar on first use; callers then read the seekBar field directly, relying on
	 * this call having set it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * A textColor of -1 means resolve the text color from the toolbar theme attribute; if that
	 * attribute is missing (0) the previous toolbarTextColor is kept. The resulting color tints
	 * both control icons and five text views, skipping any view the layout lacks.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor == -1)
		{
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
		else
			toolbarTextColor = textColor;

		ImageView iconView;
		
		iconView = (ImageView)findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and alpha but paints it entirely in the text color.
		if (iconView != null)
			iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null)
			iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);
		
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);
	}
	
	/**
	 * Called with the toolbar palette; a primaryColor of -1 leaves both backgrounds unchanged, and
	 * the text color is applied either way through applyToolbarColor, where -1 again means use the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout layout;
			
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColor(textColor);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Podcast10729_activity_title);
	    
		// The controls are inflated into a ViewStub; a layout without the stub skips this, and the
		// later null checks cover the missing views.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 equals View.NO_ID, so the inflated root keeps whatever id its own layout gives it
			// instead of taking a new one.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Registering the buttons for a context menu makes a long press open onCreateContextMenu,
		// which offers the download, stream and delete actions among others.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (analyticsId == -1)
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast10729");
        
        // The restored index is kept in trackIndex; onStart shows it once the playlist is loaded,
        // since onStart prefers trackIndex over the intent extra.
        if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1)
        {
        	Intent intent = getIntent();
        	if (intent != null)
        	{
        		int ti = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast10729_PlaylistManager.getCurrentPlaylist();
        		showTrack(ti);
        	}
        }

		// Loads a banner into the content ad container; onDelayedAdLoad repeats the same call.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Replacing the stored intent makes later getIntent calls, such as in onStart, see the new
	 * extras. The manager's playlist replaces ours only when it has one, and a missing TRACK_INDEX
	 * (-1) leaves the current track shown.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast10729_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			int ti = intent.getIntExtra("TRACK_INDEX", -1);
			if (ti != -1)
				showTrack(ti);
		}
	}

	/**
	 * Saved under the key that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Builds the long-press menu from the cache and playback state of the shown track. Remote
	 * files without a cached copy get download, cancel and stream choices; otherwise play, pause
	 * and stop are offered. Rewind and delete are added whenever their own condition holds,
	 * whichever branch ran.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)	return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		AudioItem item;
		int canStream;
		CacheItem.CacheState state;

		// Without the cache service or a playlist only the header title is set and the menu has no
		// entries.
		if (audioCacheService == null || playlist == null)
			return;
		
		item = playlist.getItem(trackIndex);
		
		// This branch covers a remote episode with no cached copy; any other item falls to the
		// branches below.
		if (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(getCurrentFileUri())) {
			if (downloadEnabled && canDownload(getCurrentFileUri())) {
				addMenuItem(menu, CMI_DOWNLOAD_AND_PLAY,
						R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CMI_DOWNLOAD, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentFileUri()))
				addMenuItem(menu, CMI_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			
			state = getCacheState(getCurrentFileUri());
			// 1 only when the file is not already streaming, downloading, downloaded, playing or
			// paused; for example NONE, QUEUED or CANCELLED still offer streaming.
			canStream = (state != CacheItem.CacheState.STREAMING &&
					state != CacheItem.CacheState.DOWNLOADING &&
					state != CacheItem.CacheState.DOWNLOADED &&
					state != CacheItem.CacheState.PLAYING &&
					state != CacheItem.CacheState.PAUSED) ? 1 : 0;
			if (canStream != 0)
				addMenuItem(menu, CMI_STREAM, R.string.audio_context_menu_stream);

			// isPlayingCurrentTrack is false when audioService is null, so audioService is only
			// dereferenced after that check has passed.
			if (isPlayingCurrentTrack() && audioService.isPlaying())
				addMenuItem(menu, CMI_PAUSE, R.string.audio_context_menu_pause);
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, CMI_STOP, R.string.audio_context_menu_stop);
		} else if (audioService == null) {
			// Here audioService is null, so isPlayingCurrentTrack returns false, the negation
			// short-circuits the condition and play is added without touching audioService.
			if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				addMenuItem(menu, CMI_PLAY, R.string.audio_context_menu_play);
		} else {
			if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				addMenuItem(menu, CMI_PLAY, R.string.audio_context_menu_play);
			if (isPlayingCurrentTrack() && audioService.isPlaying())
				addMenuItem(menu, CMI_PAUSE, R.string.audio_context_menu_pause);
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, CMI_STOP, R.string.audio_context_menu_stop);
		}
		
		// Uses the cached seekBar field, which is null after onStop until it is looked up again,
		// so rewind is offered only once the bar exists and has moved past zero.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, CMI_REWIND, R.string.audio_context_menu_rewind);
		
		// Delete is offered whenever a cached copy exists, whichever branch ran above.
		if (audioCacheService.isCacheAvailable(getCurrentFileUri())) {
			addMenuItem(menu, CMI_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * True when the cache service is bound and the file is not queued, downloading, downloaded or
	 * playing; states such as NONE, STREAMING, PAUSED or CANCELLED still allow a download.
	 */
	private boolean canDownload(String from) {
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getState(from);
		return (state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING && 
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING);
	}
	
	/**
	 * Counts only DOWNLOADING, while isQueuedOrDownloading also counts QUEUED; updateMenuItems
	 * uses this one for the cancel item.
	 */
	private boolean isDownloading(String from) {
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getState(from);
		return (state == CacheItem.CacheState.DOWNLOADING);
	}
	
	private boolean isQueuedOrDownloading(String from) {
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheState state = audioCacheService.getState(from);
		return (state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * Null or empty URIs never match, so broadcasts without a file are not taken for the shown
	 * episode even when getCurrentFileUri returns an empty string.
	 */
	private boolean isCurrentFile(String from)
	{
		if (from == null || from.length() == 0)
			return false;
		return from.equals(getCurrentFileUri());
	}
	
	/**
	 * Returns an empty string when there is no playlist or trackIndex has no item; otherwise the
	 * item's uri as stored.
	 */
	private String getCurrentFileUri()
	{
		String result = "";
		
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				result = item.uri;
		}
		
		return result;
	}
		
	/**
	 * Like resolveCacheState without the fallback: NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheState(String from)
	{
		CacheItem.CacheState state;
		
		if (audioCacheService != null)
			state = audioCacheService.getState(from);
		else
			state = CacheItem.CacheState.NONE;
		
		return state;
	}
	
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void setStatusState(CacheItem.CacheState state)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}
	
	/**
	 * Does nothing until the cache service is bound; cacheServiceConnection calls it again once it
	 * is.
	 */
	private void updateFileStatus(String uri) {
		if (audioCacheService == null)
			return;
		CacheItem.CacheState state = audioCacheService.getState(uri);
		setStatusState(state);
	}
	
	/**
	 * Recomputes download, cancel and delete visibility, changes only items whose visibility
	 * differs and invalidates the options menu at most once. For example, while a remote, uncached
	 * file is downloading, download hides because canDownload is false, cancel shows because
	 * isDownloading is true, delete is untouched, and one invalidate follows. onPrepareOptionsMenu
	 * then recomputes the same items.
	 */
	private void updateMenuItems()
	{
		if (audioCacheService != null && playlist != null)
		{
			int canDownload;
			String from = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			
			// 1 only for a remote episode that has no cached copy yet; download and cancel can
			// show only then.
			canDownload = (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(from)) ? 1 : 0;

			boolean needInvalidate = false;
			
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = (canDownload != 0 && Podcast10729_Episode.this.canDownload(from)); 
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = (canDownload != 0 && Podcast10729_Episode.this.isDownloading(from)); 
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isCacheAvailable(getCurrentFileUri()); 
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (needInvalidate)
				supportInvalidateOptionsMenu();
		} else {
			boolean needInvalidate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				boolean newVisible = false; 
				deleteItem.setVisible(newVisible);
				needInvalidate = true;
			}
			if (needInvalidate)
				supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * True when the playlist's own current index is the shown track.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * The go-to item shows when the service is bound, a track is shown, the service holds this
	 * playlist and its current track is a different one. For example, showing track 2 while the
	 * playlist's current index is 5 makes it visible; the menu is invalidated only when visibility
	 * changes.
	 */
	private void updateGoToTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = 
					(audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
			
			if (oldVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Looks the progress bar up lazily and hides it; a layout without it is ignored.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(ProgressBar.GONE);
	}
	
	/**
	 * Puts the cache service's saved position for the file on the seek bar and time label, in the
	 * same units the seek bar uses. A saved position of 0 or less, or an unbound cache service,
	 * leaves the bar as it is.
	 */
	private void restoreCachedProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0)
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
		}
	}
	
	/**
	 * Shows playlist item index: without a playlist, or for an index with no item, nothing changes
	 * and the previous trackIndex stays. After filling title, position, date, description and the
	 * hidden artist section, it refreshes status, download progress, duration, saved position,
	 * menu items and the playback controls.
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;
		
		String title = item.title;
		String description = item.description;

		String date = item.date;

		String dateString = "";
		
		// A parsable date is shown relative to now with minute resolution and abbreviated units; a
		// date DateParser cannot read is shown as stored, and an empty one hides the date line.
		if (date != null && date.length() > 0) {
			Date d = DateParser.parse(date);
			Date now = new Date();
			if (d != null) {
				CharSequence s = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				dateString = s.toString();
			} else
				dateString = date;
		}
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);
		
		String trackString = null;
		boolean trackFound = false;
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shows a one-based position: index 0 in a playlist of 10 fills the format with 1 and
			// 10.
			trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			trackFound = true;
		}
		
		if (trackFound && trackText != null) {
			trackText.setText(trackString);
			trackText.setVisibility(View.VISIBLE);
		} else
			if (!trackFound && trackText != null)
				trackText.setVisibility(View.GONE);
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateText != null) {
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		} else
			if (dateText != null)
				dateText.setVisibility(View.GONE);

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		// A null description shows a placeholder string instead.
		if (descriptionText != null)
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		
		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		// Episodes carry no artist line, so this section stays hidden.
		String artistString = "";
        
        if (artistString.length() > 0)
		{
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artistString);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// Status comes from the cache state; the download bar stays only while the file is
		// downloading.
		updateFileStatus(item.uri);
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		
		// duration is formatted as seconds and the seek bar max is set in milliseconds, so a
		// 90-second episode gives a max of 90000. A duration of 0 or less leaves both unchanged.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		// Saved progress goes on the bar before syncWithService, which may then overwrite it with
		// the service's live position or reset it when stopped.
		restoreCachedProgress(item.uri);
		
		updateGoToTrackItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getAppName(this, analyticsId)).append(")");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast10729_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Also the only place timeCurrentText is assigned, which is what lets the blink timer act.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(currentTime);
	}
	
	private void setTotalTime(String totalTime)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(totalTime);
	}
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the whole buttons area performs the
	 * opposite of the current state.
	 */
	private void updateControlButtons(boolean playing)
	{
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(playing ? ImageView.GONE : ImageView.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? ImageView.VISIBLE : ImageView.GONE);
	}
	
	/**
	 * Leaves the time label visible after stopping, so a stop during an invisible blink phase does
	 * not hide the time. Does nothing while the label has not been found.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	/**
	 * Finds the seek bar again, then fills it either from the playback service, when the service
	 * is prepared on this playlist and track, or from the cache's saved position. It also installs
	 * the drag listener and sets the play/pause buttons. Requires the service to be bound;
	 * otherwise only the lookup happens.
	 */
	private void updateProgressBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isServicePlaylist = 
				(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isServiceTrack = isServicePlaylist &&
				audioService.trackIndex == trackIndex;
			
			// Live values are used only when the service has prepared this exact track; any other
			// track shows this episode's stored position.
			if (audioService.isPrepared() && isServiceTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getPosition();
				// A position of 0 or less shows the start, 0:00.
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatTime(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int totalSeconds = audioService.getDuration();
				setTotalTime((totalSeconds > 0) ? TimeFormatter.formatTime(totalSeconds) : "0:00");

				// Poll the playback position once a second while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);

			} else {
				// Without a cache service or an item the bar returns to 0 but the time label keeps
				// its old text.
				String time = null;
				AudioItem i = (playlist != null ? playlist.getItem(trackIndex) : null);
				if (audioCacheService != null && i != null) {
					int progress = audioCacheService.getProgress(i.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						time = TimeFormatter.formatTime(progress);
					} else {
						seekBar.setProgress(0);
						time = "0:00";						
					}
					setCurrentTime(time);
				} else
					seekBar.setProgress(0);
			}
			
			// A new listener replaces the previous one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch)
				{
					// Only user drags are handled; setProgress calls from the code report
					// fromTouch false, so live position updates never feed back into seekTo.
					if (audioService != null && fromTouch)
					{
						boolean isServicePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isServiceTrack = isServicePlaylist && audioService.trackIndex == trackIndex;
						                         
						// The service seeks only when it is on this track; otherwise the dragged
						// position is just stored in the cache, and the next play sends it as
						// SEEK_TO through getSeekPosition.
						if (isServicePlaylist && isServiceTrack)
							audioService.seekTo(value);
						setCurrentTime(TimeFormatter.formatTime(value));
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileUri(), value);
					}
				}
			});
	
			// Pause shows only when the service is playing this exact track.
			updateControlButtons((audioService.isPlaying() && isServiceTrack && isServicePlaylist));
		}
	}

	/**
	 * True whenever the bound service holds the same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		return 	(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Like isPlaylistPlaying but also requires the service's track index to be the shown one; it
	 * does not check the playback state.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return 	(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex);
	}
	
	/**
	 * Refreshes the seek bar and time from the service's position and posts itself again after one
	 * second while the service is playing. Once playback pauses it runs one last time and stops
	 * rescheduling; updateProgressBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
	
	@Override
	public void run() {
		if (seekBar != null && audioService != null &&
			(audioService.isPlaying() || audioService.isPaused())) {
			boolean isServicePlaylist = 
				(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isServiceTrack = isServicePlaylist && 
				audioService.trackIndex == trackIndex;
			
			if (isServicePlaylist && isServiceTrack) {
				int seekPos = audioService.getPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatTime(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	}
	};

	/**
	 * Reconciles playlists after binding; the caller ensures playlist is not null. The service's
	 * instance is adopted when it holds the same playlist, ours is handed over when the service
	 * has none or is idle, and a service that is preparing, playing or paused on another playlist
	 * keeps it. Finally a service paused on the shown track starts the blinking time.
	 */
	private void processServiceBind()
	{
		Playlist servicePlaylist = audioService.getPlaylist();
		// An empty or missing service playlist is replaced by ours with player type 2.
		if (servicePlaylist != null && servicePlaylist.size() != 0) {
			// Adopting the service's instance makes this screen read the same current index and
			// state the service uses.
			if (playlist.isSamePlaylist(servicePlaylist))
				playlist = servicePlaylist;
			else {
				AudioService.PlaybackState state = servicePlaylist.state; 
				if (state != AudioService.PlaybackState.Preparing &&
					state != AudioService.PlaybackState.Playing &&
					state != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
			}
		} else {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
		
		// The go-to item depends on the service, so the menu is rebuilt now that it is bound.
		supportInvalidateOptionsMenu();

		if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
			audioService.state == AudioService.PlaybackState.Paused) {
			AudioItem item = playlist.getCurrentItem();

			// Blinking starts only when the playlist's current item is the same episode the
			// service holds.
			if (item != null && item.isSameAs(audioService.getCurrentItem()))
				startBlinking();
		}
	}
	
	/**
	 * Brings controls and status in line with the service when it is on the shown track; it
	 * returns at once while unbound, and for any other track it shows the play button and a steady
	 * time. Preparing only changes the status to buffering for a remote, uncached file; other
	 * states set it from the cache state.
	 */
	private void syncWithService() {
		if (audioService == null)
			return;
		if (!isPlayingCurrentTrack()) {
			updateControlButtons(false);
			stopBlinking();
			return;
		}
		
		AudioService.PlaybackState ps = audioService.getPlaybackState();
		CacheItem.CacheState cs;

		updateControlButtons(audioService.isPlaying());
		
		if (ps == AudioService.PlaybackState.Playing) {
			updateProgressBar();
			stopBlinking();
			cs = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
			setStatusState(cs);
		} else
		if (ps == AudioService.PlaybackState.Paused) {
			startBlinking();
			cs = CacheItem.CacheState.PAUSED;
			setStatusState(cs);
		} else
		if (ps == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			cs = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
			setStatusState(cs);
		} else
		if (ps == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem ai = playlist.getItem(trackIndex);
				if (ai != null && ai.isRemote() && !(audioCacheService != null &&
						audioCacheService.isCacheAvailable(ai.uri)))
						setStatusMessage(getString(R.string.buffering));
			}
		}
	}
	
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Marks the cache state PAUSED before asking the service to pause through a start intent; it
	 * does nothing when the service is on another playlist or track.
	 */
	private void pausePlayback()
	{
		boolean isServicePlaylist = 
			(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean isServiceTrack = isServicePlaylist && audioService.trackIndex == trackIndex;
		if (isServicePlaylist && isServiceTrack) {
			if (audioCacheService != null)
				audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			startService(new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * The seek bar's progress, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * After checking the index is valid, chooses how to play the shown track, in order: local or
	 * asset files play directly; live streams and non-remote items return; without the cache
	 * service a toast is shown; a cached copy plays from cache; STREAM mode streams; any other
	 * mode starts a download when canDownload allows. Each PLAY intent carries the track index,
	 * player type 2 and the seek bar position, which is also saved as the item's cache progress.
	 */
	private void playItem(PlayMode pt)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// When already bound, the service gets this playlist, player type 2 and cache use before
		// any intent is sent; when not bound, only the intents below reach it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, seekTo);
			setStatusState(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
			return;
		}

		// Reached only for items that are neither local files nor assets; live streams and
		// anything not remote are not played here.
		if (item.isLiveStream() || !item.isRemote())
			return;

		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// Already downloaded: play the cached file.
		if (audioCacheService.isCacheAvailable(item.uri)) {
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
			audioCacheService.setProgress(item.uri, seekTo);
			// Shows STREAMING when the service already holds this file and is streaming it,
			// otherwise PLAYING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioService(intent);
			return;
		}

		if (pt == PlayMode.STREAM) {
			Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
			audioCacheService.setProgress(item.uri, seekTo);
			// The reverse choice: PLAYING when the service already plays this file from cache,
			// otherwise STREAMING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioService(intent);
			return;
		}

		// Otherwise download the file first and play it when done.
		if (canDownload(item.uri)) {
			String from = item.uri;
			if (from != null && from.length() > 0) {
				// The seek position is stored before the download starts and a toast follows if
				// startDownload returns false; without external storage a toast is shown instead,
				// and when canDownload is false, for example while already queued, nothing
				// happens.
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(item.uri, getSeekPosition());
					if (!audioCacheService.startDownload(from, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starting the service as well as binding it keeps it running after this screen unbinds in
	 * onStop. If not yet bound, the bind follows and onServiceConnected refreshes the seek bar; if
	 * bound, the refresh happens now.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateProgressBar();
		}
	}

	/**
	 * Adds an entry only when its id is not already in the menu, so a condition checked twice
	 * cannot create duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int textResId)
	{
		if (menu.findItem(menuItemId) == null)
			menu.add(Menu.NONE, menuItemId, Menu.NONE, textResId);
	}
	
	/**
	 * Ids for the context-menu entries built in onCreateContextMenu and handled in
	 * onContextItemSelected; each must be unique in that menu.
	 */
	private static final int CMI_DOWNLOAD_AND_PLAY = 0x0b;
	private static final int CMI_DOWNLOAD = 0x0c;
	private static final int CMI_CANCEL_DOWNLOAD = 0x0d;
	private static final int CMI_STREAM = 0x0e;
	private static final int CMI_PLAY = 0x0f;
	private static final int CMI_PAUSE = 0x10;
	private static final int CMI_STOP = 0x11;
	private static final int CMI_REWIND = 0x12;
	private static final int CMI_DELETE = 0x13;

	/**
	 * Recomputes visibility each time the menu is prepared. Go-to shows when the service holds
	 * this playlist and the playlist has a current track other than the shown one; cancel uses
	 * isQueuedOrDownloading, so it also shows while queued.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				
				gotoCurrentTrackItem.setVisible(
					isServicePlaylist && currentTrack != -1 &&
					currentTrack != trackIndex);
			} else
				gotoCurrentTrackItem.setVisible(false);
		}
		
		// Download items show only when downloads are enabled, the cache service is bound and a
		// playlist exists; otherwise all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			int canDownload;
			String from = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			
			canDownload = (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(from)) ? 1 : 0;
			
			if (downloadItem != null) downloadItem.setVisible(canDownload != 0 && canDownload(from)); 
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canDownload != 0 && isQueuedOrDownloading(from));
			if (deleteItem != null)	deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFileUri())); 
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Inflates the menu and keeps the four items that later methods toggle, so
	 * onPrepareOptionsMenu and updateMenuItems affect them only after this ran.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is pinned to the toolbar with a share icon, or removed entirely when
		// showShareOption is false.
		if (showShareOption)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		
		// Finishes through the base class's three-argument variant with this inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Handles the options menu; each handled case returns true and unknown ids go to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int resId;

		switch (item.getItemId()) {
		// Rewind resets the service to 0 and the saved progress of the playlist's current item,
		// which may differ from the shown one; the seek bar is reset only when the shown track is
		// the service's track.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem ai = playlist.getCurrentItem();
					if (ai != null)
						audioCacheService.setProgress(ai.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		// Stop is sent only when the service holds this playlist.
		case R.id.stop:
			if (isPlaylistPlaying())
				startService(new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			break;
		// Download uses the bound cache service directly or, when unbound, a DOWNLOAD intent with
		// the URI and autoplay off; delete below follows the same pattern without the autoplay
		// extra.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, 
				getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			break;
		// Jumps to the playlist's current track; the toast tells apart a missing playlist from a
		// playlist without a current track (-1).
		case R.id.goto_current_track:
			int currentTrack;
			if (playlist != null && (currentTrack = playlist.getCurrentIndex()) != -1)
				showTrack(currentTrack);
			else {
				resId = (playlist != null ? R.string.no_current_track : R.string.error_no_playlist);
				Toast.makeText(this, 
						resId, 
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.preferences:
			intent = new Intent(Podcast10729_Episode.this, PodcastPreferences.class);
			startActivity(intent);
			break;
		// Shares plain text built from the shown item: its title, then artist, album and a
		// formatted date in parentheses where present, then its uri, wrapped by the listening_to
		// string. For example, title T, artist A and album B give T (A, B) followed by a space and
		// the uri. Without a playlist the activity title is used; with a playlist but no item at
		// trackIndex the title is empty.
		case R.id.share:
			{
				String text = "", title = getTitle().toString();

				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						text = ai.title;

						String artist = ai.artist;
						String album = ai.album;
						String date = ai.date;

						boolean haveArtist = (artist != null && artist.length() > 0);
						boolean haveAlbum = (album != null && album.length() > 0);
						boolean haveDate = (date != null && date.length() > 0);
						
						if (haveArtist || haveAlbum || haveDate)
						{
							String headerString = text + " (";
							if (haveArtist)
							{
								headerString += artist;
								if (haveAlbum) headerString += ", " + album;
								// A date that DateParser cannot parse adds nothing to the header.
								if (haveDate)
								{
									Date d = DateParser.parse(date);
									if (d != null) headerString += ", " + DateUtils.formatDateTime(this,
											d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (haveAlbum)
							{
								headerString += album;
								if (haveDate)
								{
									Date d = DateParser.parse(date);
									if (d != null) headerString += ", " + DateUtils.formatDateTime(this,
											d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (haveDate)
							{
								Date d = DateParser.parse(date);
								if (d != null)
								{
									headerString += DateUtils.formatDateTime(this,
											d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							text = headerString + ")";
						}
						
						text += " ";
						text += ai.uri;
					}
					title = text;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built title is wrapped in the listening_to string; text is overwritten here.
				text = getString(R.string.listening_to, title);
				intent.putExtra(Intent.EXTRA_TEXT, text);
			}
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Handles long-press entries. Cases that break rather than return reach the shared tail at the
	 * end, which also returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case CMI_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null)
				{
					// Each download-and-play request gets a fresh request code for its
					// PendingIntent, which goes to the cache service directly or as the
					// AUTOPLAY_INTENT extra.
					int intentId = RequestCodes.next();
					PendingIntent autoplayIntent = Podcast10729.createPlayPendingIntent(
						Podcast10729_Episode.this, playlist, trackIndex, item2.title, intentId);
					
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
					} else {
						intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					break;
				}
			}
			// Reached when there is no playlist or no item at trackIndex; nothing is started.
			return true;
		case CMI_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, 
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case CMI_CANCEL_DOWNLOAD:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFileUri());
			return true;
		case CMI_PAUSE:
			if (isPlayingCurrentTrack()) pausePlayback();
			return true;
		case CMI_STOP:
			if (isPlaylistPlaying()) {
				startService(new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, 
					getApplicationContext(), AudioService.class));
			}
			return true;
		// Stream always streams, while play uses the preferred mode read in onStart.
		case CMI_STREAM:
			playItem(PlayMode.STREAM);
			break;
		case CMI_PLAY:
			playItem(playerType);
			break;
		case CMI_REWIND:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem ai = playlist.getCurrentItem();
					if (ai != null)
						audioCacheService.setProgress(ai.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case CMI_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, 
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Connection for the playback service bound in onStart and startAudioService.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection()
	{
		// Android calls this when the service's process goes away, not on unbindService; onStop
		// clears the same fields itself.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference to the service; when it yields null the connection is
			// ignored and serviceBound stays false.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;
			serviceBound = true;
			// The seek bar is refreshed before the playlists are reconciled.
			updateProgressBar();
			if (playlist != null)
				processServiceBind();
			else {
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of our own, the service's playlist is adopted only when it is
				// non-empty, uses player type 2 and names this activity class or an owner
				// contained in its class name; its current track is then shown.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = Podcast10729_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	};
	
	/**
	 * Loads the playlist if needed and shows the track from the saved index or else the intent,
	 * reads the play-mode preference, binds both services, registers the three receivers once and
	 * refreshes the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
			playlist = Podcast10729_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int ti = intent.getIntExtra("TRACK_INDEX", -1);
					if (ti != -1) {
						showTrack(ti);
					}
				}
			}
		}
		
		// Read on every start, so a change made in the preferences screen applies when returning
		// here.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The playback service is only bound here, with a START intent carrying player type 2, not
		// started.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, 
				getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
			bindService(i, playServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound; when it is already bound from before, the same
		// cache files are selected again.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, 
				getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && (audioCacheService != null)) {
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast10729_cache.dat");
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// Does its work only once the playback service has connected, since it needs audioService;
		// onServiceConnected calls it again.
		updateProgressBar();
	}

	/**
	 * Undoes onStart: saves the cache, unbinds both services, unregisters the receivers and
	 * forgets seekBar and statusText.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Runs before the cache service is unbound so the still-bound instance is passed.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinds also while a bind is still pending, because bindService was already called.
		if (serviceBound || serviceBinding) {
			unbindService(playServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	/**
	 * Stops the blink timer and leaves the time visible before the base teardown.
	 */
	@Override
	public void onDestroy()
	{
		stopBlinking();
		super.onDestroy();
	}
	
	/**
	 * Connection for the cache service bound in onStart.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Once bound, the same cache files are selected, the shown track's status is
			// refreshed, and its saved position is restored unless the playback service is on this
			// track, whose live position takes precedence.
			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast10729_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateFileStatus(item.uri);
						boolean playing = (audioService != null) && 
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
						if (!playing)
							restoreCachedProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}
	};

	/**
	 * Posted 4.5 seconds after a delete so the deleted message stays readable, then replaced by
	 * the real state: playing, else paused, else the cache state of the shown file, with menu
	 * items refreshed.
	 */
	Runnable setStatusRunnable = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (audioService.isPlaying()) setStatusState(CacheItem.CacheState.PLAYING);
				else
					if (audioService.isPaused()) setStatusState(CacheItem.CacheState.PAUSED);
				else
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getState(getCurrentFileUri());
						setStatusState(state);
					}
			} else
			if (audioCacheService != null) {
				CacheItem.CacheState state = audioCacheService.getState(getCurrentFileUri());
				setStatusState(state);
			}
			updateMenuItems();
		}
	};
	
	/**
	 * Reacts to cache-service broadcasts; each file-specific action is ignored unless its URI
	 * equals the shown episode's.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// LOADED refreshes the menu when either of the two cache files used here has been
			// loaded.
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast10729_cache.dat")))
					updateMenuItems();
			} else
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				
				if (from != null && from.length() > 0 &&
					from.equals(getCurrentFileUri()))
					updateMenuItems();
			} else
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished or already cached download hides the progress bar, refreshes the
				// menu, shows DOWNLOADED and records that state in the cache.
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				
				if (from != null && from.length() > 0 &&
					from.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheItem.CacheState.DOWNLOADED);

					if (from != null && audioCacheService != null && playlist != null)
					{
						// Unless the service is playing or paused on this track, the position is
						// unknown (-1), so only the state is written.
						int seekPosition = (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
								? audioService.getPosition() : -1;
						if (seekPosition != -1) 
							audioCacheService.setProgressWithState(from, seekPosition, CacheItem.CacheState.DOWNLOADED);
						else
							audioCacheService.setState(from, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				
				if (from != null && from.length() > 0 &&
					from.equals(getCurrentFileUri()))
				{
					// Shows the deleted message at once and restores the real status after 4500 ms
					// through setStatusRunnable.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
						handler.postDelayed(setStatusRunnable, 4500);					
					Toast.makeText(Podcast10729_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (from != null && from.length() > 0 &&
					from.equals(getCurrentFileUri()))
				{
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (from != null && from.length() > 0 &&
					from.equals(getCurrentFileUri()))
				{
					String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusState(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
			} else
			if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file under FILE rather than FROM_URI. The status string
				// must name a CacheState constant, since valueOf throws otherwise.
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				
				if (from != null && from.length() > 0 &&
					from.equals(getCurrentFileUri()))
				{
					String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
					if (statusString != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						setStatusState(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to playback-service broadcasts for state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
				boolean isServicePlaylist = false;
				boolean isServiceTrack = false;
				
				// A state change counts as ours only for player type 2 with a current item, when
				// the playlist's current index is the shown track and that item matches the
				// broadcast one.
				if (type == 2 && playlist != null && currentItem != null)
				{
					isServicePlaylist = true;
					isServiceTrack = playlist.getCurrentIndex() == trackIndex && 
						currentItem.isSameAs(playlist.getCurrentItem());
				}

				if (isServiceTrack && isServicePlaylist) {
					// The state extra must name a PlaybackState constant, since valueOf throws
					// otherwise.
					AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
					CacheItem.CacheState cs;
					
					// Pause shows only for Playing; every other state shows the play button.
					updateControlButtons(ps == AudioService.PlaybackState.Playing);

					if (ps == AudioService.PlaybackState.Playing) {
						updateProgressBar();
						stopBlinking();
						cs = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
					} else
					if (ps == AudioService.PlaybackState.Paused) {
						startBlinking();
						cs = CacheItem.CacheState.PAUSED;
					} else
					if (ps == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						cs = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
					} else
					if (ps == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem ai = playlist.getItem(trackIndex);
							if (ai != null && ai.isRemote() && !(audioCacheService != null &&
									audioCacheService.isCacheAvailable(ai.uri)))
									setStatusMessage(getString(R.string.buffering));
						}
						// Preparing returns here so the buffering message is not overwritten
						// below; unknown states return without a status change.
						return;
					} else return;
					
					setStatusState(cs);
					
					// Parsed again for the go-to check; only Playing refreshes the go-to item.
					ps = AudioService.PlaybackState.valueOf(state);
					if (ps == AudioService.PlaybackState.Playing)
						updateGoToTrackItem();
				} else {
					// Any other track or player leaves this screen looking stopped at its saved
					// progress.
					resetProgress();
					restoreCachedProgress(getCurrentFileUri());
					updateControlButtons(false);
					stopBlinking();
				}
			} else
			if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates carry the file under FILE; updates for another file are
				// ignored. The position also becomes the file's saved cache progress.
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
				
				if (isCurrentFile(from))
				{
					// A missing position counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					
					if (audioCacheService != null)
						audioCacheService.setProgress(from, position);
				}
			} else
			if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text is not shown on this screen.
			} else
			if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
				// Local variable shadowing the field. When the service holds this playlist and
				// moves to another index, the screen follows it; for example, showing 3 while the
				// service moves to 4 shows 4.
				int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast10729_Episode.this.trackIndex && isPlaylistPlaying())
					showTrack(trackIndex);
			} else
			if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
				// Playback errors show ERROR only while the service is bound.
				if (audioService != null)
					setStatusState(CacheItem.CacheState.ERROR);
			}
		}
	}

	
	/**
	 * Reacts to downloader broadcasts for the shown file: progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
				
				if (from != null && from.length() > 0 &&
					from.equals(getCurrentFileUri()))
				{
					long bytesDownloaded = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
					
					// With a known total the status shows downloaded of total and the bar shows
					// progress; with an unknown total (0 or less) only the downloaded amount is
					// shown and the bar is untouched.
					if (bytesTotal > 0) {
						String message = TimeFormatter.formatByteProgress(context, bytesDownloaded, bytesTotal,
							context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);
						
						// Byte counts are converted by TimeFormatter before they go to the
						// ProgressBar, whose values are ints.
						int progress = TimeFormatter.toProgressValue(bytesDownloaded);
						int total = TimeFormatter.toProgressValue(bytesTotal);
						
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides once progress reaches the total.
							downloadProgress.setVisibility(progress < total ? ProgressBar.VISIBLE : ProgressBar.GONE);
						}
					} else {
						String message = TimeFormatter.formatBytes(context, bytesDownloaded,
							context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}
					
					updateMenuItems();
				}
			} else
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled download shows CANCELLED, hides the bar and refreshes the menu.
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (from != null && from.length() > 0 &&
					from.equals(getCurrentFileUri()))
				{
					setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else
			if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

				if (from != null && from.length() > 0 &&
					from.equals(getCurrentFileUri()))
				{
					// An error with a message shows it formatted; without one the generic ERROR
					// label is used.
					String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusState(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

}
