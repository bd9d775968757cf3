/*
 * Presents a playlist of audio tracks with transport, shuffle and repeat controls, and drives
 * playback through a bound AudioService. The list is either built at once from resource arrays or,
 * when expandable, loaded or expanded by Audio424748_PlaylistManager, which hands it over through
 * a static field and announces it by local broadcast. onStart binds the service and registers
 * receivers, onServiceConnected and refreshList reconcile the shown list with the service's and
 * run any pending autoplay, and onStop undoes the binding and saves. Row context menus offer
 * metadata dialogs, sound settings behind permissions, sharing and cache actions, and shuffle and
 * repeat modes persist in preferences.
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The activity is its own click listener for the transport buttons and also the PlaylistAdapter's
 * item-click and context-menu listener, so a tapped row reaches onTrackSelected and a long-pressed
 * row reaches onCreateTrackMenu.
 */
public class Audio424748 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    // Preferences
    private static final String EXTRA_PREFERENCES = "com.mivorio.dev706374.app743157.AudioActivity";

    /**
     * EXTRA_PREFERENCES names the file that getPrefs opens, and these two keys live in it. They
     * hold Playlist.ShuffleMode and Playlist.RepeatMode constants stored by name() and read back
     * with valueOf, so a stored name that no longer matches a constant is rejected by valueOf.
     */
    private static final String EXTRA_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String EXTRA_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These three keys live in the activity's own file from getPreferences(MODE_PRIVATE), not in
     * the getPrefs file. savePreferences writes all three, and refreshList reads back only the
     * list index to restore the scroll position.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";

    // Set ringtone request types
    final static int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * The three REQUEST_PERMISSION values are stored as pendingType and are also passed as the
     * requestCode of requestPermissions, so onRequestPermissionsResult can map 1, 2 and 3 back to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    final static int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    final static int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission.
     * onActivityResult recognises the return by this value, which stays apart from 1 to 3 so it
     * can't be taken for a storage permission result.
     */
    final static int REQUEST_SYSTEM_PERMISSION_RINGTONE = 50;

    // Parent information
    int parentId = -1;

    // Pending ringtone request
    private int pendingType = -1;
    /**
     * Together with pendingType this holds a ringtone request across a permission round trip. A
     * value of -1 means nothing is pending, and every path that ends or abandons the request sets
     * both fields back to -1.
     */
    private int pendingIndex = -1;
    private int toolbarColor;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retaining;

    // Audio activity flags
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, track 0 is started once both the playlist and the service are there, either from
     * onServiceConnected or from refreshList, and each of them clears the flag after acting.
     */
    private boolean playFirstPending;
    /**
     * True when the resource arrays describe a playlist that Audio424748_PlaylistManager must load
     * or expand. It decides the load path in onCreate, the reload in onRestart and the save in
     * onStop, and it is kept across recreation in saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set
     * together with playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation that was asked for before the options menu existed.
     * onCreateOptionsMenu calls startRefreshAnimation again once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * One Toast is created lazily by showToast and then reused, so quick repeated mode changes
     * replace the shown text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors keep this starting value until setIconColor replaces them. setIconColor is
     * called at the end of onCreate and again from onToolbarSwatchReady.
     */
    private int iconColor = -536870913;
    private int dimmedColor = -536870913;
    /**
     * Display rotation read once in onCreate from the default display. It stays at -1 if no
     * display is returned.
     */
    private int rotation = -1;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindingRequested turns true
     * as soon as bindService is called. onStop unbinds when either flag is set, so a binding still
     * in flight is released too, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingRequested = false;
    /**
     * Created on the activity's construction thread, so runnables posted from the metadata
     * callbacks run on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * These four flags gate which entries onCreateTrackMenu adds, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share action is forced into the toolbar; when false it is removed from the
     * menu.
     */
    private boolean showShareAction = true;

    // Playlist state
    private Playlist playlist;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded to show refresh progress. It is null until
     * onCreateOptionsMenu runs and stays null when needRefreshAction is false, in which case
     * startRefreshAnimation only records the request.
     */
    private MenuItem refreshItem;

    // Track info dialog state
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. onPrepareDialog fills dialog 2 from
     * them, and onSaveInstanceState carries them across recreation along with the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is set before showDialog(3), cleared when a
     * result, a failure or a cancel arrives, and saved so that a recreated activity still knows a
     * fetch was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, kept so that the progress dialog's cancel and onDestroy can call
     * cancel(true) on it.
     */
    MetadataLoader metadataLoader;
    /**
     * isNewHtml compares a track uri against this value, and a live stream whose uri equals it
     * skips the remote fetch. It is volatile so a write on one thread is seen by reads on another,
     * and it is saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True while dialog 2 is meant to be visible. showTrackInfo sets it, the OK button and cancel
     * clear it, and it decides whether onSaveInstanceState reads the live scroll position.
     */
    boolean showingTrackInfo;

    // Autoplay track
    private int autoPlayTrack = -1;

    // Playback UI state
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. refreshPlaybackUi and
     * the receiver compare it with the no_track string to decide whether a service title may
     * replace it.
     */
    private String statusText;
    /**
     * Toggled by the blink runnable on each tick; because it starts false, the first tick hides
     * the current time.
     */
    private boolean blinkOn = false;

    // Receivers and managers
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Audio services
    private AudioService audioService;
    /**
     * Bound in onStart, and possibly again in playTrack, and released in onStop. Both callbacks
     * below run on the main thread.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update UI from actual playback state
            refreshPlaybackUi();

            // onStop stops the blink timer, so a paused service playing this list restarts the
            // blinking time display on every reconnect.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // A non-empty service playlist that matches ours replaces our instance, so the
            // activity and the service share one list with the same order and current index. An
            // empty or missing service playlist is given ours instead, and a non-empty one that
            // doesn't match is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setRestart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestart(false);
                }
                // A pending autoplay index, from the intent extra or from saved state, wins over
                // playFirstPending. Both are cleared after use so a later reconnect won't start
                // the track again. Example: AutoPlayTrack 3 plays index 3 and leaves autoPlayTrack
                // at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }

            }

            // Refresh indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * On connect it calls selectCache and then mergeCache with the two cache file names; on
     * disconnect it clears the bound flag and the holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio424748_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheServiceHolder cacheServiceHolder;
    /**
     * Each tick flips the current-time view between visible and invisible. stopBlink stops the
     * timer and forces the view back to visible, so a stop between ticks cannot leave the time
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reads the position once a second and reposts itself only while the service is playing, so
     * the chain ends by itself after a pause or stop. A position of -1 means none is known: the
     * bar gets -1, which SeekBar clamps to its minimum, and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Yields "audio_event" by lower-casing the fixed prefix and appending the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio424748_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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

    /**
     * One checker is shared by all instances; isParentReachable passes it this activity and the
     * fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean sEnabled = true;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local shadows the field. It takes the saved flag and also turns true when a
        // metadata fetch was pending, and it is read only when choosing the load age further down.
        boolean showingTrackInfo;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio424748_activity_title);

        // The transport controls are inflated from a ViewStub into the music_controls layout. With
        // NO_ID as the inflated id, the inflated root keeps the id from its own layout instead of
        // taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are only wired to this listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view must exist in audio_main, since it is used without a null check. A fixed
        // size tells RecyclerView that adapter changes don't alter its own dimensions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The parent id is resolved once per instance and later names the fallback share text.
        if (parentId == -1) {
            parentId = ParentResolver.resolve(this);
        }

        // Each key read here must match the one written in onSaveInstanceState. Missing ints fall
        // back to -1 for the autoplay track and to 0 for the scroll offset.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title on screen before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start. After recreation the saved AutoPlayTrack
        // wins, and it is -1 once the track was started, so the track is not started a second
        // time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the playlist manager is idle, an expandable playlist is requested from it and a
        // plain one is built here at once. When the manager is busy, its coming broadcast brings
        // the list, so only the flags are set, and a running expansion shows the refresh
        // animation.
        if (!Audio424748_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio424748_track_types, R.array.Audio424748_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age passed to the manager: 0 when the info dialog was up or a fetch was
                // pending, otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
                startLoadService(!this.showingTrackInfo && !showingTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // The plain path builds the playlist from the four resource arrays, applies the
                // stored shuffle and repeat modes, and uses the class name as id before showing
                // it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio424748/playlist_743157_706374_424748";
                expander = expander.loadTracks(this, R.array.Audio424748_track_files,
                        R.array.Audio424748_track_titles, R.array.Audio424748_track_descriptions,
                        R.array.Audio424748_track_types);
                expander.mode = Playlist.Mode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation these flags come from saved state, so they are only computed on a
            // fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio424748_track_types,
                        R.array.Audio424748_track_files);
            }
            if (Audio424748_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume controls to change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);

        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks setIconColor to take the toolbar theme's primary text color; this holds until a
        // swatch arrives in onToolbarSwatchReady.
        setIconColor(-1);
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age through. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void startLoadService(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.action.LOAD", null,
                this, Audio424748_PlaylistManager.class);
        // Pass the playlist file name to the service
        msgIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", "Audio424748_playlist.json");
        msgIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start so that a changed preference applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start/stop cycle, guarded by both flags. The START intent is
        // bound with BIND_AUTO_CREATE so the service is created if needed, and the result arrives
        // in audioConnection.
        if (!serviceBound && !serviceBindingRequested) {
            Intent msgIntent;
            serviceBindingRequested = true;
            msgIntent = new Intent("com.mivorio.dev706374.app743157.audio.action.START", null, this,
                    AudioService.class);
            msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
            bindService(msgIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field to null, so every start registers it once and every stop removes it once.
        // All three receivers go through LocalBroadcastManager, so only in-process broadcasts
        // reach them.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED");
            audioServiceFilter.
                    addAction("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.
                    addAction("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED");
            audioServiceFilter.
                    addAction("com.mivorio.dev706374.app743157.broadcast.TRACK_CHANGED");
            audioServiceFilter.
                    addAction("com.mivorio.dev706374.app743157.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.
                    addAction("com.mivorio.dev706374.app743157.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter =
                    new IntentFilter("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.
                    addAction("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.
                    addAction("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.
                    addAction("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.
                    addAction("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        // Runs with whatever service reference is held now; onServiceConnected runs it again once
        // the binding completes.
        refreshPlaybackUi();
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows progress. Without the item, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on each call because onStop sets the field to null. With a service
     * playing this list, the bar, times and title follow the service; otherwise the times reset to
     * 0:00, the title shows no_track and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int currentPosition;
            int duration;

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only asked for once the service reports itself
                // prepared; before that the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.
                            getDuration());
                    // A title is pulled from the service only when there is no view yet, no text,
                    // or the no_track text, so an error text set by the receiver stays. playTrack
                    // sets trackTitleView to null to force this rewrite.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position, and both it and a -1 duration show as
                    // 0:00.
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress chain starts only while playing; progressUpdater reposts itself
                    // from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Send SeekBar changes update to service
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service is playing this
                                // list. Programmatic setProgress calls arrive with fromUser false.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                );
                // Passes the service's playing flag to updatePlayPauseButtons, which checks again
                // that the playing list is this one.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable seekbar and reset to 0
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                // Set current position to 0:00 and total time to 0:00
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The rows are redrawn so that none keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file. The list goes
     * across through the static setCurrentPlaylist, which runs before startService so the list is
     * in place when the SAVE intent is handled.
     */
    private void savePlaylistToFile() {
        Intent msgIntent = new Intent("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.action.SAVE", null, this, Audio424748_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", "Audio424748_playlist.json");
        Audio424748_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service on the same track. If
     * the service's list is another instance than the shown one, p is merged only when it matches
     * that list, and the current index is carried over. The service list's index is kept when it
     * still points at the service's current item; otherwise p is searched by item, then by uri.
     * Example: the item at index 5 is now at index 7 of p, so p gets index 7.
     */
    private void mergePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                int replacementTrack;
                Playlist.checkConsistency();
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.matches(p)) {
                        // A service playing a different playlist keeps it, and nothing is handed
                        // over.
                        return;
                    }
                    replacementTrack = currentPlaylist.getCurrentIndex();
                    if (replacementTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(replacementTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // indexOf looks for the item itself; when that fails, the uri search
                            // finds an equal track in a freshly parsed list.
                            replacementTrack = p.indexOf(currentItem);
                            if (replacementTrack == -1) {
                                replacementTrack = p.indexOfUri(currentItem.uri);
                            }
                        } else {
                            replacementTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves p's own current index as it is.
                    if (p.isValidIndex(replacementTrack)) {
                        p.setCurrentIndex(replacementTrack);
                    }
                }
                // The player state is copied even when the lists are the same instance, so p
                // reflects the service's state. A service without a playlist gets p directly
                // below.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds share text for one item. Example: title Song, album A, artist B and year 1999 give
     * "Song (A, B, 1999)", and title plus year alone give "Song (1999)". With no title the uri
     * stands alone, because the brackets and the link need a title. A null item yields an empty
     * body, and the body is wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem item) {

        StringBuilder sb = new StringBuilder();
        boolean haveTitle = false;
        boolean haveAlbum = false;
        boolean haveArtist = false;

        if (item != null) {

            if (item.title != null && item.title.length() > 0) {
                sb.append(item.title);
                haveTitle = true;
            } else if (item.uri != null && item.uri.length() > 0) {
                sb.append(item.uri);
            }

            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            haveAlbum = (album != null && album.length() > 0);
            haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            if (haveTitle) {
                if (haveAlbum || haveArtist || haveYear) {
                    sb.append(" (");

                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveArtist) {
                        sb.append(artist);
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                }
                // A shareable uri is added after a space only for titled items, because for
                // untitled ones the uri is already the text.
                if (item.hasShareableUri()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Receives the outcome of a metadata fetch, which is either a real ShoutcastInfo or
     * ShoutcastInfo.empty(), and clears the fetch state at once. The dialog work is posted to the
     * handler so it runs on the UI thread: progress dialog 3 goes away and dialog 2 is shown with
     * the new fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        this.metadataLoader = null;
        this.gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 rather than hiding it, so the next request
                    // builds a fresh progress dialog in onCreateDialog.
                    removeDialog(3);

                    String shoutcast;

                    // ShoutcastInfo.empty() is compared by reference. Only a real result adds the
                    // listener block. A streamStatus of 0 reads as offline.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // With a song title from the stream, the title reads the item title, a
                            // blank line, then the song. Example: "Radio" and "Tune" give "Radio",
                            // two line separators, then "Tune".
                            trackInfoTitle = item.title + lineEnding + lineEnding + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).
                                append(lineEnding);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).
                                append(lineEnding);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).
                                append(lineEnding);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).
                                append(lineEnding);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections. The scroll offset goes to 0 so the new info opens at its top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog on every show, and that fills the dialog
                    // from the fields just set.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: a later onSaveInstanceState no longer stores it to start again.
     */
    void clearTrackInfo() {
        this.metadataLoader = null;
        this.gettingTrackInfo = null;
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
        stopBlink();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Each entry's item id is the row's adapter position, which onContextItemSelected reads back
     * as the track index, and the group id picks the action. Nothing is added for an invalid
     * position. The track info entry needs a non-null item, and the ringtone entry also needs a
     * phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            final AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(MENU_GROUP_SET_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group ids 1–3 reuse the numbers of REQUEST_PERMISSION_*, but they are a separate set.
     * Groups 11–19 are only handled in onContextItemSelected.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * The pending index is captured before both fields are reset, since every outcome ends the
     * request. The request code is the pendingType that setRingtoneWithPermission passed, so 1, 2
     * and 3 map to ringtone, notification and alarm. An empty grantResults array, which arrives
     * when the request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Reset status
        int index = pendingIndex;
        pendingType = -1;
        pendingIndex = -1;

        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, if the grant is now present and a request is
        // still pending, the storage check continues with the same type and index; otherwise the
        // pending request is dropped. Only canWriteSettings decides this; the result code is not
        // read.
        if (requestCode == REQUEST_SYSTEM_PERMISSION_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request first so that it survives the trip to the system screen, then asks the
     * user. OK opens the write-settings page for this package with
     * REQUEST_SYSTEM_PERMISSION_RINGTONE, and any other button or a cancel drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev706374.app743157"));
                        startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION_RINGTONE);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Second step after write settings: this needs WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog comes first or the permission is requested directly with the type as
     * request code, and onRequestPermissionsResult finishes the job. With it, the sound is set at
     * once and the pending fields are cleared here.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        boolean haveWriteExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!haveWriteExternalStoragePermission) {
            final String requestString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestString)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface warningDialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the type just stored above, unless a newer
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio424748.this, new String[]{requestString}, pendingType);
                                break;
                            // The default label falls through into the negative case, so any
                            // button other than OK drops the request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{requestString},
                        type);
            }
        } else {
            // Only the three REQUEST_PERMISSION values set a sound. Any other type is ignored but
            // still clears the pending fields below.
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset status
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the shown playlist to the service and starts the play action at the
            // list's current index, or at 0 when there is no playlist. The tap does nothing while
            // audioService is null.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list. Otherwise
                // they move the shown list's current index and redraw the rows, and with no list a
                // toast appears.
                if (isPlayingCurrentPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF; each change shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index set in onCreateTrackMenu. An id of -1, or a group not
        // listed below, goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        String trackText;
        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog. onPrepareDialog(3) starts the
            // actual fetch, so a dialog restored after recreation restarts it from the saved
            // gettingTrackInfo.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Setting a sound takes two grants in turn: write settings first, through
            // requestWriteSettingsPermission when missing, then external storage in
            // setRingtoneWithPermission.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, index);
                    }
                }
                break;

            // The share text comes from buildTrackText, and the parent's name is used if that text
            // is empty. A missing item or playlist shows a toast, and no chooser opens.
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackText = buildTrackText(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                        ParentResolver.getName(this, parentId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only remote, non-live items can be downloaded. A PLAY intent for AudioService naming
            // this track, the playlist id and the manager prefix is wrapped in a PendingIntent,
            // together with a PendingIntent that reloads the saved playlist. Both are handed to
            // the download request.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.next().
                        // PendingIntents that share action and request code are matched regardless
                        // of extras, and with flags 0 the older extras would be reused.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent msgIntent = new Intent("com.mivorio.dev706374.app743157.audio.action.PLAY", null, this, AudioService.class);
                        msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", index);
                        msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_ID", p.id);
                        }
                        msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_MANAGER_PREFIX", Audio424748_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.TITLE", title);
                        }
                        Intent loadPlaylistMsgIntent = Audio424748_PlaylistManager.createLoadIntent(this, "Audio424748_playlist.json");
                        PendingIntent loadPlaylistService = PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistMsgIntent, 0);
                        msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.PLAYLIST_LOAD_INTENT", loadPlaylistService);
                        PendingIntent pi = PendingIntent.getService(this, requestCode, msgIntent, 0);
                        // Without a PendingIntent nothing could be handed to the download, so the
                        // action stops here with a toast and still reports the item as handled.
                        if (pi == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the same PendingIntent starts
                        // AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pi);
                        } else {
                            msgIntent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", audioItem.uri);
                            msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", true);
                            msgIntent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY_INTENT", pi);
                            startService(msgIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same checks as above, but with AUTOPLAY false and no PendingIntent.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent path here.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and resume share playTrack, which hands this list to the service and starts the
            // chosen index.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; for any other row they do nothing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestart(false);
                        intent = new Intent(audioService.
                                getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current row of the playing list, the service seeks to 0 and the stored
            // progress is zeroed. For another row only the stored progress is zeroed, which needs
            // the cache service. The rows are redrawn only when something changed.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean updatedUi = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackId(index), 0);
                        }
                        updatedUi = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackId(index), 0);
                        updatedUi = true;
                    }
                    if (updatedUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes to the bound cache service or, without one, to a DELETE intent for
            // AudioCacheService.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev706374.app743157.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Dialog 3 is the indeterminate progress dialog shown while metadata is fetched, and dialog 2
     * is the info dialog. Both are created once and kept by the activity until removeDialog, and
     * onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Back cancels the running task and clears the fetch state, and removeDialog makes
                // the next request build a new dialog. With no task running, the cancel leaves the
                // state alone.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // OK and cancel both clear showingTrackInfo, so a later recreation won't treat the
                // dialog as open.
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, so the controls keep their current background. textColor goes to
        // setIconColor, where -1 also means use the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        setIconColor(textColor);
    }

    /**
     * Dialog 2 gets its five sections filled from the trackInfo fields, and dialog 3 starts the
     * metadata fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String titleString;
        String albumString;
        String artistString;

        switch (id) {
            case 2:
                // Fields are applied only while showingTrackInfo is set. The title always shows,
                // falling back to track_has_no_title. Each other section has a heading, a line and
                // a text that are shown together when its text is non-empty and hidden together
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {

                        titleString = "";
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleString = this.trackInfoTitle;
                        } else {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        tv.setText(titleString);
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        artistString = trackInfoArtist;
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(artistString);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        albumString = trackInfoAlbum;
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(albumString);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        String yearString = trackInfoYear;
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(yearString);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        String shoutcastStatusString = trackInfoShoutcast;
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(shoutcastStatusString);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        String descriptionString = trackInfoDescription;
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(descriptionString);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is restored in a posted runnable so it runs after
                            // the dialog has laid out. Before layout the content has no height, so
                            // a scrollTo would be clamped to 0.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item is copied into a final local because the task callbacks and the
                // fallback runnables are built from it, independently of later changes to
                // gettingTrackInfo.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams use the remote task unless isNewHtml reports that the uri
                    // equals lastBad7Html. In that case the info is shown at once with
                    // ShoutcastInfo.empty() and without the listener block.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            // metadataLoader is stored before execute, so a cancel arriving at any
                            // time afterwards reaches the task.
                            RemoteMetadataTask task = new RemoteMetadataTask(new Audio424748DownloadListener(this, item));
                            metadataLoader = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live items read their tags through an AssetFileDescriptor if they
                        // are assets and by path otherwise. Both routes report to a
                        // TrackInfoCallback bound to this activity and item.
                        gettingTrackInfo = item;
                        TrackInfoCallback callback = new Audio424748TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataLoader = new AssetMetadataTask(callback);
                            metadataLoader = assetMetadataLoader;
                            try {
                                String filepath = item.uri;
                                AssetFileDescriptor afd;
                                // Asset paths are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" give "music/a.mp3". A null or empty folder
                                // leaves the uri alone, and with no playlist the fixed folder key
                                // is used.
                                String folder = (playlist != null) ? playlist.folder : "Audio424748/playlist_743157_706374_424748";
                                if (folder != null && !"".equals(folder)) {
                                    filepath = folder + "/" + filepath;
                                }
                                // openFd throws IOException when the asset is missing or can't be
                                // opened as a descriptor. The catch then clears the fetch state
                                // and posts Audio424748FallbackTrackInfo for this item.
                                afd = getAssets().openFd(filepath);
                                assetMetadataLoader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataLoader = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio424748FallbackTrackInfo(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask fileMetadataLoader = new FileMetadataTask(callback);
                            metadataLoader = fileMetadataLoader;
                            fileMetadataLoader.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // No item to fetch: the progress dialog goes and a toast tells of the failure.
                    handler.post(new Audio424748InfoFailureToast(this));
                }
                break;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
     * it after expanding. The expander carries only key, modes and id, with no tracks, and is
     * handed over through setCurrentPlaylist before the intent starts. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio424748_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio424748/playlist_743157_706374_424748";
        expander.mode = Playlist.Mode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio424748_PlaylistManager.setCurrentPlaylist(expander.build());
        msgIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILES_RES_ID", R.array.Audio424748_track_files);
        msgIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio424748_track_titles);
        msgIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio424748_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio424748_track_types);
        msgIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", "Audio424748_playlist.json");
        msgIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation();
    }

    /**
     * The share item is forced into the toolbar or removed. The refresh item is kept only while
     * needRefreshAction holds, and a refresh requested before the menu existed is replayed now
     * that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;

        // Set shuffleMode radio to current mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens and checks the radio item that matches the stored shuffle
        // mode, then the stored repeat mode. Any repeat mode other than ONE_TRACK or ALL_TRACKS
        // checks the off item.
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set repeatMode radio to current repeatMode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * False for a null url, so a null uri never starts a remote fetch. Otherwise it is true unless
     * the url equals lastBad7Html, and a null lastBad7Html makes any non-null url new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            // The share text prefers the service's now-playing text while the service is prepared,
            // skips the no_track placeholder, and adds a shareable link after a space. Without a
            // prepared service it falls back to the shown list's current item, and when both give
            // nothing it names the parent. Example: now playing "Tune" with a link gives
            // listening_to("Tune"), then a space and the link.
            case R.id.share:
                handled = true;

                String trackText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackText = getString(R.string.listening_to, title);
                        }
                    }

                    // If the track has a shareable link, append it
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackText = buildTrackText(audioItem);
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                            ParentResolver.getName(this, parentId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                break;

            // Here handled stays false, so the item is also passed to super.onOptionsItemSelected
            // below. The repeat items set handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode onMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(onMode, null);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode offMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(offMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Scrolls to the list's current track; -1 means there is none, and a toast is shown
            // instead.
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // The scroll position is saved before the list is rebuilt, so refreshList can restore
            // it when the expanded playlist arrives.
            case R.id.refresh:
                handled = true;
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
        }
        if (!handled) {

            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the list's current index and reads the item through the adapter. Only when there is an
     * item and a service does it hand this list to the service and start the play action for the
     * index. trackTitleView is set to null so refreshPlaybackUi looks up the view and rewrites the
     * title. If the binding isn't complete yet, the play intent itself is bound, so
     * onServiceConnected refreshes later.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev706374.app743157.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (serviceBound) {
                    refreshPlaybackUi();
                } else {
                    serviceBindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Private file named by EXTRA_PREFERENCES, holding the shuffle and repeat modes across
     * instances.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(EXTRA_PREFERENCES, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            // An absent key yields SEQUENTIAL. A stored name that is no longer a ShuffleMode
            // constant makes valueOf throw IllegalArgumentException. The playlist, the service and
            // the default are consulted only when no preferences object is returned.
            String s = preferences.getString(EXTRA_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        // Use playlist mode if there were no preferences
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
                // Use service mode if we have a service
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
                // Use default
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The shown list and the service's list both take the new mode. The service's list is shuffled
     * only when its order differs from ours, so a shared instance that was just shuffled above is
     * not shuffled twice. The mode is written with commit, which writes synchronously, and a toast
     * shows only for non-empty text; the menu passes null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    if (audioServicePlaylist.sameOrder(playlist)) {
                        shouldShuffle = false;
                    }
                }
                if (shouldShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(EXTRA_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastString != null) {
            if (toastString.length() > 0) {
                showToast(toastString);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            // Same lookup as getShuffleMode, with OFF as the default for an absent key.
            String s = preferences.getString(EXTRA_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        // Use playlist mode if there were no preferences
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
                // Use service mode if we have a service
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
                // Use default
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // Unlike shuffle, the service gets the mode through its own setter, and the shown list
        // takes it directly; both are then persisted.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(EXTRA_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastString != null) {
            if (toastString.length() > 0) {
                showToast(toastString);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from a stop, an expandable playlist is refreshed according to the manager's
        // stored status. EXPANDED reruns the expansion, SAVED reloads the file with a one-day
        // maximum age, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio424748_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadService(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position, player state and current track even if
        // the process ends afterward.
        savePreferences();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles the cache records of the shown playlist with the files on disk and with the
     * service's state, off the UI thread, and redraws the rows if any record changed. The activity
     * field must be set before execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio424748 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAllowed = NetworkUtils.isCacheUsable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                int max;
                AudioItem item;
                boolean isCurrentPlaylist;
                AudioItem currentItem;
                String uri;
                boolean isCurrentItem;
                boolean fileExists;
                CacheItem cacheItem;
                String filepath;
                boolean shouldStop;
                // With a service, each item also gets its playing state synced; without one, only
                // the file checks in the second loop run.
                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    currentItem = null;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist a placeholder item is used, so sameAs always
                        // has an argument.
                        currentItem = AudioItem.empty();
                    }
                    max = activity.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel(true) in onStop
                    // stops it between items.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        isCurrentItem = item.sameAs(currentItem);
                        if (activity.cacheService.isInCache(uri)) {
                            cacheItem = activity.cacheService.getItem(uri);
                            // A record marked downloaded whose file is gone, or whose cache is not
                            // usable, is marked not downloaded. A record with status DOWNLOADED
                            // but no flag gets the flag when the file exists and status NONE when
                            // it doesn't; either way the rows are redrawn.
                            if (cacheItem.downloaded) {
                                fileExists = (cacheAllowed
                                        && activity.cacheService != null
                                        && (filepath = cacheItem.fileName) != null
                                        && !filepath.isEmpty()
                                        && new File(activity.cacheService.getCachedPath(filepath)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                fileExists = (cacheAllowed
                                        && activity.cacheService != null
                                        && (filepath = cacheItem.fileName) != null
                                        && !filepath.isEmpty()
                                        && new File(activity.cacheService.getCachedPath(filepath)).exists());
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            shouldStop = false;
                            // With downloads allowed, queued remote non-live items are started.
                            // Items still marked PLAYING or STREAMING are set to STOPPED unless
                            // they are the current item of the list the service plays.
                            if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!isCurrentPlaylist) {
                                    shouldStop = true;
                                } else {
                                    if (!isCurrentItem) {
                                        shouldStop = true;
                                    }
                                }
                                if (shouldStop) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item gets its live state: playing while streaming
                        // gives STREAMING, playing otherwise gives PLAYING, and paused gives
                        // PAUSED. A stopped service changes nothing, and shouldStop here only
                        // means that a status is to be written.
                        if (isCurrentPlaylist && isCurrentItem) {
                            shouldStop = false;
                            CacheItem.CacheStatus status = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                    shouldStop = true;
                                } else {
                                    status = CacheItem.CacheStatus.PLAYING;
                                    shouldStop = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                                shouldStop = true;
                            }
                            if (shouldStop) {
                                activity.cacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the two file checks run.
                    max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        if (activity.cacheService.isInCache(uri)) {
                            cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                fileExists = (cacheAllowed
                                        && activity.cacheService != null
                                        && (filepath = cacheItem.fileName) != null
                                        && !filepath.isEmpty()
                                        && new File(activity.cacheService.getCachedPath(filepath)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                fileExists = (cacheAllowed
                                        && activity.cacheService != null
                                        && (filepath = cacheItem.fileName) != null
                                        && !filepath.isEmpty()
                                        && new File(activity.cacheService.getCachedPath(filepath)).exists());
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the rows alone even if it changed records.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending fetch item is saved so that, after recreation, onPrepareDialog(3) has an
        // item to fetch.
        final AudioItem loading = gettingTrackInfo;
        if (loading != null) {
            outState.putParcelable("GettingTrackInfo", loading);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position for track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog only while the dialog is showing.
            // Otherwise the value is not written, and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio424748_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Restarted by onServiceConnected while playback is paused.
        blinkTimer.stop();

        if (serviceBound || serviceBindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindingRequested = false;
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

        // These cached views are dropped so the next refreshPlaybackUi and setTrackTitle look them
        // up again. The refresh animation stops; onCreateOptionsMenu or a new expansion starts it
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled and the fetch state cleared. audioService is
        // dropped here rather than in onStop, so the reference stays across stop and start.
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the first completely visible row, or 0 when none is completely visible. With a
     * playlist it also saves the player state and current index, all into the activity's own
     * preferences.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when this activity has a playlist and the service's playlist matches it. The
     * service's list may be null and is passed to matches as it is.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService != null && this.playlist != null) {
            Playlist p = this.audioService.getPlaylist();
            return this.playlist.matches(p);
        } else {
            return false;
        }
    }

    /**
     * -1 takes the primary text color of the toolbar theme, and when that theme attribute doesn't
     * resolve, iconColor keeps its previous value. The dimmed color is derived from the icon color
     * through the same theme, falling back to the icon color itself. Play, pause, previous, next
     * and the texts get the full color, while the shuffle and repeat indicators get the dimmed
     * one, which their update methods brighten when a mode is on.
     */
    private void setIconColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }
        this.dimmedColor = this.iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.dimmedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.iconColor);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, scrolls to the saved first
     * row, then runs a pending autoplay. A pending track starts only when the service is stopped,
     * or paused on another list, and autoPlayTrack is cleared either way. Without a service the
     * request stays for onServiceConnected. Example: the service plays another list, so neither
     * test passes, nothing starts, and autoPlayTrack becomes -1.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio424748));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int firstVisibleListIndex = preferences.getInt(EXTRA_LIST_INDEX, 0);

                // Set the list position
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleListIndex);
                }
            }
            if (playlist != null) {
                if (autoPlayTrack >= 0) {
                    if (audioService != null) {
                        boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean playSameOrNoPlaylist = audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist);
                        if (playSameOrNoPlaylist) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else {
                        return;
                    }
                } else {
                    if (playFirstPending) {
                        if (audioService != null) {
                            boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                            boolean playSameOrNoPlaylist = audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist);
                            if (playSameOrNoPlaylist) {
                                playTrack(0);
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
                playFirstPending = false;
            }

            return;
        }
    }

    private void setTrackTitle(String s) {
        // statusText is kept even when the view can't be found, so onSaveInstanceState and the
        // no_track checks see the latest text.
        this.statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it plays this list. Afterward exactly one of play and
        // pause is visible, with pause shown while playing.
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {

            int filterColor;
            int resourceId;

            // OFF shows the repeat icon dimmed, ONE_TRACK shows the repeat-one icon in full color,
            // and ALL_TRACKS shows the repeat icon in full color. The default label sits with OFF,
            // so any other mode looks like OFF.
            switch (repeatMode) {
                default:
                case OFF:
                    resourceId = R.drawable.ic_repeat_black_24dp;
                    filterColor = dimmedColor;
                    break;

                case ONE_TRACK:
                    resourceId = R.drawable.ic_repeat_one_black_24dp;
                    filterColor = iconColor;
                    break;

                case ALL_TRACKS:
                    resourceId = R.drawable.ic_repeat_black_24dp;
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    v.setColorFilter(primaryColor);
                    filterColor = iconColor;
                    break;
            }
            Drawable d = getResources().getDrawable(resourceId);
            v.setImageDrawable(d);
            v.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            int filterColor;

            // SEQUENTIAL resets the icon and dims it, while SHUFFLE keeps the current drawable and
            // gives it the full color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = dimmedColor;
                    break;

                case SHUFFLE:
                    // The shuffle icon keeps its drawable and only changes color
                    filterColor = iconColor;
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the one shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Names the sound type for messages. Any type other than the three RingtoneManager types
     * throws IllegalArgumentException; the callers pass only those three, since the request codes
     * 1 to 3 are mapped to them before setRingtone runs.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so is a ringtone on a device without a phone. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type, and its RINGTONE_SET or ERROR broadcast reaches
     * SetRingtoneReceiver.
     */
    private void setRingtone(final int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = (playlist.isValidIndex(index))
                        ? playlist.getItem(index) : null;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        String formattedString = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, formattedString,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(type);
            String formattedString = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, formattedString,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // Acts only once the current-time view has been found. It stops the timer and makes
            // the time visible again, so a stop between ticks can't leave it hidden.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Receives playback state broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored unless the service plays this activity's list, so playback of
            // another list can't change these controls.
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev706374.app743157.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.STATE");
                intent.getIntExtra("com.mivorio.dev706374.app743157.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    case Stopped:
                        // Reset currentTime, slider position and play/pause button
                        if (seekBar == null) {
                            // The seek bar may be null after onStop, so it is looked up again
                            // before the reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinking and show the current time
                        stopBlink();
                        // On stop a real title is cleared to empty text, while the no_track text
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button shows, and the bar and time stay at
                        // 0:00 until Playing arrives.
                        updatePlayPauseButtons(true);
                        // Stop blinking and show the current time
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;


                    // refreshPlaybackUi sets the maximum, the times and the progress chain from
                    // the now prepared service.
                    case Playing:
                        // Refresh slider and use it to update the total and current times
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking and show the current time
                        stopBlink();
                        break;

                    // Paused shows the play button and blinks the current time until another state
                    // arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change redraws the rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev706374.app743157.broadcast.POSITION_CHANGED".equals(
                    action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int progress =
                            intent.getIntExtra("com.mivorio.dev706374.app743157.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev706374.app743157.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev706374.app743157.extra.NOW_PLAYING_TEXT");
                String displayText;
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title holds real text, matching the clearing done on Stopped.
                // Example: stopped after showing "Tune", the new text "Tune 2" leaves the title
                // empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    } else {
                        displayText = text;
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
            } else if ("com.mivorio.dev706374.app743157.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.mivorio.dev706374.app743157.broadcast.ERROR".equals(action)) {
                // A service error message takes the title slot; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev706374.app743157.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev706374.app743157.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. The list itself comes from
     * Audio424748_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String loadingStatusName;
            PlaylistStatus loadingStatus;
            final String action = intent.getAction();
            if ("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compute serviceFollowsPlaylist before this.playlist is replaced. The test compares the
                // service's list with the list shown until now. If the field were swapped first,
                // it would compare against the newly loaded list.
                final Playlist p;
                // Hand the loaded playlist to the service if it has none or is playing ours
                final boolean serviceFollowsPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The stored modes are read before the swap and laid onto the new list, so a
                // loaded file can't override the user's choices.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio424748_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio424748.this.playlist = p;
                    Audio424748.this.playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist keeps the service on its track; refreshList then shows the
                    // list and may run a pending autoplay.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the stored modes, is written back to the file.
                    savePlaylistToFile();

                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed, and if the service is paused on this list, the
                    // time blinks again.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is not available, so expand it
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same steps as for a loaded list, but without the save, because expandPlaylist
                // asked the manager with SAVE_AFTER_EXPANDING, and without the playback refresh.
                // The refresh animation stops even when no list arrived.
                final Playlist p;
                // Hand the expanded playlist to the service if it has none or is playing ours
                final boolean serviceFollowsPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio424748_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio424748.this.playlist = p;
                    Audio424748.this.playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // The ERROR broadcast names the failed step by PlaylistStatus name, and valueOf
                // throws on a name that is no constant. Only ERROR_EXPANDING needs action, which
                // is to stop the refresh animation.
                loadingStatusName = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS");
                if (loadingStatusName != null) {
                    loadingStatus = PlaylistStatus.valueOf(loadingStatusName);
                    switch (loadingStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

}
