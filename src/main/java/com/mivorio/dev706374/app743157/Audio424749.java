/*
 * Shows a list of audio tracks with a control bar and drives a bound AudioService to play them. At
 * create time the list is either built straight from resource arrays or, when those arrays are
 * expandable, loaded or expanded by Audio424749_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Player broadcasts reach AudioServiceReceiver, which keeps
 * the seek bar, time texts, title, play and pause buttons and a blinking paused-time display in
 * step. Per-track context menus set sounds through a write-settings then storage-permission chain,
 * manage downloads through AudioCacheService, and open an info dialog filled by background
 * metadata tasks. onStart binds the service and registers receivers, onStop undoes both, and the
 * saved-state bundle carries dialog and refresh state across recreation.
 */
package com.mivorio.dev706374.app743157;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio424749 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean DEBUG = true;

    /**
     * Keys for the saved-state bundle, written in onSaveInstanceState and read back in onCreate.
     * Only their distinctness matters; changing a value loses that field's restore once.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Refresh-action state is saved so a recreated activity can rebuild the options menu and
     * restart the progress indicator before the playlist manager answers.
     */
    private static final String STATE_SHOW_PROGRESS_WHEN_REFRESH_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION= "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE= "PlaylistIsExpandable";

    /**
     * Used both as the launch-intent extra and as the bundle key, so a recreated activity keeps a
     * track that was still waiting to be auto-played.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * onCreate and onRestart pass this limit to loadPlaylist; onCreate passes 0 instead when a
     * track info dialog is being restored.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L; // 24 hours

    /**
     * Ids for the activity-managed dialogs: showDialog creates them once in onCreateDialog and
     * onPrepareDialog runs on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Kept apart from the values 1 to 3 so onActivityResult can tell the write-settings screen
     * from the storage permission requests. Those three values serve both as permission request
     * codes and as the selector for ringtone, notification or alarm.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_SAVE_RINGTONE = 1;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_SAVE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_SAVE_ALARM_SOUND = 3;

    /**
     * Context menu group ids. onCreateTrackMenu puts the playlist index in each item's id, so
     * onContextItemSelected switches on the group and reads the track from the item id.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESTART = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND_AND_STOP = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * -1 means not yet resolved; onCreate fills it from ParentResolver, and the share fallbacks
     * pass it to ParentResolver.getName.
     */
    int themeColor = -1;
    /**
     * The first file is selected when the cache service connects, and a second cache file is
     * merged into it; PLAYLIST_FILENAME names the file the playlist manager saves and loads.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    static final String PLAYLIST_FILENAME = "Audio424749_playlist.json";

    /**
     * -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Set and cleared together with pendingRequestCode; it holds the chosen playlist index while
     * the write-settings screen or the permission prompt is open.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView. It is replaced by the service's own instance when the
     * two match on connect, and by the playlist manager's loaded list when a load or expand
     * finishes.
     */
    private Playlist playlist;
    private Toast toast = null;

    /**
     * toolbarColor takes the swatch color; primaryColor and secondaryColor are overwritten by
     * applyToolbarTheme during onCreate and tint the controls and mode indicators.
     */
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;

    /**
     * Each receiver is registered with localBroadcastManager in onStart and set back to null after
     * unregistering in onStop, so null means not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; only one of the pair is visible at
     * a time.
     */
    private ImageButton playButton,
            pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView,
            totalTimeView,
            trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is saved in
     * the bundle, and several checks compare it with the no_track string to decide whether the
     * title may be cleared.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Switches for the context-menu actions. onCreateTrackMenu adds an entry only when its switch
     * is on, and the handlers check it again; shareInMenu decides whether the options menu keeps a
     * share action.
     */
    private boolean ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareEnabled = true,
            shareInMenu = true;

    /**
     * Flipped by each blink tick; it holds the visibility the next tick will apply.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    /**
     * -1 means none. Taken from the launch intent on a fresh start or from the bundle on
     * recreation, then consumed either when the service connects or when refreshPlaylistView runs
     * with a service present.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no explicit track is waiting, the first track is played once a playlist and a
     * service are both present; it is cleared after that check runs.
     */
    private boolean autoPlayPending;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, and its presence on
     * restore makes onCreate treat the info dialog as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataLoader trackInfoTask;
    /**
     * onPrepareDialog shows each of these fields; a null or empty field hides its heading, divider
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read from the dialog's scroll view in onSaveInstanceState and reapplied by a posted scrollTo
     * in onPrepareDialog, so a rotated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * The uri of the last live stream whose status page gave no answer or no status line. It is
     * saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable comes from Playlist.isExpandable on the track arrays and selects
     * manager-based loading; needRefreshAction decides whether the refresh item stays in the
     * options menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Refresh menu item, kept while the menu exists so the progress view can be expanded and
     * collapsed on it.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before the menu exists; onCreateOptionsMenu then
     * starts the progress.
     */
    private boolean startProgressWhenReady;

    /**
     * The list view and its layout manager; savePlaylistState reads the first fully visible row
     * and refreshPlaylistView scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each tick flips the current-time text between visible and invisible while playback is
     * paused. stopTimeBlink stops the timer and forces the text visible, so it is not left
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view takes the old flag's visibility and then the flag flips, so ticks
                // alternate: with the flag false the text goes INVISIBLE, the next tick shows it
                // again.
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * One static checker shared by every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder playbackWatcher;

    /**
     * onServiceConnected refreshes the controls, restarts the paused blink, reconciles the
     * activity's list with the service's, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service arrives through binder.serviceReference, and the result is checked for
            // null before any further use.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first so they show the service's current state before the
            // list is reconciled.
            updatePlaybackUi();

            // if playback is paused, start blink timer
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // An empty service list is handed ours. A matching one replaces ours, so the activity
            // and the service share one instance with the service's current index and state. Any
            // other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestart(false);

                } else if (playlist.matches(servicePlaylist)) {
                    // After adoption the adapter is pointed at the same instance, so row
                    // highlights follow the service's cursor.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index wins over the pending flag, which plays track 0. Both
                // are skipped when no playlist exists yet; refreshPlaylistView checks them again
                // once it arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the saved modes, which getShuffleMode and getRepeatMode
            // read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared, which lets a later onStart bind again.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once connected, the cache service selects the shared cache file and merges this activity's
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Selecting must come before merging so the merge lands in the selected cache.
            cacheService.selectCache(CACHE_FILENAME);
            cacheService.mergeCache("Audio424749_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackWatcher = null;
        }
    };

    /**
     * Moves the seek bar and time text, then posts itself again after 1000 ms only while the
     * service reports playing. It stops once the service is gone or seekBar is nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int position = audioService.getCurrentPosition();
            // A position of -1 still reaches setProgress, but the time text shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio424749_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the parent is reachable is decided by the shared parentChecker for the "material"
     * parent.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar, wires the buttons and list, restores saved state, then either builds
     * the playlist or asks the manager for it, and finally loads the ad and tints the toolbar
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio424749_activity_title);

        // The control bar is inflated from a stub. An inflated id of View.NO_ID lets the
        // inflated root keep the id from its own layout.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The fields may already be set, so they are only looked up when still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton =  (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton =  (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list has fixed size so item changes don't relayout the RecyclerView itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (themeColor == -1) {
            themeColor = ParentResolver.resolve(this);
        }

        // True when the info dialog was up or a lookup was pending at save time; the playlist is
        // then loaded with max age 0 instead of 24 hours.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            autoPlayTrack = savedInstanceState.getInt(EXTRA_AUTO_PLAY_TRACK, -1);

            // A saved pending item also counts as restoring, even if the dialog itself was not yet
            // showing.
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // The last status line is shown at once rather than waiting for the service.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_SHOW_PROGRESS_WHEN_REFRESH_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Launch extras are read only on a fresh start, so recreation does not replay the launch
        // intent's auto-play over the bundle's value.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; only autoPlayTrack survives recreation.
        autoPlayPending = false;

        // Only set up the playlist here if the playlist manager is not already loading or expanding it
        if (!Audio424749_PlaylistManager.isLoadingOrExpanding(this)) {
            // The arrays' track types and files decide whether the list must be built by the
            // playlist manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio424749_track_types,
                    R.array.Audio424749_track_files);
            if (playlistExpandable) {
                // The refresh action is offered, and the saved list is requested; PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED later reaches PlaylistManagerReceiver.
                needRefreshAction = true;

                // Ask PlaylistManager to load the saved playlist; the result arrives through
                // PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L);

            } else {
                // Create playlist directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key, mode and modes are used again in expandPlaylist, so a
                // manager-built list is configured the same as a directly built one.
                expander.key = "Audio424749/playlist_743157_706374_424749";
                Playlist.PlaylistExpander trackExpander = expander.loadTracks(this,
                        R.array.Audio424749_track_files, R.array.Audio424749_track_titles,
                        R.array.Audio424749_track_descriptions,
                        R.array.Audio424749_track_types);
                // The list takes the shuffle and repeat modes stored in preferences and the
                // activity's class name as its id, which matches() and the service use to
                // recognise it.
                trackExpander.mode = Playlist.Mode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }

        } else {
            // The manager is busy. On a fresh start the flags are recomputed here; on recreation
            // they already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio424749_track_types,
                        R.array.Audio424749_track_files);
                needRefreshAction =  playlistExpandable;
            }

            // The menu does not exist yet, so this only sets startProgressWhenReady for
            // onCreateOptionsMenu.
            if (Audio424749_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);

        // getDefaultDisplay can give null, so rotation stays -1 then.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarTheme to derive the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none; the control bar keeps its background and only the text color
        // is reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Inflates the options menu, pins share as an always-visible action or removes it, and keeps
     * the refresh item only when the list is manager-built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // share is always shown with its own icon when kept in the menu.
        if (shareInMenu) {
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

        // refreshItem is recorded here so startRefreshProgress can expand it, and a deferred
        // progress request is honoured now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        if (modeItem != null) {
            SubMenu modeSub = modeItem.getSubMenu();
            if (modeSub != null) {
                MenuItem item = modeSub.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeSub = modeItem.getSubMenu();
            if (modeSub != null) {
                // OFF and any other value leave the off entry checked.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = modeSub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_TRACK_INFO is the info dialog, and DIALOG_GETTING_METADATA is the cancelable
        // progress dialog shown while a lookup runs.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_METADATA: {
                // Cancelling cancels the lookup, forgets the item and removes the dialog, so the
                // next request builds a new one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be up and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the track_has_no_title text instead.
            if (titleText != null)
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description share the same rule: heading,
            // line and text are shown only for a non-empty value and hidden with GONE otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The description section is the one that scrolls, so the saved scroll offset
                    // is reapplied here.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Scroll must be done on a handler
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted so the scroll runs after layout gives the ScrollView its
                                // content height; scrolling earlier would be clamped to zero.
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }

        } else if (id == DIALOG_GETTING_METADATA) {
            // With nothing pending a failure toast is posted and no lookup starts.
            if (pendingTrackInfoItem == null) {
                if (handler != null) {
                    handler.post(new Audio424749InfoFailureToast(this));
                }
                return;
            }

            final AudioItem item = pendingTrackInfoItem;
            // A live stream gets a remote lookup only when its uri differs from lastBadHtml, the
            // last stream whose lookup gave no status. A repeat request for that stream goes
            // straight to the local info.
            if (item.type.isLiveStream()) {
                // The check compares the uri with lastBadHtml; a null uri also counts as not new.
                if (isNewHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    // Its error codes -3 and -1 record the stream in lastBadHtml.
                    RemoteMetadataTask remoteMetaDataTask = new RemoteMetadataTask(new Audio424749DownloadListener(this, item));
                    trackInfoTask = remoteMetaDataTask;
                    remoteMetaDataTask.execute(new String[]{item.uri});

                } else {
                    // Fall back to showing the local track info.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }

            } else {
                pendingTrackInfoItem = item;

                TrackInfoCallback listener = new Audio424749TrackInfoCallback(this, item);

                // Assets are opened through the AssetManager; any other uri goes to
                // FileMetadataTask.
                if (item.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetMetadataTask;
                    try {
                        String assetPath = item.uri;
                        // The path is the item uri under the playlist folder: uri "a.mp3" with
                        // folder "F" gives "F/a.mp3". A null or empty folder leaves the bare uri,
                        // and the fixed folder is used when there is no playlist.
                        String playlistFolder = (playlist != null) ? playlist.folder : "Audio424749/playlist_743157_706374_424749";
                        if (playlistFolder != null && !"".equals(playlistFolder))
                            assetPath = playlistFolder + "/" + assetPath;

                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the catch below.
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        assetMetadataTask.execute(new AssetFileDescriptor[] {fd});

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            // The dialog then shows the item's own title and description.
                            handler.post(new Audio424749FallbackTrackInfo(this, item));
                        }
                    }

                } else {
                    // Non-asset items are read by uri on FileMetadataTask; the callback receives
                    // the result.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether super.onOptionsItemSelected also sees the item; the shuffle
        // entries and unmatched repeat entries pass through to it.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Shuffle changes are applied without a toast, because message is null.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.share: {
                String message = "";
                // The share text is built in order: service now-playing text when prepared and not
                // no_track, plus the current item's uri when it is shareable. Failing that,
                // describeTrack of the list's current item is used. Failing both, a generic line
                // with the parent name.
                if (audioService != null && audioService.isPrepared()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 &&
                            !current.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, current);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }

                } else if (playlist != null) {
                    // -1 means the list has no current track, so the message stays empty and the
                    // generic text is used.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        message = describeTrack(playlistItem);
                    }
                }

                // Example: a prepared service reporting no_track with no shareable uri leaves the
                // message empty, so the generic text is sent.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ParentResolver.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Commands go to the service as startService intents built from its own action
                    // strings and class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh: {
                // Save our current location in the list, then expand the playlist
                savePlaylistState();

                // The list position is saved first, so refreshPlaylistView can scroll back to it
                // when the expanded list arrives.
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateTrackMenu; -1 marks an item that did
        // not come from a track menu.
        int matchingIndex = item.getItemId();
        if (matchingIndex == -1)
            return super.onContextItemSelected(item);

        // Every track group returns true even when nothing was done, so the base class never sees
        // them.
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(matchingIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting the pending item before showDialog lets onPrepareDialog of the
                        // progress dialog start the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                return true; // handled regardless of whether we got an item

            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                // Sound assignment needs write-settings access first. With it, storage permission
                // is checked next; without it, the choice is parked and the system screen is
                // offered, and onActivityResult resumes.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_CODE_EXTERNAL_STORAGE_SAVE_RINGTONE,
                                matchingIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_EXTERNAL_STORAGE_SAVE_RINGTONE,
                                matchingIndex);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()){
                        applyWithStoragePermission(
                                REQUEST_CODE_EXTERNAL_STORAGE_SAVE_NOTIFICATION_SOUND,
                                matchingIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_CODE_EXTERNAL_STORAGE_SAVE_NOTIFICATION_SOUND,
                                matchingIndex);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()){
                        applyWithStoragePermission(REQUEST_CODE_EXTERNAL_STORAGE_SAVE_ALARM_SOUND,
                                matchingIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_EXTERNAL_STORAGE_SAVE_ALARM_SOUND,
                                matchingIndex);
                    }
                }
                return true;

            // Shares describeTrack of the chosen item, with toasts when the list or item is
            // missing.
            case CONTEXT_MENU_GROUP_SHARE : {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(matchingIndex);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ParentResolver.getName(Audio424749.this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // Only remote, non-live tracks can be downloaded. Download-and-play gives the cache
            // service a ready PendingIntent that starts AudioService on this track once the
            // download completes.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(matchingIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodeGenerator; equal
                        // intents under one code would share a single PendingIntent and overwrite
                        // its extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev706374.app743157.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", matchingIndex);
                        playIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio424749_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev706374.app743157.extra.TITLE", title);
                        }
                        // A nested PendingIntent to the playlist manager's load action rides
                        // along, so the service can load the saved list itself.
                        Intent loadIntent = Audio424749_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        // getService can return null; the user then gets a toast and nothing is
                        // downloaded.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent that starts the service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(intent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(matchingIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The plain download omits autoplay, passing false in the intent form.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true; // handled regardless of whether we got an item
            }

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(matchingIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true; // handled regardless of whether we got an item
            }

            // Play and restart both start the chosen track from position 0 through playTrack.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_RESTART:
                playTrack(matchingIndex);

                buildEventName();
                getActivityTitleForAnalytics();

                return true; // handled regardless of whether we got an item

            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop apply only when the service plays this list and the chosen row is
                // its current track; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(matchingIndex)) {
                    audioService.startPosition = 0;
                    audioService.setRestart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(matchingIndex)) {
                    audioService.startPosition = 0;
                    audioService.setRestart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Rewind-and-stop resets the track's saved progress. For the track that is playing the
            // service also seeks to 0; other tracks only have their cache progress reset.
            case CONTEXT_MENU_GROUP_REWIND_AND_STOP:
                if (audioService != null && playlist != null) {
                    boolean reBind = false;
                    // startPosition 0 and restart false are set before the seek so the service
                    // does not jump back to an older position.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(matchingIndex)) {
                        audioService.startPosition = 0;
                        audioService.setRestart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackId(matchingIndex), 0);
                        }
                        reBind = true;
                    } else if (cacheService != null) {
                        // Progress is keyed by the track id from the playlist, not by the uri.
                        cacheService.setProgress(playlist.getTrackId(matchingIndex), 0);
                        reBind = true;
                    }
                    if (reBind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(matchingIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true; // handled regardless of whether we got an item
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions come from rows that are not tracks and are ignored.
        if (position < 0)
            return;

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each added item carries the track index as its id; an invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasPhoneService reports a phone, since
            // setRingtone refuses ringtones without one.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A null view does nothing.
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the service this list and plays its current index, 0 when there is no list,
        // always from the start.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);

                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service plays this list the command goes to the service; otherwise only the
            // local cursor moves and the rows are redrawn.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                // Moving the cursor locally does not start playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Handles the result of the storage permission request made for setting a ringtone.
     * @param requestCode The request that was invoked.
     * @param permissions The permissions that were requested.
     * @param grantResults The results. The indexes are the same as the permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each storage code maps to its sound type, and the track comes from pendingTrackIndex; an
        // empty result array means the prompt was dismissed.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case REQUEST_CODE_EXTERNAL_STORAGE_SAVE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_EXTERNAL_STORAGE_SAVE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_EXTERNAL_STORAGE_SAVE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        // The pending pair is reset after any result, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a live lookup stores the pending item, so a restore without one does not restart
        // the lookup.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putInt(EXTRA_AUTO_PLAY_TRACK, autoPlayTrack);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset comes from the live dialog view, and only while the dialog is meant to
        // be showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_SHOW_PROGRESS_WHEN_REFRESH_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so it does not call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Ensure that we are talking to the player service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a repeated onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            // The START intent both binds and names the player type 0, the same type the play
            // intents use.
            Intent intent = new Intent("com.mivorio.dev706374.app743157.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Watch for changes from the player
        if (audioServiceReceiver == null) {
            // Player events this activity reacts to; AudioServiceReceiver handles them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev706374.app743157.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev706374.app743157.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Watch for results from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev706374.app743157.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Watch for changes from the PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a bound service this shows the idle state: seek bar disabled, times at 0:00 and
        // the no_track title.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position is saved here and read back in refreshPlaylistView.
        super.onPause();

        savePlaylistState();

        // Cleared after each pause, so the flag only covers a configuration change in progress.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For manager-built lists the saved manager status picks the action: EXPANDED expands
        // again, SAVED loads the file with the 24-hour limit, and other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio424749_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist was saved to file; tell playlist manager to load it.
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager is neither saving nor expanding, so two writes
        // to the same file do not overlap.
        if (playlistExpandable && !Audio424749_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled here because it reads this activity's fields on a background
        // thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Restarted by onServiceConnected while playback is paused.
        blinkTimer.stop();

        // Disconnect from the player service
        if (serviceBound || serviceBinding) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next updatePlaybackUi looks them up again; a null title view
        // also makes it refetch the now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed; an expanding manager calls for it again on the next
        // onCreate.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. If access is now allowed the parked
        // request continues through applyWithStoragePermission; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since a cancelled dialog clears them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the mode to the activity's list and the service's list, redraws the indicator,
     * stores the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // When both refer to one shared instance, sameOrder is true after the first shuffle, so
        // the list is not shuffled twice.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so getShuffleMode reads the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * SHUFFLE is tinted with primaryColor and SEQUENTIAL with secondaryColor; any other value gets
     * the plain icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SHUFFLE keeps the current drawable and only changes its tint.
            switch (mode) {
                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local list, redraws the indicator, stores it under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Copied to a local so the null check and the call see the same reference.
        AudioService service = audioService;
        if (service != null)
            service.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with primaryColor,
     * and OFF and unknown values with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView modeView = (ImageView)findViewById(R.id.indicator_repeat);
        if (modeView != null) {
            int color;
            switch (mode) {
                default:
                    modeView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    modeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case OFF:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
            }

            modeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A single Toast is reused, so a fast series of mode changes replaces the text instead of
     * queueing toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        // Created with empty text, then filled by setText.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument, and back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The list is handed over through the manager's static setLoadedPlaylist before the SAVE
     * intent starts, and only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.action.SAVE", null,
                this, Audio424749_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Must happen before startService so the manager finds the list when it handles SAVE.
        Audio424749_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's own preferences; without a layout manager nothing is stored.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, such as in an empty or not-yet-laid-out list, is saved as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // getPreferences is per activity and separate from the getPrefs file that holds the
            // modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * maxAgeMillis is sent as the maximum age. Callers pass 0 or 86400000, which is 24 × 60 × 60
     * × 1000. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.action.LOAD", null,
                this, Audio424749_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty expander configured like the direct build, passes the
     * resource array ids, asks for a save after expanding and starts the refresh progress until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio424749_PlaylistManager.class);
        // Unlike the direct build in onCreate, no tracks are loaded here; the manager fills them
        // from the array ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio424749/playlist_743157_706374_424749";
        expander.mode = Playlist.Mode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The seed is handed over statically before the EXPAND intent starts.
        Audio424749_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio424749_track_files);
        intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio424749_track_titles);
        intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio424749_track_descriptions);
        intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.
                Audio424749_track_types);
        intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, so the EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress starts after the request is sent; without a menu it is deferred.
        startRefreshProgress();
    }

    /**
     * Valid ringtone types are RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION, and RingtoneManager.TYPE_ALARM.
     *
     * @param index is the index of the selected item in the list
     * @param ringtoneType is the type of ringtone (RINGTONE, NOTIFICATION, or ALARM)
     */
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a list, a valid item, not a live stream,
        // and for ringtones a phone. Each failure shows its own toast; only a passing item reaches
        // SetRingtoneService.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem;
            // An out-of-range index yields null and the could-not-get-item toast.
            audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (audioItem != null) {
                // A live stream can't be used as a sound
                if (audioItem.type.isLiveStream()) {
                    String errorMessage = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds skip the phone check; only TYPE_RINGTONE needs
                // telephony.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, the playlist folder to resolve asset paths, and the
                // RingtoneManager type; its result broadcasts reach SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                        show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady; with one, the
     * item's action view is expanded and the flag is cleared.
     */
    private void startRefreshProgress() {
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private  void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Builds the share line from an item, wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            // An item without a title uses its uri, and an item without either yields an empty
            // title; the details and uri are not added in that case.
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                title = (uri != null && uri.length() > 0) ? item.uri : "";
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                String details = "";
                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
                // artist only gives "Song (B)"; no album, artist or year adds nothing.
                if (haveAlbum || haveArtist || haveYear) {
                    details = " (";
                    if (haveAlbum) {
                        details += album;
                        if (haveArtist)
                            details += ", " + artist;
                        if (haveYear)
                            details += ", " + year;
                    } else if (haveArtist) {
                        details += artist;
                        if (haveYear)
                            details += ", " + year;
                    } else if (haveYear) {
                        details += year;
                    }
                    details += ")";
                    title += details;
                }

                // A shareable uri is appended after a space.
                if (item.hasShareableUri())
                    title += (title.length() > 0 ? " " : "") + item.uri;
            }
        }
        // A null item still yields the formatted listening_to text around an empty title.
        return getString(R.string.listening_to, title);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type except NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks the text color, derives the secondary color from the toolbar theme and tints the
     * control bar: buttons, title and times use primaryColor, the mode indicators use
     * secondaryColor.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        // secondaryColor starts as primaryColor and keeps it when the toolbar theme attribute
        // resolves to 0.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Each control is optional in the layout, so every lookup is null-checked before tinting.
        ImageView view;
        if ((view = (ImageView)findViewById(R.id.play)) != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        if ((view = (ImageView)findViewById(R.id.pause)) != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        if ((textView = (TextView)findViewById(R.id.track_title)) != null)
            textView.setTextColor(primaryColor);
        if ((textView = (TextView)findViewById(R.id.time_current)) != null)
            textView.setTextColor(primaryColor);
        if ((view = (ImageView)findViewById(R.id.prev)) != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        if ((view = (ImageView)findViewById(R.id.next)) != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        if ((view = (ImageView)findViewById(R.id.indicator_shuffle)) != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        if ((view = (ImageView)findViewById(R.id.indicator_repeat)) != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        if ((textView = (TextView)findViewById(R.id.time_total)) != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev706374.app743157.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; the fallbacks to the list, the
     * service and SEQUENTIAL apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not one of the enum's constants makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    /**
     * Play the specified track.
     * @param index is the index of the track to play
     */
    private void playTrack(int index) {
        // The list cursor moves even when playback cannot start below.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter, so a missing adapter or an out-of-range row ends the
        // call without playing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null || audioService == null)
            return;

        // The service gets this list each time and starts from the beginning without the restart
        // flag.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setRestart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached title view makes updatePlaybackUi fetch the new track's now-playing
        // text.
        trackTitleView = null;

        // An unbound activity binds with the same play intent; onServiceConnected then refreshes
        // the controls. A bound one refreshes them at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Several actions depend on this check: the prev and next commands, the controls refresh and
     * every AudioServiceReceiver event.
     */
    private boolean isPlayingOurPlaylist() {
        // A list counts as ours when it has the same tracks by matches, not only when it is the
        // same object.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * The view is looked up on first use and after onStop, and a missing view is skipped.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            initCurrentTimeView();
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void initCurrentTimeView() {
        currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            initTotalTimeView();
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void initTotalTimeView() {
        totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    /**
     * statusText is updated even without a view, so it is saved and compared consistently.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            initTrackTitleView();
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void initTrackTitleView() {
        trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Parks the request and asks the user; OK opens the system write-settings screen for this
     * package, and the answer arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: data uri opens the
                                // screen for this one app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev706374.app743157"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, back or an outside tap drops the parked request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Starts a sound assignment once write-settings access is allowed. trackIndex is the playlist
     * index chosen in the context menu. The RingtoneManager type is
     * picked later from requestCode: 1 is ringtone, 2 is notification and 3 is alarm. Both values
     * are parked in the pending fields so the rationale dialog and onRequestPermissionsResult can
     * finish the job.
     */
    private void applyWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Storage permission is checked only after write-settings access is known to be allowed.
        String[] permissions =  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this,
                permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the system asks for one; its OK issues the
            // request with the parked code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] permissions =
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // The request code must be one of the three storage codes,
                                        // because onRequestPermissionsResult dispatches on it to
                                        // choose the sound type. The list index travels separately
                                        // in pendingTrackIndex.
                                        ActivityCompat.requestPermissions(Audio424749.this,
                                                permissions, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt is shown directly, and its result comes to
                // onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Already granted: the sound is set now and the pending pair is cleared.
            switch (requestCode) {
                case REQUEST_CODE_EXTERNAL_STORAGE_SAVE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_EXTERNAL_STORAGE_SAVE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_EXTERNAL_STORAGE_SAVE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows the info dialog from the item's own fields, adding stream status lines when real
     * stream info is given. ShoutcastInfo.empty() is compared by identity and means no stream info.
     * Artist, album and year are always blanked.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The lookup is over, so the task and pending item are cleared before the dialog shows.
        metadataLoaderReset();
        if (handler == null)
            return;

        handler.post(new Runnable() {
            public void run() {
                // The progress dialog is removed inside the posted runnable, on the UI thread,
                // before the info dialog appears.
                removeDialog(DIALOG_GETTING_METADATA);
                // Only a real info object adds stream lines; null or the empty sentinel shows the
                // item's own title.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String eol = System.getProperty("line.separator");

                    // Example: item title "Radio" with song title "Tune" gives "Radio", two line
                    // separators, then "Tune"; an empty song title gives "Radio".
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title +
                            eol + eol + info.getSongTitle() : item.title;
                    // A non-zero streamStatus reads online, and zero reads offline; listener
                    // counts and bitrate follow on separate lines.
                    trackInfoShoutcast = getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + eol +
                            getString(R.string.metadata_bitrate,
                                    info.bitrate);

                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // The flag is set before showDialog so onPrepareDialog fills the view.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Clears the lookup state without cancelling anything.
     */
    void metadataLoaderReset() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The time display stops blinking while the track info dialog is up.
     */
    void stopPlaybackAnimation() {
        stopTimeBlink();
    }

    /**
     * Null is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    // Makes the service use the newly loaded playlist, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The new list replaces the service's list; when the service already had a list, the
        // current track and player state carry over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // A service list that is a different instance and does not match the new list
                // belongs to another playlist, so the service is left untouched.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service index is kept when it still points at the item being played;
                    // otherwise the item is searched in the new list by identity, then by uri,
                    // with -1 when not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the state lets the row highlights show playing or paused at once.
                newPlaylist.playerState = audioService.getState();
            }
            // Playback restarts at 0 when next started, since startPosition is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, which also restores it after onStop nulled it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Without the service or with another list playing, the bar shows the idle state and stops
        // here.
        if (audioService == null || !isPlayingOurPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        // Duration, position and title are read only from a prepared player; an unprepared one
        // only resets progress.
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when no title view is cached, no status exists or the
            // status is no_track, so an error text is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 from getCurrentPosition shows 0 and "0:00".
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int trackTime = audioService.getDuration();
            setTotalTimeText(trackTime != -1 ? TimeFormatter.format(trackTime) : "0:00");
            // The updater is scheduled only while playing; it then keeps rescheduling itself.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is attached each time, which replaces the earlier one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags seek only when this list is playing, but the time text follows the
                // thumb either way.
                if (fromUser && audioService != null) {
                    if (isPlayingOurPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Pause shows only while the service plays this list; the check is repeated in
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another list counts as not playing here, so this screen offers play.
        isPlaying = isPlaying && isPlayingOurPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Without a current-time view the timer keeps running, because there is nothing to make
     * visible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The info dialog's view, set in onCreateDialog; null until that dialog is first built.
     */
    private View trackInfoView;

    /**
     * Runs on a background thread and brings each track's cache record in line with the files on
     * disk and with what the player is doing. It returns whether any record changed, and
     * onPostExecute redraws the rows when so.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's fields
         * through it.
         */
        Audio424749 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Without a list or a cache service the task returns false and nothing changes.
            if (activity.playlist == null) {
            } else if (activity.cacheService == null) {
            } else {
                boolean cacheUsable = NetworkUtils.isCacheUsable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                boolean changed = false;
                // With a player present, playback status is checked too; without one, only
                // download records are checked in the loop below.
                if (activity.audioService != null) {
                    boolean currentListIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so sameAs matches
                    // no row.
                    AudioItem currentPlaylistItem = currentListIsPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        // Marks the one row that is the service's current item.
                        boolean currentTrackIsPlaying = audioItem.sameAs(currentPlaylistItem);
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.downloaded) {
                                // A downloaded flag is kept only when cacheUsable is true and
                                // the cached file exists; otherwise the flag is cleared.
                                boolean cachedFileExists = cacheUsable &&
                                        activity.cacheService != null && item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                if (!cachedFileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // A DOWNLOADED status without the flag gets the flag back when the
                                // file exists, or falls to NONE; either way it counts as a change.
                                boolean cachedFileExists = cacheUsable &&
                                        activity.cacheService != null && item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                if (cachedFileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus status = item.status;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is remote and not live.
                            if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    activity.cacheService.download(audioItem.uri);

                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING)) {
                                // A stale PLAYING or STREAMING mark on a track that is not the one
                                // playing becomes STOPPED.
                                if (!currentListIsPlaying || !currentTrackIsPlaying) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row is set to STREAMING or PLAYING while playing, or PAUSED
                        // while paused; a stopped player leaves it as is.
                        if (currentListIsPlaying && currentTrackIsPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // No player service, so only the download state of each item is checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if (!activity.cacheService.isInCache(uri))
                            continue;

                        CacheItem item = activity.cacheService.getItem(uri);
                        // Same download checks as above; rows with nothing to fix skip the change
                        // flag.
                        if (item.downloaded) {
                            boolean cachedFileExists = cacheUsable &&
                                    activity.cacheService != null && item.fileName != null &&
                                    item.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                            if (cachedFileExists)
                                continue;

                            activity.cacheService.setDownloaded(uri, false);

                        } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean cachedFileExists = cacheUsable &&
                                    activity.cacheService != null && item.fileName != null &&
                                    item.fileName.length() > 0 &&
                                    new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                            if (cachedFileExists) {
                                activity.cacheService.setDownloaded(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }

                        } else {
                            continue;
                        }

                        // Reached only after one of the download records was rewritten.
                        changed = true;
                    }
                }

                // Boxed as Boolean; onPostExecute casts it back.
                return changed;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache skips the redraw.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles player broadcasts; events from a service playing another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            // The check runs before the action is read, so even error messages from other lists
            // are dropped.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED".equals(action)) {
                String state = i.getStringExtra("com.mivorio.dev706374.app743157.extra.STATE");
                i.getIntExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a null or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets time and
                    // progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused starts the blinking time; Playing and the others stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets the bar, shows play and clears the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Keep the "No track" status
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so the playing mark moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar directly; the progressUpdater also moves it
                // while playing.
                if (seekBar != null) {
                    int seekPosition = i.getIntExtra("com.mivorio.dev706374.app743157.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track; a non-empty one is blanked while the
                // service is stopped and the status is not no_track.
                String status = i.getStringExtra("com.mivorio.dev706374.app743157.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Stopped with a status other than "No track": clear the text.
                        status = "";
                    }
                }

                setTrackTitle(status);

            } else if ("com.mivorio.dev706374.app743157.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing

            } else if ("com.mivorio.dev706374.app743157.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String message = i.getStringExtra("com.mivorio.dev706374.app743157.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Ringtone service results are received so the activity stays registered for them, but neither
     * action changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev706374.app743157.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Handles playlist manager broadcasts: a load or expand swaps in the manager's list, a failed
     * load falls back to expanding, and an expanding error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: true when the service list matches the old list or
                // the service has none, false when no service is bound.
                boolean isServicePlaylistCurrent = true;
                if (audioService == null) {
                    isServicePlaylistCurrent = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null)
                        isServicePlaylistCurrent = servicePlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over statically; a null list leaves the
                // current one in place.
                Playlist livePlaylist = Audio424749_PlaylistManager.getLoadedPlaylist();
                if (livePlaylist != null) {
                    playlist = livePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again after the swap.
                    savePlaylist();

                    // A service that played the old list is moved onto the new instance.
                    if (isServicePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // if playback is paused, start blink timer
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, or a too old one, is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED without the save, since the manager saves after
                // expanding, and without the controls refresh.
                boolean isServicePlaylistCurrent = true;
                if (audioService == null) {
                    isServicePlaylistCurrent = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null)
                        isServicePlaylistCurrent = servicePlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist livePlaylist = Audio424749_PlaylistManager.getLoadedPlaylist();
                if (livePlaylist != null) {
                    playlist = livePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isServicePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops whether or not a list arrived.
                stopRefreshProgress();

            } else if ("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS");
                // The STATUS extra names a PlaylistStatus; a missing extra ends the handler, and a
                // name that is not a constant makes valueOf throw.
                PlaylistStatus playlistStatus = null;
                if (status != null)
                    playlistStatus = PlaylistStatus.valueOf(status);
                if (playlistStatus == null)
                    return;

                // Only ERROR_EXPANDING has an effect, stopping the refresh progress.
                switch (playlistStatus) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row and then runs any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as both its item click and context
        // menu listener; later calls only swap the list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio424749);
            recyclerView.setAdapter(playlistAdapter);

        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The row saved by savePlaylistState is restored, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play needs both a list and a service; otherwise it waits for
            // onServiceConnected. Example: a service paused on this same list is not interrupted,
            // and the pending index is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylistCurrent = playlist.matches(audioService.getPlaylist());

                // Only play from the intent if the service is stopped, or paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylistCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                // A pending plain auto-play starts track 0 under the same stopped-or-other-list
                // rule.
                boolean isServicePlaylistCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylistCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the flag reset below is skipped.
                return;
            }

            // Cleared once auto-play has been considered, whether or not it started.
            autoPlayPending = false;
        }
    }

    /**
     * Loads the content ad again when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdSettings.AdConfig.CONTENT);
    }
}
