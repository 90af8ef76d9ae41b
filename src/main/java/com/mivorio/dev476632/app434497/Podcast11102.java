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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Podcast11102 extends MivorioActivity
    implements View.OnClickListener, 
		PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Name of the cache list the cache service is told to make active on connect and on each later
	 * onStart; a LOADED broadcast naming this file or Podcast11102_cache.dat starts a new
	 * CacheSyncTask and redraws the list.
	 */
	private final static String FILE_LIST_CACHE = "audio_cache.dat";
    
    /**
     * Context menu groups: every item added by onCreateItemContextMenu uses one of these as its
     * group id and the track index as its item id, and onContextItemSelected switches on the
     * group, so each value has to stay distinct from the others.
     */
    private static final int MENU_CONTEXT_SET_RINGTONE = 1;
    private static final int MENU_CONTEXT_SET_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_SET_ALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_SHOW_INFO = 6;
    
    /**
     * Download and playback groups follow the same scheme and share one id space with the groups
     * above, so a new action needs a number none of them uses.
     */
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_STREAM = 14;
    private static final int MENU_CONTEXT_PLAY = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_REWIND = 18;
    private static final int MENU_CONTEXT_DELETE_DOWNLOADED = 19;
    
    /**
     * Storage request codes, also kept in pendingGroup while a permission answer is outstanding;
     * ensureStoragePermission and onRequestPermissionsResult map them to ringtone types 1, 2 and 4
     * in this order.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system screen that grants permission to change settings;
     * onActivityResult picks it out and, if permission was given, resumes the storage step for the
     * request held in pendingGroup and pendingIndex.
     */
    private static final int REQUEST_ALLOW_WRITE_SETTINGS = 50;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getActivityIndex for this class name; the
     * value is then handed to AppUtils.getAppName to build the fallback share text.
     */
    int accentColor = -1;

    /**
     * Static, so one value covers every instance; while false, the context menu leaves out the
     * download and download-and-play entries for remote tracks.
     */
    private static boolean downloadMenuEnabled = true;
    
    /**
     * Ids for the managed showDialog API: onCreateDialog builds each dialog once, onPrepareDialog
     * refills it on every show, and removeDialog forces a rebuild on the next show.
     */
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
    
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached for the material style.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Receivers are created and registered in onStart only while the field is null, and
     * unregistered and nulled in onStop, so a repeated onStart never registers a duplicate.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Latest cache resync; each new start replaces the reference, and onStop cancels only the task
     * held here.
     */
    private CacheSyncTask syncTask;

    private View infoView;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * True when the playlist arrays must be expanded by the playlist manager; it decides whether
     * the refresh action is offered and whether onStop saves and onRestart reloads the playlist,
     * and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service are present;
     * refreshAdapter or onServiceConnected consumes and clears it.
     */
    private boolean startPlayingOnLoad;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; while it is null, showRefreshSpinner
	 * parks its request in startProgressWhenReady, and onCreateOptionsMenu honours that flag once
	 * the item exists.
	 */
	private MenuItem refreshMenuItem = null;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
    /**
     * Ringtone request waiting on a permission answer: the request code and the track index, both
     * -1 when nothing is pending. Each way the dialogs and permission results can end resets them,
     * so an old index is not applied to a later answer.
     */
    private int pendingGroup = -1;
    private int pendingIndex = -1;
    
    /**
     * Playlist on screen; onServiceConnected may swap in the service's own object and
     * PlaylistManagerReceiver a freshly loaded one, and the adapter is pointed at the new object
     * each time.
     */
    private Playlist playlist;
    private CacheSnapshot currentSource;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Views looked up lazily with findViewById; onStop and playTrack null some of them, so the
	 * next use looks them up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private String statusText;
    
    private Toast toast = null;
    
    private int toolbarSwatch;
    
    private int trackFlags = -536870913;
    private int trackFlagsMask = -536870913;
    
    /**
     * Content of the track info dialog, kept in fields so onPrepareDialog can fill the views and
     * onSaveInstanceState can carry them across recreation; showingTrackInfo tells onPrepareDialog
     * whether to fill the dialog at all.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Connected means onServiceConnected has run; requested means bindService was called. onStart
     * checks both, so no second bind is made while the first still waits for its callback.
     */
    private boolean audioConnected = false;
    private boolean audioBindRequested = false;

    private boolean cacheBound;
    private boolean cacheBindRequested;

    private boolean allowRingtoneSet = false;
    private boolean allowNotificationSet = false;
    private boolean allowAlarmSet = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;    
    
    /**
     * Running track info lookup and the track it is for; pendingTrack is saved under
     * GettingTrackInfo, and onCreate treats a restored one like an open info dialog when choosing
     * the playlist age.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrack;
    /**
     * Compared by hasNewBadHtml against a live-stream uri to decide whether listener statistics
     * are fetched, and carried through saved state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    
    /**
     * Phase of the blinking time label; the blink runnable shows or hides the label by it and
     * flips it on each run.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created on the thread that builds the activity, so posted runnables run there; the track
     * info path uses it for each dialog change.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;

	private AudioService audioService;
    /**
     * Receives the AudioService through ServiceBinder.serviceReference, which may yield null; only
     * with a service and a playlist are the two reconciled and any pending autoplay started,
     * because both need the live service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            audioConnected = true;
            // Three cases: the service has no playlist, so this one is handed over; it holds the
            // same playlist, so the activity adopts the service's object with its current index
            // and state; it holds another playlist, which is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
	            Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {	//Service doesn't have playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
					}
				}            	
                
                // The resync compares the service's current item with the list, so it runs again
                // once the service is known.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                	syncTask.execute();
                }
                
                // Autoplay from the launching intent beats startPlayingOnLoad, and both are
                // cleared so it happens once; for example, AutoPlayTrack 3 in the intent plays
                // index 3 here even if startPlayingOnLoad is also set.
                if (autoPlayTrack >= 0) {
                	playTrack(autoPlayTrack);
                	autoPlayTrack = -1;
                	startPlayingOnLoad = false;
                } else if (startPlayingOnLoad) {
                	playTrack(0);
                	startPlayingOnLoad = false;
                }
            }            
            // Rebuilds the options menu so onPrepareOptionsMenu can decide the go-to-current-track
            // item with the service now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioConnected = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * Receives the AudioCacheService, points it at this screen's cache files, passes it to the
     * audio service and the adapter, and then starts a resync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.setActiveFile(FILE_LIST_CACHE);
            cacheService.preloadFile("Podcast11102_cache.dat");

            // Cache use is switched on only when the audio service is playing this very playlist,
            // leaving a service that plays another list untouched.
            if ((audioService != null) &&
            	(playlist != null) &&
            	playlist.isSamePlaylist(audioService.getPlaylist())) {
            	audioService.setUseCache(true);
            }
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCache(cacheService);
            }
      	
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
            	syncTask.execute();
            }            
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Forgets the cached source and detaches the cache from the adapter, so rows stop
            // reading a service that is gone.
            cacheBound = false;
            currentSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCache((CacheSnapshot)null);
            }
        }
    };
    
    /**
     * Index to play once the playlist and service are ready, -1 for none; onCreate fills it from
     * the AutoPlayTrack extra only on a fresh launch.
     */
    private int autoPlayTrack = -1;
    /**
     * Each run shows or hides the current time label according to blinkVisible and then flips the
     * flag; nothing changes while the label has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Copies the service position onto the seek bar and time label, then reposts itself one second
     * later while the service still plays, so the chain ends on its own when playback stops; a
     * missing service or seek bar ends it at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            int currentTime = audioService.getPosition();
            
            // A position of -1 means the service has none to report; the label then reads 0:00
            // instead of a formatted time.
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                if (currentTimeView == null) {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatTime(currentTime));
                }
            } else {
                seekBar.setProgress(currentTime);
                if (currentTimeView == null) {
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    
    
    /**
     * Wraps the play intent in a service PendingIntent. Android treats PendingIntents whose
     * intents are equal by filterEquals and whose request codes match as one and keeps the first
     * one's extras, so callers pass a fresh code from RequestCodes.next() to keep each track
     * index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
    	Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
    	int flags = 0;
    	return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Builds the PLAY intent AudioService receives: track index, player type and playlist manager
     * prefix in every case, playlist id and title when present, and a nested PendingIntent that
     * has the manager load Podcast11102_playlist.json, giving the service a way to get the
     * playlist loaded itself.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
    	final String ACTION_PLAY = "com.mivorio.dev476632.app434497.audio.action.PLAY";
    	final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.extra.PLAYLIST_ID";
    	final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX";
    	final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT";
    	final String EXTRA_TITLE = "com.mivorio.dev476632.app434497.extra.TITLE";
    	final String EXTRA_TRACK_INDEX = "com.mivorio.dev476632.app434497.extra.TRACK_INDEX";
    	final String EXTRA_PLAYER_TYPE = "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE";
    	final String FILENAME = "Podcast11102_playlist.json";
    	
    	Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
    	intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
    	intent.putExtra(EXTRA_PLAYER_TYPE, 2);
    	if (playlist != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	}
    	intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast11102_PlaylistManager.getPrefix());
    	if (trackTitle != null&&  !trackTitle.isEmpty()) {
    		intent.putExtra(EXTRA_TITLE, trackTitle);
    	}
    	Intent loadIntent = Podcast11102_PlaylistManager.createLoadIntent(context, FILENAME);

    	PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    	intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);
    	return intent;
    }
    
    /**
     * Builds the share text: the title, then artist, album and a short date in brackets where
     * present, then the uri, all passed through R.string.listening_to. For title Intro, album
     * Season 2, no artist or date and uri ep1.mp3 the inner text is Intro (Season 2) ep1.mp3; with
     * no title it is the uri alone, or empty.
     */
    private String describeTrack(AudioItem item) {
    	String title = "";
    	if (item != null) {
    		title = item.title;
    		if ((title != null) && (title.length() > 0)) {
	    		String artist = item.artist;
	    		String album = item.album;
	    		String date = item.date;
	    		
	    		// Empty strings count as missing, so a blank field adds neither text nor a comma.
	    		boolean hasArtist = (artist != null) && (artist.length() > 0);
	    		boolean hasAlbum = (album != null) && (album.length() > 0);
	    		boolean hasDate = (date != null) && (date.length() > 0);
	    		
	    		if (hasArtist || hasAlbum || hasDate) {
	    			title += " (";
	    			
	    			// Artist leads when present, then album, then date, each after a comma; the
	    			// date is formatted for the device locale with abbreviated names.
	    			if (hasArtist) {
	    				title += artist;
	    				if (hasAlbum) {
	    					title += ", " + album;
	    				}
	    				if (hasDate) {
		    				Date d = DateParser.parse(date);
		    				title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	    				}
	    			} else if (hasAlbum) {
	    				title += album;
	    				if (hasDate) {
		    				Date d = DateParser.parse(date);
		    				title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	    				}
	    			} else {	//Date only
	    				Date d = DateParser.parse(date);
	    				title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	    			}
	    			title += ")";
	    		}
	    		if (title.length() > 0) {
	    			title += " ";
	    		}
	    		title += item.uri;
    		} else {
    			title = "";
    			String source = item.uri;
    			if (source != null && source.length() > 0) {
    				title = item.uri;
    			}
    		}
    	}
		return getString(R.string.listening_to, title);
    }
    
    /**
     * Runs the storage step of a ringtone request. The request code and index go into pendingGroup
     * and pendingIndex first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads the index from there.
     */
    private void ensureStoragePermission(int requestGroup, int currentIndex) {
    	//Ask for storage permission if we need it
    	this.pendingGroup = requestGroup;
    	this.pendingIndex = currentIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        	PackageManager.PERMISSION_GRANTED) {
        	// When the system says an explanation is due, the request is made only after the user
        	// presses OK in the explanation dialog; each other button and a cancel drop the
        	// pending request.
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		showPermissionDialog(
        				getString(R.string.file_save_permission_request), 
        				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
		                    ActivityCompat.requestPermissions(Podcast11102.this,
		                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                            pendingGroup);							
		                    break;
		                    
						case DialogInterface.BUTTON_NEGATIVE:
	            			pendingGroup = -1;
	            			pendingIndex = -1;
	            			break;
	            			
						case DialogInterface.BUTTON_NEUTRAL:
	            			pendingGroup = -1;
	            			pendingIndex = -1;
	            			break;
	            			
	            		default:
	            			pendingGroup = -1;
	            			pendingIndex = -1;
	            			break;
						}
					}
        		},
        		new DialogInterface.OnCancelListener() {
            		@Override
            		public void onCancel(DialogInterface dialog) {
            			pendingGroup = -1;
            			pendingIndex = -1;
            		}
        		});
        	} else {
	            
	            // No explanation needed, we can request the permission.
	
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestGroup);
        	}
        } else {	//Storage permission already granted
        	// Permission already held: the request code picks the ringtone type, 1 for ringtone, 2
        	// for notification, 4 for alarm, the only values ringtoneTypeName accepts. An unknown
        	// code does nothing, and the pending request is cleared either way.
        	switch (requestGroup) {
	        	case REQUEST_STORAGE_FOR_RINGTONE:
	        		setAsRingtone(currentIndex, 1);
	        		break;
	        	case REQUEST_STORAGE_FOR_NOTIFICATION:
	        		setAsRingtone(currentIndex, 2);
	        		break;
	        	case REQUEST_STORAGE_FOR_ALARM:
	        		setAsRingtone(currentIndex, 4);
	        		break;
        	}
        	
        	pendingGroup = -1;
        	pendingIndex = -1;        	
        }
    }


    /**
     * Asks the playlist manager service to load Podcast11102_playlist.json with the given maximum
     * age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which installs the list or falls back to expanding the resource
     * arrays.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast11102_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11102_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
    }    
    
    // Drops the finished info request, so onDestroy does not cancel it.
    void resetTrackInfo() {
    	trackInfoTask = null;
    	pendingTrack = null;
    }

    // New info text is shown from its top.
    void updateTrackInfoViews() {
    	infoScrollY = 0;
    }

    // The info dialog is built anew by the next showDialog.
    void prepareTrackInfoDialog() {
    	removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**Finish showing the track info.
     * 
     * @param track
     * @param stats
     */
    
    void showTrackInfo(final AudioItem track, final ListenerStats stats) {
    	// The request fields are cleared before any dialog work, and that work is posted to
    	// handler, so the dialogs change on the handler's thread whichever thread the lookup
    	// callback runs on.
    	trackInfoTask = null;
		pendingTrack = null;
		
        if (handler != null) {
        	final Podcast11102 activity = this;
        	
        	handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    final String lineSeparator = System.getProperty("line.separator");
                    
                    // Null stats, or the object ListenerStats.empty() returns compared by
                    // reference, mean no listener section: the title stands alone and the section
                    // text is empty, which onPrepareDialog hides.
                    if ((stats == null) || (stats == ListenerStats.empty())) {
                    	infoTitle = track.title;
                    	infoShoutcast = "";
                    } else {
                    	// A non-empty song title goes below the track title after a blank line
                    	// made of two platform line separators.
                    	if (stats.getSongTitle().length() > 0) {
                    		infoTitle = track.title + lineSeparator + lineSeparator + stats.getSongTitle();
                    	} else {
                    		infoTitle = track.title;
                    	}
                    	
                    	// Five lines: online or offline from a non-zero or zero status, then
                    	// current and unique listeners, peak, maximum and bitrate, each from a
                    	// formatted string resource.
                    	String shoutcast = getString(
                    			(stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline
                    			) + lineSeparator +
                    			getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                    			getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                    			getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                    			getString(R.string.metadata_bitrate, stats.bitrate);
                    	infoShoutcast = shoutcast;
                    }

                    // Artist, album and year are blanked so their sections stay hidden, and the
                    // description comes from the track.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = track.description;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true; the scroll starts at the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    
                    activity.showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewBadHtml(track.uri);
                }
        	});
        }

    }
    
    /**
     * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE in
     * a private preferences file named after SoundBoardActivity, and shows msg in a toast. One
     * Toast is reused, so quick taps replace its text instead of queueing new toasts; a null or
     * empty msg, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
    	
		final String REPEAT_MODE_KEY = "REPEAT_MODE";
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();	//Save the changes			
			}
		}
		
		if ((msg != null) && (msg.length() > 0)) {
			if ((msg != null) && (msg.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
    }
    
    /**
     * One listener serves both buttons and switches on which; the cancel listener covers back
     * presses and taps outside, which do not reach the click listener.
     */
    private void showPermissionDialog(String explanation,
    		DialogInterface.OnClickListener buttonListener,
    		DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        		.setMessage(explanation)
        		.setPositiveButton(android.R.string.ok, buttonListener)
        		.setNegativeButton(android.R.string.cancel, buttonListener)
        		.setOnCancelListener(cancelListener)
        		.create()
        		.show();
    }
    
    /**
     * False for a missing service or a null or empty name; otherwise true only when a file exists
     * at the path the cache service gives for that name.
     */
    private static boolean cachedFileExists(AudioCacheService service, String fileName) {
    	return (service != null) && (fileName != null) && (fileName.length() > 0) &&
    			new File(service.getFilePath(fileName)).exists();
    }
    
    /**
     * True when html is not null and differs from lastBadHtml; live-stream statistics are fetched
     * only when this holds.
     */
    private boolean hasNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the text for the saved state and writes it into the track title view, looking that
     * view up again if onStop or playTrack dropped it.
     */
    private void showStatusText(String status) {
    	statusText = status;
	    if (trackTitleView == null) {
	    	trackTitleView = (TextView)findViewById(R.id.track_title);
	    }

    	if (trackTitleView != null) {
    		trackTitleView.setText(status);
    	}
    }

    /**
     * Write-settings step of a ringtone request. The pending code and index are stored first
     * because the answer comes back through onActivityResult, which continues with
     * ensureStoragePermission only if the system now allows writing settings.
     */
    private void ensureWriteSettingsPermission(final int requestGroup, final int currentIndex) {
    	//Ask for write setting permission if we need it    
    	this.pendingGroup = requestGroup;
    	this.pendingIndex = currentIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
		                    // Opens the system page where the user grants this package permission
		                    // to change settings, addressed by a package uri.
		                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                    intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
		                    startActivityForResult(intent, REQUEST_ALLOW_WRITE_SETTINGS);
		                    break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingGroup = -1;
							pendingIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_NEUTRAL: {
							pendingGroup = -1;
							pendingIndex = -1;
							break;
						}
						default:	{
							pendingGroup = -1;
							pendingIndex = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingIndex = -1;        		
					}
				}
				);
    }
    
    /**Hand a newly loaded playlist to the audio service, keeping the service's current track.
     * 
     */
    
    private void syncPlaylistWithService(Playlist newPlaylist) {
    	// Nothing happens without a service or a new list. If the service has no playlist yet, the
    	// new one is handed over as is; if it plays a list that neither matches the one on screen
    	// nor is the same playlist as the new one, the method returns and leaves the service
    	// alone.
    	if ((audioService != null) && (newPlaylist != null)) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.isDebugEnabled();
    			if (!servicePlaylist.matches(playlist)) {
    				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// Carries the playing track over: the service's current index is kept when
    				// that slot still holds the item being played; otherwise the item is searched
    				// in the new list, first as an item and then by uri. If the service reports
    				// index 4 but item 4 is not the one playing, and the new list has it at 5, the
    				// new list's current index becomes 5.
    				int trackIndex = servicePlaylist.getCurrentIndex();
    				if (trackIndex == -1 ||
    						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
    				// An index of -1 or out of range leaves the new list's own current index as it
    				// was.
    				if (newPlaylist.isValidIndex(trackIndex)) {
    					newPlaylist.setCurrentIndex(trackIndex);
    				}
    			}
    			// Reached on each path where the service had a playlist, including the one where
    			// its list matches the one on screen and no index work is done, so the new object
    			// shows the service's playback state.
    			newPlaylist.state = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 2;
    	}
    }
    
    /**
     * Starts the given index through the audio service. The track is read from the adapter, so
     * nothing plays while no adapter has been set or the service is missing, though the playlist's
     * current index is still moved.
     */
    private void playTrack(int trackIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
    	
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem track;
    	if (adapter != null) {
    		track = (AudioItem)adapter.getItem(trackIndex);
    	} else {
    		track = null;
    	}
    	
    	if ((track != null) && (audioService != null)) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setUseCache(true);
    		
    		Intent playIntent = new Intent(audioService.getPlayAction(),
    				null,
    				this,
    				audioService.getClass());
    		playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
    		// A saved position from the cache service is passed as SEEK_TO so playback resumes
    		// there; a negative value means none is stored.
    		if (cacheService != null) {
    			int seekPosition = cacheService.getProgress(track.uri);
    			if (seekPosition >= 0) {
    				playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
    			}
    		}
    		startService(playIntent);
    		
    		// The title view is looked up again on its next use.
    		trackTitleView = null;
    		// Without a connection yet, the play intent doubles as the bind intent, so the
    		// connection callback arrives once the service runs.
    		if (!audioConnected) {
    			audioBindRequested = true;
    			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    		}
    	}
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtone type 1 only, a phone radio, showing a toast and stopping at the first failure;
     * then SetRingtoneService does the work with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int currentIndex, int ringtoneType) {
    	if (!isExternalStorageMounted()) {
    		Toast.makeText(this,
    				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
    				Toast.LENGTH_LONG
    				).show();
    		return;
    	}
    	
    	if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
         
	    AudioItem file = playlist.isValidIndex(currentIndex) ? playlist.getItem(currentIndex) : null;
    	if (file == null) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
        if (file.type.isLiveStream()) {
        	Toast.makeText(this, 
        			getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), 
        			Toast.LENGTH_LONG
        			).show();
        	return;
        }
        
        if (!isPhoneAvailable() && (ringtoneType == 1)) {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;    		
        }
        
	    Intent svcIntent = new Intent(this, SetRingtoneService.class);
	    svcIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", file);
	    svcIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    svcIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    startService(svcIntent);
    }
    
    /**
     * Maps type 1, 2 and 4 to the ringtone, notification and alarm names used in toasts; any other
     * value throws IllegalArgumentException, so callers pass only these three.
     */
    private String ringtoneTypeName(int ringtoneType) {
    	int id;
    	switch (ringtoneType) {
	        case 1: {
	        	id = R.string.ringtone;
	        	break;
	        }
	        
	        case 2: {
	        	id = R.string.notification_sound;
	        	break;
	        }
	        		        	
	        case 4: {
	        	id = R.string.alarm_sound;
	        	break;
	        }
	        
	        default: {
	        	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	        }
    	}
    	
    	return getString(id);
    }
    
    /**
     * Evaluates to podcast_event.
     */
    private static String getAnalyticsEventName() {
    	return "Podcast".toLowerCase() + "_event";
    }

    /**Load the playlist from the hardcoded file list in the resources.
     */
    
    private void loadPlaylistFromResources() {
    	// The EXPAND intent carries only resource ids, the filename and the save flag; the name,
    	// source, modes and episode activity travel in the skeleton playlist placed with
    	// setCurrentPlaylist, so that call comes before startService. The expanded list arrives as
    	// PLAYLIST_EXPANDED, whose handler hides the spinner started here.
    	final String ACTION_EXPAND = "com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.action.EXPAND";
		Intent intent = new Intent(
        		ACTION_EXPAND,
        		null,
        		getApplicationContext(),
        		Podcast11102_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast11102/podcast_playlist_12";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        // Repeat and shuffle set here are replaced by PlaylistManagerReceiver, which keeps the
        // values of the list on screen.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11102_Episode";

        Podcast11102_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11102_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11102_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11102_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11102_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11102_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }
    
    /**
     * Creates the adapter on first use, with this activity passed for its first three arguments,
     * or points the existing one at the current playlist and cache; then restores the saved scroll
     * position and runs any pending autoplay.
     */
    private void refreshAdapter() {
		if (recyclerView == null) {
			return;	//Not bound yet
		}
		
		PlaylistAdapter adapter;    	
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(
		    		this,
		    		this, 
		    		this,
		    		playlist,
		    		cacheService,
		    		R.layout.podcast_list_row_podcast11102
		    		);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		
		restoreListPosition();
		
		// Pending autoplay starts a track only when the service is stopped, or paused on a
		// different playlist, so a paused episode of this list is not replaced. The request is
		// cleared either way; with no service yet it waits for onServiceConnected.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlaylist)) {
					playTrack(autoPlayTrack);	//Start a new track
				}
			                	
				autoPlayTrack = -1;
				startPlayingOnLoad = false;
			} else if (startPlayingOnLoad) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlaylist)) {
					playTrack(0);	//Start a new track
				}
                	
				startPlayingOnLoad = false;
			}                
		}    	
    }
    
    /**
     * The playlist's mode wins, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
    }
    
    /**
     * Scrolls to the index saveListState stored under listIndex, 0 when none is stored.
     */
    private void restoreListPosition() {
    	final String LIST_POSITION = "listIndex";
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's private preferences; called from onPause and before a refresh.
     */
    private void saveListState() {
    	if (layoutManager == null) {
    		return;	//Nothing yet
    	}
    	
        final String LIST_POSITION_KEY = "listIndex";
        final String PLAYBACK_MODE_KEY = "playerState";
        final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
    	// With no row fully visible the layout manager reports -1, which is stored as 0.
    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    	if (listIndex == -1) {
    		listIndex = 0;
    	}
    	
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_POSITION_KEY, listIndex);
				if (playlist != null) {
					editor.putString(PLAYBACK_MODE_KEY, playlist.state.name());
					editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
    }
    
    /**Are we currently playing from the local playlist?
     * 
     * @return True if we are currently playing the local playlist, false otherwise.
     */
    
    private boolean isPlayingPlaylist() {
    	return (audioService != null) &&
    			(playlist != null) &&
    			playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**Is the external storage mounted?
     * 
     * @return True if external storage is mounted and available for writing, false otherwise.
     */
    
    private static boolean isExternalStorageMounted() {
    	final String MOUNT_STATE_MOUNTED = "mounted";
    	return MOUNT_STATE_MOUNTED.equals(Environment.getExternalStorageState());    	
    }
    
    /**Can we write to the system settings?
     * 
     * @return True if we can write to system settings, false otherwise.
     */
    
    private boolean canWriteSettings() {
        boolean hasWriteSettingsPermission;
        // Settings.System.canWrite exists from API 23 (M); older versions grant the permission at
        // install time, so they count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	hasWriteSettingsPermission = Settings.System.canWrite(this);
        } else {
        	hasWriteSettingsPermission = true;
        }
        
        return hasWriteSettingsPermission;
    }

    /**
     * True when there is no TelephonyManager at all or the phone type is not PHONE_TYPE_NONE; a
     * device without a phone radio reports NONE and so cannot take a ringtone.
     */
    private boolean isPhoneAvailable() {
    	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**Show the refresh spinner in the UI, if possible.
     * 
     */
    
    private void showRefreshSpinner() {
		// With the menu built, the refresh item's action view is expanded at once; otherwise the
		// request is parked in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }
    
    /**Hide the refresh spinner in the UI, if possible.
     * 
     */
    
    private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The parked request is cleared in both cases, so a later menu rebuild does not restart
		// the spinner.
		startProgressWhenReady = false;
    }
   
    /**
     * Save the local playlist to disk.
     */
    
    private void savePlaylist() {
		// The playlist reaches the manager through its static slot, so setCurrentPlaylist must run
		// before the SAVE intent is sent.
		Intent intent = new Intent(
				"com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast11102_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11102_playlist.json");
		Podcast11102_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }


    @Override
	public final void onEpisodeClick(int index) {
		if (index < 0) {
			return;
		}
		
		Intent intent = new Intent(this, Podcast11102_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
        Podcast11102_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && (playlist.isValidIndex(index))) {
            AudioItem file = playlist.getItem(index);

            if (file != null)
                menu.setHeaderTitle(file.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            if (cacheService != null) {
            // Remote here means a remote, non-local uri without an available cached copy; a
            // downloaded remote episode takes the other branch, where Play and Delete can be
            // offered instead.
            boolean isRemoteTrack = (file != null) && file.isRemote() && !file.isLocalFile() && !cacheService.isCacheAvailable(file.uri);
            if (isRemoteTrack) {
            	if (downloadMenuEnabled) {
		            // Download entries appear only when the cache has no QUEUED, DOWNLOADING,
		            // DOWNLOADED or PLAYING record, and download-and-play is also withheld while
		            // the track streams.
		            boolean hasDownloadInfo = false;
		            if (cacheService != null) {
		            	CacheItem.CacheState state = cacheService.getState(file.uri);
		            	hasDownloadInfo = ((state == CacheItem.CacheState.QUEUED) ||
		            					   (state == CacheItem.CacheState.DOWNLOADING) ||
		            					   (state == CacheItem.CacheState.DOWNLOADED) ||
		            					   (state == CacheItem.CacheState.PLAYING));
		            }
                if (!hasDownloadInfo) {
                	boolean isStreaming = (cacheService.getState(file.uri) == CacheItem.CacheState.STREAMING);
                	if (!isStreaming) {
                		menu.add(MENU_CONTEXT_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                	}
                	menu.add(MENU_CONTEXT_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                }
            	}
                
                // Cancel appears only during DOWNLOADING.
                boolean pendingDownload = (cacheService == null) ? false :
                	cacheService.getState(file.uri) == CacheItem.CacheState.DOWNLOADING;
                if (pendingDownload) {
                	menu.add(MENU_CONTEXT_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                
                // Stream is offered unless the track is streaming, downloading, downloaded or
                // playing; a queued track can still be streamed.
                boolean pendingStream = false;
                if (cacheService != null) {
                	CacheItem.CacheState streamState = cacheService.getState(file.uri);
                	pendingStream = (streamState != CacheItem.CacheState.STREAMING &&
                					streamState != CacheItem.CacheState.DOWNLOADING &&
                					streamState != CacheItem.CacheState.DOWNLOADED &&
                					streamState != CacheItem.CacheState.PLAYING);
                }
                if (pendingStream) {
                	menu.add(MENU_CONTEXT_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                
                // A row is the current track only when the service plays this playlist and the row
                // is its current index. Pause needs playback, stop needs playback or pause, and
                // there rewind needs a position above 0; for any other row rewind depends on a
                // saved cache position above 0.
                boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) 
                		&& playlist.isCurrentIndex(index);
                if (isCurrentTrack && audioService.isPlaying()) {
                	menu.add(MENU_CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && ((audioService.isPlaying()) || 
                		(audioService.isPaused()))) {
                	menu.add(MENU_CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
                	if ((audioService != null) && (audioService.getPosition() > 0)) {
                		menu.add(MENU_CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                	}
                } else if (cacheService.getProgress(file.uri) > 0) {
                	menu.add(MENU_CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                		&& playlist.isCurrentIndex(index);
                // Local or cached tracks read the state stored on the playlist, which
                // onServiceConnected and syncPlaylistWithService take from the service. Play is
                // offered unless the row is current and Playing; pause while Playing or Preparing;
                // stop unless Stopped.
                AudioService.PlaybackState currentState = playlist.state;
                if (!isCurrentTrack || currentState != AudioService.PlaybackState.Playing) {
                	menu.add(MENU_CONTEXT_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                
                if (isCurrentTrack) {
	                if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
	                	menu.add(MENU_CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
	                }
                	
                	if (currentState != AudioService.PlaybackState.Stopped) {
                		menu.add(MENU_CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
                	}
                	
                	if ((audioService != null) && (audioService.getPosition() > 0)) {
                		menu.add(MENU_CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                	}
                } else if (cacheService.getProgress(file.uri) > 0) {
                	menu.add(MENU_CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
                
                // Delete appears once a cached copy is available for the uri.
                boolean isLocallyAvailable = (file != null) && cacheService.isCacheAvailable(file.uri);
                if (isLocallyAvailable) {
                	menu.add(MENU_CONTEXT_DELETE_DOWNLOADED, index, 0, R.string.audio_context_menu_delete);
                }
            }
            }

            if (allowShare) {
            	menu.add(MENU_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }    	
	}  
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11102_activity_title);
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
        // Parent class names come from the activity_000_classes array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**Is this a detail activity?
     * 
     */

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    /**Can we reach the parent of this activity?
     * 
     * @return True if the current activity has a parent, and it is reachable, false otherwise.
     */
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_ALLOW_WRITE_SETTINGS: {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
            	if (pendingGroup != -1 && pendingIndex != -1) {
            		ensureStoragePermission(pendingGroup, pendingIndex);
            	}
            } else {	//User did not grant us write settings permission
    			pendingGroup = -1;
    			pendingIndex = -1;
            }
            break;
        }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the player buttons. Play hands the playlist to the service and starts the current
     * index, 0 without a playlist; pause and stop send the matching service action; previous and
     * next go to the service only while it plays this playlist, otherwise they move the local
     * playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view) {
    	if (view == null) return;
    	int id = view.getId();
    	
        if (id == R.id.play) {
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent playIntent = new Intent(audioService.getPlayAction(),
						null,
						this, 
						audioService.getClass());
				playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				final String ANALITICS_EVENT_NAME = getAnalyticsEventName();
				final String ACTIVITY_TITLE_KEY = getActivityTitleForAnalytics();
        	}
        } else if (id == R.id.pause) {
            if (audioService != null) {
	            Intent intent = new Intent(audioService.getPauseAction(), 
	            		null,
						this, 
						audioService.getClass());
	        	startService(intent);
            }        	
        } else if (id == R.id.stop) {
            if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), 
	            		null,
						this, 
						audioService.getClass());
	        	startService(intent);
            }
        } else if (id == R.id.prev) {
        	if (isPlayingPlaylist()) {
	            Intent intent = new Intent(audioService.getPreviousAction(), 
	            		null,
						this, 
						audioService.getClass());
	        	startService(intent);
        	} else if (playlist != null) {
        		playlist.previous();
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}        	
        } else if (id == R.id.next) {
        	if (isPlayingPlaylist()) {
	            Intent intent = new Intent(audioService.getNextAction(), 
	            		null,
						this, 
						audioService.getClass());
	        	startService(intent);
        	} else if (playlist != null) {
        		playlist.next(Playlist.AdvanceReason.MANUAL);
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}        	
        } else if (id == R.id.indicator_shuffle) {
        	// Shuffle flips between SEQUENTIAL and SHUFFLE starting from currentShuffleMode; only
        	// the local playlist stores the result, and the toast is shown even when there is no
        	// playlist to store it in.
        	Playlist.ShuffleMode mode = currentShuffleMode();
        	int resId;
        	if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        		mode = Playlist.ShuffleMode.SHUFFLE;
        		resId = R.string.audio_shuffle_is_on;
        	} else {
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        		resId = R.string.audio_shuffle_is_off;
        	}
        	if (playlist != null) {
        		playlist.shuffleMode = mode;
        	}

        	String message = getString(resId);        	
        	if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	toast.setText(message);
        	toast.show();
        } else if (id == R.id.indicator_repeat) { 
        	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        	// step; without a playlist the cycle starts from OFF, so the first tap selects
        	// ONE_TRACK.
        	Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        	if (mode == Playlist.RepeatMode.OFF) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        	} else if (mode == Playlist.RepeatMode.ONE_TRACK) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        	} else {	//Playlist.RepeatMode.ALL_TRACKS        	
        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        	}
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		//group = action
		//item = audio track index
		final int group = item.getGroupId();
		final int currentIndex = item.getItemId();
		if (currentIndex != -1) {	//Item-specific context menu item selected
			switch (group) {
			case MENU_CONTEXT_SET_RINGTONE: {
				// Nothing happens unless allowRingtoneSet is true; then write-settings permission
				// is secured first, storage permission second, and only then does setAsRingtone
				// run, each later step resuming from pendingGroup and pendingIndex.
				if (allowRingtoneSet) {
		            boolean hasWriteSettingsPermission = canWriteSettings();
		            if (hasWriteSettingsPermission) {
		            	ensureStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, currentIndex);
		            } else {
		            	ensureWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, currentIndex);            	
		            }
				}
				
				handled = true;
				break;
			}
	
			// Same three-step flow as the ringtone entry, gated by allowNotificationSet and ending
			// in setAsRingtone with type 2.
			case MENU_CONTEXT_SET_NOTIFICATION: {
				if (allowNotificationSet) {
		            boolean hasWriteSettingsPermission = canWriteSettings();
		            if (hasWriteSettingsPermission) {
			            ensureStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, currentIndex);
		            } else {
		            	ensureWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, currentIndex);
		            }
				}
				
				handled = true;
				break;
			}
			
			// Same three-step flow, gated by allowAlarmSet and ending in setAsRingtone with type
			// 4.
			case MENU_CONTEXT_SET_ALARM: {
				if (allowAlarmSet) {
		            boolean hasWriteSettingsPermission = canWriteSettings();
		            if (hasWriteSettingsPermission) {
		            	ensureStoragePermission(REQUEST_STORAGE_FOR_ALARM, currentIndex);
		            } else {
		            	ensureWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, currentIndex);
		            }
				}
				
				handled = true;
				break;
			}
				
			// Shares describeTrack's text as plain text through ACTION_SEND, falling back to the
			// app name when it is empty; a missing playlist or track gives a toast.
			case MENU_CONTEXT_SHARE: {
				if (allowShare) {
			        String message;
			        if (playlist != null) {
			        	AudioItem selectedItem = playlist.getItem(currentIndex);
			        	if (selectedItem != null) {
			        		message = describeTrack(selectedItem);
				            if (message.length() == 0) {
				            	message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				            }
				            
					        Intent shareIntent = new Intent();
					        shareIntent.setAction(Intent.ACTION_SEND);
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
				
				handled = true;
				break;
			}
			
			case MENU_CONTEXT_SHOW_INFO: {
	        	if (playlist != null) {
	        		AudioItem track = playlist.getItem(currentIndex);
	        		if (track != null) {
	        			// The dialog reads the track from this field while it is being prepared
	        			pendingTrack = track;
	        			// showDialog leads to onPrepareDialog for this id, which picks the lookup
	        			// task from pendingTrack's type and starts it.
	        			showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
	        		}
	        	}

				handled = true;
	        	break;
			}

			// Only remote, non-live tracks can be downloaded. The autoplay PendingIntent goes
			// straight to the bound cache service, or through a DOWNLOAD intent carrying the
			// autoplay flag and intent when the service is not bound.
			case MENU_CONTEXT_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem file = playlist.getItem(currentIndex);
                    if (file != null && file.isRemote() && !file.type.isLiveStream()) {
                        Intent cacheIntent;
                        // A fresh request code keeps this PendingIntent apart from earlier ones
                        // for other tracks, so its track index survives.
                        int playlistPlayIntentCode = RequestCodes.next();
                        PendingIntent playlistIntent = createPlayPendingIntent(this, playlist, currentIndex, file.title, playlistPlayIntentCode);
                        if (playlistIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(file.uri, false, true, playlistIntent);
                            } else {
								final String ACTION_DOWNLOAD = "com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD";
								final String EXTRA_FROM_URI = "com.mivorio.dev476632.app434497.extra.FROM_URI";
								final String EXTRA_AUTOPLAY = "com.mivorio.dev476632.app434497.extra.AUTOPLAY";
								final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT";
                                cacheIntent = new Intent(ACTION_DOWNLOAD,
										null,
										getApplicationContext(),
										AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, file.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playlistIntent);
                                startService(cacheIntent);
                            }
			        		final String ANALYITICS_EVENT_NAME = getAnalyticsEventName();
			        		final String ACTIVITY_TITLE_KEY = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

				handled = true;
				break;
			}
			
			// Same checks as download-and-play, but the download starts with autoplay off, through
			// the bound service or a DOWNLOAD intent.
			case MENU_CONTEXT_DOWNLOAD: {
	        	if (playlist != null) {
	        		AudioItem file = playlist.getItem(currentIndex);
	        		if (file != null && file.isRemote() && !file.type.isLiveStream()) {
	                    Intent cacheIntent;
	        			if (cacheService != null) {
    						cacheService.startDownload(file.uri, false);
	        			} else {
							final String ACTION_DOWNLOAD = "com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD";
							final String EXTRA_FROM_URI = "com.mivorio.dev476632.app434497.extra.FROM_URI";
							final String EXTRA_AUTOPLAY = "com.mivorio.dev476632.app434497.extra.AUTOPLAY";
	        				cacheIntent = new Intent(ACTION_DOWNLOAD,
	        						null,
	        						getApplicationContext(),
									AudioCacheService.class);
	        				cacheIntent.putExtra(EXTRA_FROM_URI, file.uri);
	        				cacheIntent.putExtra(EXTRA_AUTOPLAY, false);	//Don't autostart
			        		startService(cacheIntent);
	        			}
	        		}
	        	}
	        	
				handled = true;
				break;
			}

			// Cancelling needs the bound cache service; without it the entry does nothing.
			case MENU_CONTEXT_CANCEL_DOWNLOAD: {
	        	if (playlist != null && cacheService != null) {
	        		AudioItem file = playlist.getItem(currentIndex);
	        		if (file != null) {
	        			cacheService.cancelDownload(file.uri);
	        		}
	        	}
	        	
				handled = true;
				break;			
			}
			
			// Stream and Play both go through playTrack, which turns on cache use in the service
			// before starting the track.
			case MENU_CONTEXT_STREAM: {
                playTrack(currentIndex);
				
                final String ANALYITICS_EVENT_NAME = getAnalyticsEventName();
                final String ACTIVITY_TITLE_KEY = getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case MENU_CONTEXT_PLAY: {
				playTrack(currentIndex);
				
                final String ANALYITICS_EVENT_NAME = getAnalyticsEventName();
                final String ACTIVITY_TITLE_KEY = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			
			// Pause and stop act only on the row the service is currently playing from this
			// playlist; other rows are ignored.
			case MENU_CONTEXT_PAUSE: {
				boolean isCurrentTrack = (audioService != null) && (playlist != null) && 
									(playlist.isSamePlaylist(audioService.getPlaylist())) && 
									playlist.isCurrentIndex(currentIndex);
				if (isCurrentTrack) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					
		            Intent intent = new Intent(audioService.getPauseAction(), 
		            		null,
							this, 
							audioService.getClass());
		        	startService(intent);				
				}
				
				handled = true;
				break;
			}

			case MENU_CONTEXT_STOP: {
				boolean isCurrentTrack = (audioService != null) && (playlist != null) && 
									(playlist.isSamePlaylist(audioService.getPlaylist())) && 
									playlist.isCurrentIndex(currentIndex);
				if (isCurrentTrack) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					
		            Intent intent = new Intent(audioService.getStopAction(), 
		            		null,
							this, 
							audioService.getClass());
		        	startService(intent);				
				}
				
				handled = true;
				break;
			}

			// Rewind needs the audio service even for other rows. The current row is sought to 0
			// and its saved position cleared; any other row only has its saved position cleared,
			// which needs the cache service, and the list is redrawn so the row's progress
			// updates.
			case MENU_CONTEXT_REWIND: {
				if ((audioService != null) && (playlist != null)) {
					boolean updateList = false;
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && 
										playlist.isCurrentIndex(currentIndex);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						
						if (cacheService != null) {
							String fileName = playlist.getUri(currentIndex);
							cacheService.setProgress(fileName, 0);
						}
						updateList = true;
					} else if (cacheService != null) {
						String fileName = playlist.getUri(currentIndex);
						cacheService.setProgress(fileName, 0);
						updateList = true;
					}
					
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				handled = true;
				break;
			}
			
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// not bound; the cache's DELETED broadcast then leads to the toast in
			// AudioCacheServiceReceiver.
			case MENU_CONTEXT_DELETE_DOWNLOADED: {
	        	if (playlist != null) {
	        		AudioItem file = playlist.getItem(currentIndex);
	        		if (file != null) {
	                    Intent cacheIntent;
	        			if (cacheService != null) {
	        				cacheService.deleteCachedFile(file.uri);
	        			} else {
							final String ACTION_DELETE = "com.mivorio.dev476632.app434497.AudioCache.action.DELETE";
							final String EXTRA_FROM_URI = "com.mivorio.dev476632.app434497.extra.FROM_URI";
	        				cacheIntent = new Intent(ACTION_DELETE,
	        						null,
	        						getApplicationContext(),
									AudioCacheService.class);
	        				cacheIntent.putExtra(EXTRA_FROM_URI, file.uri);
			        		startService(cacheIntent);
		        		}
	        		}
	        	}
	        	
				handled = true;
				break;
			}
			
			default: {
				handled = super.onContextItemSelected(item);
				break;
			}
			}
        	
        	return handled;
        
		} else {	//Item not specified - let the super handle this one
			return super.onContextItemSelected(item);
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list first, then restores saved state, then decides how to obtain the
		// playlist; the recycler view has to exist before refreshAdapter can run below.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11102_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getActivityIndex(this, getClass().getName());
		}
		
		boolean hasCachedPendingTrack = false;
		// Restores the info dialog content, the pending lookup track, the status text and the menu
		// flags written by onSaveInstanceState; hasCachedPendingTrack records a lookup cut short
		// by recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			hasCachedPendingTrack = pendingTrack != null;
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			final String AUTO_PLAY_INDEX_KEY = "AutoPlayTrack";
			// Autoplay is read only on a fresh launch; after recreation the index is -1, so a
			// rotation does not start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTO_PLAY_INDEX_KEY, -1) : -1;
			
	        final String FROM_NOTIFICATION_KEY = "fromNotification";
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		
		startPlayingOnLoad = false;
		
		// If the manager is idle, an expandable list is loaded from the saved file, with age 0
		// when an info dialog or lookup is to be restored and otherwise one day, 24*60*60*1000 =
		// 86,400,000 ms; a plain list is built at once from the four arrays and shown.
		if (!Podcast11102_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11102_track_types, R.array.Podcast11102_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || hasCachedPendingTrack ? 0 : 24*60*60*1000);
			} else {
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.name = "Podcast11102/podcast_playlist_12";
				Playlist.PlaylistBuilder tracks = b.addTracks(this, R.array.Podcast11102_track_files, R.array.Podcast11102_track_titles, R.array.Podcast11102_track_descriptions, R.array.Podcast11102_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
		        tracks.shuffleMode = currentShuffleMode();
		        tracks.repeatMode = Playlist.RepeatMode.OFF;
		        tracks.activityClassName = "com.mivorio.dev476632.app434497.Podcast11102_Episode";
		        playlist = tracks.build();
		        refreshAdapter();
			}
		} else {
			// The manager is busy, so its broadcast will deliver the list; only a fresh launch
			// recomputes the expandable flag, and a running expansion gets the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11102_track_types, R.array.Podcast11102_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast11102_PlaylistManager.isExpanding(this)) {
		        showRefreshSpinner();
			}
		}
		
		//Volume keys always adjust media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			int currentRotation = display.getRotation();
			displayRotation = currentRotation;
		}
	}
    
	@Override
	protected void setContentView() {
		// Layout for this screen; onCreate takes the recycler view from it without a null check,
		// and the track title, time label and ad container are looked up in it too.
		setContentView(R.layout.audio_main);
	}    

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Dialog.OnClickListener buttonListener;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				
				buttonListener = new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, buttonListener)
						.setOnCancelListener(new Dialog.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			
			case DIALOG_GET_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup with interruption and
				// removes the dialog, so the next request builds a fresh one and starts a new
				// lookup.
				progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareItem;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            
	            if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when needRefreshAction is set, and a spinner request
        // parked before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
            	showRefreshSpinner();
            }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
    }
    
    @Override
	public void onDestroy() {
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrack = null;
    	audioService = null;
    	super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
            // The episode screen opens only when the service plays this playlist and it has a
            // current index, the same test onPrepareOptionsMenu uses to show the item.
            boolean isPlaylist = (playlist != null) && (audioService != null) && 
            	playlist.isSamePlaylist(audioService.getPlaylist());
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
            if (isPlaylist && (trackIndex != -1)) {
            	Intent intent = new Intent(this, Podcast11102_Episode.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", trackIndex);
                Podcast11102_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } else {
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
			handled = true;
			break;
		}
		
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);

			startActivity(intent);
			handled = true;
			break;
		}
		
		case R.id.stop:	{
			if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), 
	            		null,
						this, 
						audioService.getClass());
	        	startService(intent);
			}
			
			handled = true;
			break;
		}		
		
		case R.id.refresh: {
			// Refresh saves the scroll position first, then expands the list from resources again,
			// showing the spinner until PLAYLIST_EXPANDED arrives.
			saveListState();
			loadPlaylistFromResources();
			
			final String ANALYTICS_EVENT_NAME = getAnalyticsEventName();
			final String ACTIVITY_TITLE_KEY = getActivityTitleForAnalytics();

			handled = true;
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

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				playlist.shuffleMode = mode;
				handled = true;
			}
			break;
		}
		
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		}

		case R.id.share: {
	        String message = "";
	        // While the service is active, the share text is the now-playing text, unless it
	        // equals the no-track string, followed by the current item's uri; otherwise it is
	        // describeTrack for the playlist's current item, and the app name when both give
	        // nothing.
	        if ((audioService != null) && audioService.isActive()) {
	        	String shoutcastTag = audioService.getNowPlayingText();
	        	if ((shoutcastTag != null) && (shoutcastTag.length() > 0) && !shoutcastTag.equals(getString(R.string.no_track))) {
	        		message = getString(R.string.listening_to, shoutcastTag);
	        	}
            	AudioItem track = audioService.getCurrentItem();
            	if (track != null) {
	        		if (message.length() > 0) {
	        			message += " ";
	        		}
	        		message += track.uri;
            	}
	        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
	        	AudioItem track = playlist.getCurrentItem();
	        	message = describeTrack(track);
	        }
            if (message.length() == 0) {
            	message += getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
            
	        Intent shareIntent = new Intent();
	        shareIntent.setAction(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
	        
	        startActivity(shareIntent);
	        handled = true;
			break;
		}
		
        default: {
            break;
        }
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
    public void onPause() {
        super.onPause();
        
        // Saves the list position and playback state on each pause.
        saveListState();
        retainingInstance = false;
    }
   
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO && showingTrackInfo && (infoView != null)) {
			TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty title shows track_has_no_title instead.
				if (infoTitle != null && infoTitle.length() > 0) {
					titleText.setText(infoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			
			// Each optional section, artist, album, year, listener stats and description, is shown
			// with its heading and divider only when its text is non-empty and hidden with both
			// otherwise, so a reused dialog does not keep the previous track's sections.
			View heading = infoView.findViewById(R.id.artist_heading);
			View line = infoView.findViewById(R.id.artist_line);
			TextView artist = (TextView)infoView.findViewById(R.id.artist_text);
			if ((infoArtist != null) && (infoArtist.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(infoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}				
			}
			
			heading = infoView.findViewById(R.id.album_heading);
			line = infoView.findViewById(R.id.album_line);
			TextView album = (TextView)infoView.findViewById(R.id.album_text);
			if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(infoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}				
			}
			
			heading = infoView.findViewById(R.id.year_heading);
			line = infoView.findViewById(R.id.year_line);
			TextView year = (TextView)infoView.findViewById(R.id.year_text);
			if ((infoYear != null) && (infoYear.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(infoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}				
			}
			
			heading = infoView.findViewById(R.id.shoutcast_heading);
			line = infoView.findViewById(R.id.shoutcast_line);
			TextView shoutCast = (TextView)infoView.findViewById(R.id.shoutcast_text);
			if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (shoutCast != null) {
					shoutCast.setText(infoShoutcast);
					shoutCast.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (shoutCast != null) {
					shoutCast.setVisibility(View.GONE);
				}				
			}
			
			heading = infoView.findViewById(R.id.description_heading);
			line = infoView.findViewById(R.id.description_line);
			TextView description = (TextView)infoView.findViewById(R.id.description_text);
			if ((infoDescription != null) && (infoDescription.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(infoDescription);
					description.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied in a posted runnable, so it runs after
					// the new description has been laid out.
					final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, infoScrollY);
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
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
			// Picks the lookup by track type. Live streams fetch listener statistics with
			// RemoteTrackInfoTask only when hasNewBadHtml accepts the uri, and otherwise show the
			// dialog at once with empty stats.
			final AudioItem track = pendingTrack;
			if (track != null) {
			    if (track.type.isLiveStream()) {	//Live stream
			    	if (hasNewBadHtml(track.uri)) {
			    		pendingTrack = track;
			    		RemoteTrackInfoTask.FetchListener statsCallback = new Podcast11102$15(this, track);
			    		RemoteTrackInfoTask statsTask = new RemoteTrackInfoTask(statsCallback);
			    		trackInfoTask = statsTask;
			    		statsTask.execute(new String[]{track.uri});
			    		return;
			    	}
			    	
			    	showTrackInfo(track, ListenerStats.empty());
			    	return;
			    }
			    
			    pendingTrack = track;
			    // Non-live lookups show the file's tags, so the dialog never has a listener section
			    // for them.
			    TrackInfoListener infoCallback = new Podcast11102$16(this, track);
			    
				// Asset tracks are read from the app's assets through a file descriptor handed to
				// AssetInfoLoader.
				if (track.isAsset()) {	//Audio file
					AssetInfoLoader assetTask = new AssetInfoLoader(infoCallback);
                    trackInfoTask = assetTask;
                    try {
	                    String fileName = track.uri;
	                    String folder = (playlist != null) ? playlist.folder : null;
	                    // The asset sits under the playlist folder when one is set: folder audio
	                    // and uri ep1.mp3 give audio/ep1.mp3, while a null or empty folder gives
	                    // ep1.mp3.
	                    String filePath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        
	                    AssetFileDescriptor afd = getAssets().openFd(filePath);
	                    assetTask.execute(new AssetFileDescriptor[]{afd});
	                    return;
                    } catch (IOException ex) {
	                    // If the asset cannot be opened the lookup is dropped, and the dialog is
	                    // still shown from the track with empty stats; showTrackInfo also removes
	                    // the progress dialog.
	                    ex.printStackTrace();
	                    trackInfoTask = null;
	                    pendingTrack = null;
	                    if (handler != null) {
	                       	handler.post(new Runnable() {
	                       		@Override
	                       		public void run() {
	                       			pendingTrack = null;
	                       			removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
		                       		
			                       	showTrackInfo(track, ListenerStats.empty());
	                       		}
	                       	});
	                    }
	                    return;
                    }
			    }
				
				// Any other track has its metadata read from its uri by StreamMetadataTask.
				StreamMetadataTask streamTask = new StreamMetadataTask(infoCallback);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{track.uri});
			} else {
				// With no pending track there is nothing to look up, so the progress dialog is
				// removed on the next handler turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
                			removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean isPlaylist = (playlist != null) && (audioService != null) && 
				playlist.isSamePlaylist(audioService.getPlaylist());
			int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
			boolean visible = isPlaylist && (trackIndex != -1);
			gotoItem.setVisible(visible);
		}        
        
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_STORAGE_FOR_RINGTONE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	setAsRingtone(pendingIndex, 1);
	            }
	
	            break;
	        }
	        
	        case REQUEST_STORAGE_FOR_NOTIFICATION: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	setAsRingtone(pendingIndex, 2);
	            }
	
	            break;
	        }
	        
	        case REQUEST_STORAGE_FOR_ALARM: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	            	setAsRingtone(pendingIndex, 4);
	            }
	
	            break;
	        }
	        
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
        }
	    
	    // Whatever the answer, the pending fields are cleared here, also for codes passed to
	    // super.
	    pendingGroup = -1;
	    pendingIndex = -1;
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
        	PlaylistStatus status = Podcast11102_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {   
        		loadPlaylistFromResources();
        	} else if (status == PlaylistStatus.SAVED) {
        		loadPlaylist(24*60*60*1000);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrack != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read live from the open dialog; when the dialog is not open the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
	
    @Override
    public void onStart() {
        super.onStart();
        
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound, with the START action and player type;
        // audioBindRequested blocks a second bind while one is requested or connected.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            
			final String AUDIO_INITIALIZE_ACTION = "com.mivorio.dev476632.app434497.audio.action.START";
			Intent startServiceIntent = new Intent(AUDIO_INITIALIZE_ACTION, 
					null, 
					this,
					AudioService.class);
			final String EXTRA_PLAYER_TYPE = "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE";
			startServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound. When it is already bound, only the
        // active and preloaded files are set again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            
			final String AUDIO_CACHE_START_ACTION = "com.mivorio.dev476632.app434497.AudioCache.action.START";
			Intent startCacheServiceIntent = new Intent(
					AUDIO_CACHE_START_ACTION, 
					null, 
					getApplicationContext(),
					AudioCacheService.class);
			startService(startCacheServiceIntent);
			bindService(startCacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
            	cacheService.setActiveFile(FILE_LIST_CACHE);
            	cacheService.preloadFile("Podcast11102_cache.dat");
            }
        }
        
        // All four receivers are registered with LocalBroadcastManager, so they only hear
        // broadcasts sent inside this app's process through that manager.
        if (cacheReceiver == null) {
			final String DOWNLOAD_COMPLETE_BROADCAST_ACTION = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED";
			final String STATUS_CHANGED_BROADCAST_ACTION = "com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE";
			final String CACHE_ITEM_EXISTS_ACTION = "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE";
			final String CACHE_ITEM_REMOVED_ACTION = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED";
			final String CACHE_LOADED_ACTION = "com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED";
			final String CACHE_DOWNLOAD_CANCELLED_ACTION = "com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED";
			final String CACHE_ERROR_ACTION = "com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR";
            IntentFilter filter = new IntentFilter(DOWNLOAD_COMPLETE_BROADCAST_ACTION);
            filter.addAction(STATUS_CHANGED_BROADCAST_ACTION);
            filter.addAction(CACHE_ITEM_EXISTS_ACTION);
            filter.addAction(CACHE_ITEM_REMOVED_ACTION);
            filter.addAction(CACHE_LOADED_ACTION);
            filter.addAction(CACHE_DOWNLOAD_CANCELLED_ACTION);
            filter.addAction(CACHE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
            	broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        
        if (audioReceiver == null) {
			final String STATE_CHANGED_BROADCAST_ACTION = "com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED";
			final String NOW_PLAYING_TEXT_CHANGED_BROADCAST_ACTION = "com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED";
			final String POSITION_CHANGED_BROADCAST_ACTION = "com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED";
			final String TRACK_CHANGED_BROADCAST_ACTION = "com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED";
			final String ERROR_BROADCAST_ACTION = "com.mivorio.dev476632.app434497.broadcast.ERROR";
            IntentFilter filter = new IntentFilter(STATE_CHANGED_BROADCAST_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST_ACTION);
            filter.addAction(POSITION_CHANGED_BROADCAST_ACTION);
            filter.addAction(TRACK_CHANGED_BROADCAST_ACTION);
            filter.addAction(ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
			final String RINGTONE_SET_BROADCAST_ACTION = "com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET";
			final String ERROR_BROADCAST_ACTION = "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR";
            IntentFilter filter = new IntentFilter(RINGTONE_SET_BROADCAST_ACTION);
            filter.addAction(ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
			final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.PLAYLIST_LOADED";
			final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.PLAYLIST_SAVED";
			final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			final String PLAYLIST_MANAGER_ERROR_ACTION = "com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.ERROR";
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_MANAGER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
        	if (!Podcast11102_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
        	}
        }
        
        if (syncTask != null) {
        	syncTask.cancel(true);
        	syncTask = null;
        }

        if (audioConnected) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
        }        
        
        // The adapter loses its cache reference and requestSaveCache gets the service before the
        // unbind clears the field.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCache((CacheSnapshot)null);
        }
        
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        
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
        
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkFilterColor) {
    	if (primaryColor != -1) {
	    	toolbarSwatch = primaryColor;
    	}
    }

	@SuppressWarnings("EmptyMethod")
	@Override
	protected void onUserLeaveHint() {
		
	}    
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String ACTION_RINGTONE_SET = "com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET";
	        final String ACTION_ERROR = "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR";
	        
			String action = intent.getAction(); 
			if (ACTION_RINGTONE_SET.equals(action)) {
			} else if (ACTION_ERROR.equals(action)) {
			}
		}
    }
    
    /**
     * Reacts to cache broadcasts: a status change redraws the list, a deletion of a uri in this
     * playlist shows a toast, a load of one of this screen's two cache files starts a resync and
     * redraw, and an error with a message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || 
            		"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String source = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((source != null) && (source.length() > 0)) {
                	if (playlist != null) {
                		playlist.indexOfUri(source);
                	}
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String source = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((source != null) && (source.length() > 0)) {
                	if (playlist != null) {
                		if (playlist.indexOfUri(source) != -1) {
                			Toast.makeText(
                					Podcast11102.this,
                					R.string.downloaded_file_deleted,
                					Toast.LENGTH_LONG
                					).show();
                		}                				
                	}
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
            	// Only this screen's two cache files trigger the resync; loads for other files are
            	// ignored.
            	String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
            	if ((fileName != null) && (
            			fileName.equals(FILE_LIST_CACHE) ||
            			fileName.equals("Podcast11102_cache.dat"))
            		) {
            		syncTask = new CacheSyncTask();
            		if (syncTask != null) {
            			syncTask.execute();
            		}
            		
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
            	}
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0)) {
                	Toast.makeText(Podcast11102.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Acts only while the service plays this playlist, so broadcasts about other playback leave
     * the screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            //Filter actions coming from services not associated with the current playlist
            if (!isPlayingPlaylist()) {
            	return;
            }
            
            // A state change redraws the whole list.
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
            	int type = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

    	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        if (adapter != null) {
    	        	adapter.notifyDataSetChanged();
    	        }

            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates move the seek bar and time label only while the seek bar view
            	// is held.
            	if (seekBar != null) {
            		int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(seekPosition);
            		if (currentTimeView == null) {
            			currentTimeView = (TextView)findViewById(R.id.time_current);
            		}
            		if (currentTimeView != null) {
            			currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
            		}
            	}
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {            	
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title text, which is also kept for the saved
                // state.
                String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list is installed, a missing
     * file leads to expansion from resources, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Decided before the field changes: the service gets the new list only when it
            	// exists and has no playlist or has the same playlist as the old one, so a service
            	// playing some other list is left alone.
            	boolean updateService = true;
            	if (audioService == null ||
            			(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
            		updateService = false;
            	}
                // Modes of the list on screen are captured before the swap and written onto the
                // new list.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast11102_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		
            		// A freshly loaded list keeps the repeat mode of the list it replaces and the
            		// mode from currentShuffleMode, whatever was stored with it.
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
            		syncPlaylistWithService(playlist);

                    refreshAdapter();
                    // The loaded list is saved back right away.
                    savePlaylist();

                    if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
                    }
    				supportInvalidateOptionsMenu();	//Rebuild action bar    				
            	}
            	
            } else if ("com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from resources instead.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same install steps as a load, without the extra save; the spinner is hidden
            	// whether or not a list came back.
            	boolean updateService = true;
            	if (audioService == null ||
            			(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
            		updateService = false;
            	}
            	
            	Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast11102_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		
            		syncPlaylistWithService(playlist);

                    refreshAdapter();

                    if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
                    }
    				supportInvalidateOptionsMenu();	//Rebuild action bar    				
            	}
            	
            	hideRefreshSpinner();
            } else if ("com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.Podcast11102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus does not
                    // define; only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                        	hideRefreshSpinner();
                            break;
                            
                        default:
                            break;
                    }
                }
            }
        }
    }

    //This task synchronizes playlist and cache database state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	/**
    	 * Reconciles the cache's record for each playlist track with the files on disk and, when
    	 * the audio service is present, with what it is playing, on a background thread; the
    	 * result says whether any record changed, and only then does onPostExecute redraw.
    	 */
    	@Override
		protected final Boolean doInBackground(Void... params) {
	    	//Synchronize cache state with actual on-disk cached files
    		boolean reloadCacheFiles = false;
    		boolean dirty = false;
    		// The field is read once, so onStop clearing it during the run does not change the
    		// service this run uses.
    		final AudioCacheService cacheService = Podcast11102.this.cacheService;
    		if ((playlist != null) && (cacheService != null)) {
		    	// Storage availability and download permission are read once for the whole pass.
		    	final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
		    	final boolean downloadEnabled = StorageUtils.isDownloadAllowed();
		    	
		    	if (audioService != null) {
			        final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			        // When the service plays another list, files are compared against
			        // AudioItem.empty() instead of its current item.
			        final AudioItem currentLocalTrack = (isPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
	    	    	final int fileCount = playlist.size();
	    	        // The loop checks isCancelled on each step, so cancelling in onStop ends the
	    	        // pass at the next track.
	    	        for (int fileIndex = 0; fileIndex < fileCount && !isCancelled(); ++fileIndex) {
	    	        	final AudioItem file = playlist.getItem(fileIndex);
	    	        	if (file != null) {
	    		            final String fileName = file.uri;
	    		            final boolean isCurrentPlaylistTrack = file.isSameAs(currentLocalTrack);
	    		            
	        		        boolean hasCachedFile = cacheService.hasCacheItem(fileName);
	            		    if (hasCachedFile) {
	                	        CacheItem cachedFile = cacheService.getCacheItem(fileName);
	                    	    // A kept file whose copy is gone, or whose storage is unavailable,
	                    	    // loses keepOnDisk. A DOWNLOADED record not yet kept becomes kept
	                    	    // if its file exists and resets to NONE if not; both outcomes mark
	                    	    // the pass dirty.
	                    	    if (cachedFile.keepOnDisk) {
	                    	    	boolean found = storageAvailable && cachedFileExists(cacheService, cachedFile.fileName);
	        	                    if (!found) {	//Missing local source?
	        	                    	cacheService.setKeepOnDisk(fileName, false);
		                            	reloadCacheFiles = true;
	        	                    }
	                    	    } else if (cachedFile.state == CacheItem.CacheState.DOWNLOADED) {
	                    	    	boolean found = storageAvailable && cachedFileExists(cacheService, cachedFile.fileName);
	        	                    if (found) {	//Downloaded
	        	                    	cacheService.setKeepOnDisk(fileName, true);
	        	                    } else {	//Missing file
			        	        		cacheService.setState(
			        	        				fileName,
			        	        				CacheItem.CacheState.NONE);
	        	                    }
	        	                    reloadCacheFiles = true;
	                    	    }
	                    	    
	                    	    //Try to start pending downloads
	                    	    final CacheItem.CacheState cacheState = cachedFile.state;
	                            // Queued downloads of remote, non-live tracks are started, without
	                            // autoplay, when StorageUtils allows downloads.
	                            if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
	                                if (file.isRemote()) {
		                                if (!file.type.isLiveStream()) {
		                                    cacheService.startDownload(file.uri, false);	//Don't autoplay
		                                }
	                                }
	                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
	                            		(cacheState == CacheItem.CacheState.STREAMING)) {
		                            // A PLAYING or STREAMING record that is not the service's
		                            // current track of this playlist becomes STOPPED.
		                            if (!isPlaylist || !isCurrentPlaylistTrack) {
		                                cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
		                        		reloadCacheFiles = true;	                            	
		                            }
	                            }
	                    	}
	 		            		
	                    	//Update cache status to current playing track
	                    	if (isPlaylist && isCurrentPlaylistTrack) {
	    		                // The service's current track gets STREAMING or PLAYING while
	    		                // playing, by whether the service streams, or PAUSED while paused;
	    		                // a stopped service leaves its record alone.
	    		                if (audioService.isPlaying()) {
	    		                	CacheItem.CacheState state = 
	    		                			(audioService.isStreaming()) ?
	    		                			CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
	    	                        cacheService.setState(fileName, state);
	    	                		reloadCacheFiles = true;
	    	            		} else if (audioService.isPaused()) {
	    	                        cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
	    	                		reloadCacheFiles = true;	                            	
	    	            		}
	                        }        	                    
		            	}
	            	}
	            } else {
	    		    // Without the audio service only the on-disk checks run; queued downloads and
	    		    // playing states wait for a later pass.
	    		    final int fileCount = playlist.size();
	    	        for (int i = 0; i < fileCount && !isCancelled(); ++i) {
	    	            AudioItem file = playlist.getItem(i);
	    	            if (file != null) {
	        		        String fileName = file.uri;
	        		        boolean hasCachedFile = cacheService.hasCacheItem(fileName);            		    
	            		    if (hasCachedFile) {
            	    	    	CacheItem item = cacheService.getCacheItem(fileName);
	            	    		
	                            if (item.keepOnDisk) {
	                            	boolean found = storageAvailable && cachedFileExists(cacheService, item.fileName);
					        		if (!found) {
					        			cacheService.setKeepOnDisk(fileName, false);
				                        reloadCacheFiles = true;
					        		}
                            	} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            		boolean found = storageAvailable && cachedFileExists(cacheService, item.fileName);
					        		if (found) {
					        			cacheService.setKeepOnDisk(fileName, true);
					        		} else {
					        			cacheService.setState(fileName, CacheItem.CacheState.NONE);
					        		}
				                    reloadCacheFiles = true;
	            	    	    }
	            		    }
	    	            }
	    	            
	    	        }
		    	}
	    		
	    		dirty = reloadCacheFiles;
    		} else if (playlist != null) {
    			AudioCacheService service = cacheService;
    		}
    		
    		return dirty;
    	}

    	@Override
		protected final void onCancelled() {
    	}

    	@Override
		protected final void onPostExecute(Boolean result) {
    		Boolean dirty = result;
    		
    		// Redraws only for a pass that was not cancelled, changed something and still has a
    		// list view.
    		if (!isCancelled() && dirty && (recyclerView != null)) {
    	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        if (adapter != null) {
    	        	adapter.notifyDataSetChanged();
    	        }
    		}
		}
    }

}
