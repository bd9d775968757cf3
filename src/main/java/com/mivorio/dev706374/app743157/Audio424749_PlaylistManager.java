/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time,
 * and reports each outcome through local broadcasts. A load reads a file, rejects it if it is
 * older than an allowed age, and stores the result in a static playlist shared by every instance
 * and by callers. An expand request builds a larger playlist from string-array resources on top of
 * that shared playlist and replaces it, optionally saving it afterwards. A save request writes the
 * shared playlist to a file. Each step's status is committed to shared preferences, so other
 * components can query progress through the static helpers. A cancel request is acted on in
 * onStartCommand before it reaches the queue.
 */
package com.mivorio.dev706374.app743157;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio424749_PlaylistManager extends IntentService {
    /**
     * Preference file holding only the STATUS key, written by setStatus and read by readStatus.
     */
    private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev706374.app743157.Audio424749.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev706374.app743157.Audio424749.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev706374.app743157.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so a loaded or expanded playlist outlives this service instance; expand and save both
     * act on whatever it holds when their request is handled.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and cancellation reaches the loader and expander
     * through them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

	public Audio424749_PlaylistManager() {
        super("Audio424749_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
     * maxAgeMillis > 0; a load intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio424749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when a load succeeds and is fresh enough, after handing it to
     * AudioService; stale, cancelled, failed, missing and unreadable files all yield null, with
     * the cause left in the status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before load, so the age is measured from when loading started.
                long curTime = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // On a cancelled load the status is left unchanged here and null is returned; a
                // failed one ends as ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with the one-day limit of 86400000 ms and a file timestamp 90000000
                    // ms earlier, age exceeds the limit and the load ends as STALE; a timestamp
                    // later than curTime gives a negative age, which also counts as stale.
                    long age = curTime - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through the catch blocks, since every path through the try returns.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Yields UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers replace the shared playlist that later expand and save requests use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, and an IOException all end the same way: status
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean saved = false;
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces any loader left from a load; while the status is SAVING, onDestroy does
                // not cancel this loader.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                try {
                    playlistLoader.save(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast playlist saved message for this playlist.
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The broadcast message includes:
                    // - the filename
                    messageIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(messageIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The file name may be null here, and broadcastError then omits the filename extra.
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated first, then the value is committed synchronously, so readStatus in
     * another component sees the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so every caller sets the failing status before calling
     * this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast message includes:
        // - the status of the operation
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            // - the name of the file
            messageIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            // - for expanding, the ID of the playlist
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so they reflect the last status committed, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio424749_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio424749_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled; every broadcast in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the expander or loader if they are still running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
             playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Cancellation is checked before the result; a cancelled load returns null without
                // changing status in loadPlaylist, so CANCELLED_LOADING is set here.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getLoadedPlaylist see the
                        // new playlist.
                        loadedPlaylist = playlist;
                        // The broadcast message for the loaded playlist includes:
                        // - the filename of the playlist
                        messageIntent.putExtra(EXTRA_FILENAME, fileName);
                        // - the ID of the loaded playlist
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }                }
                else {
                    // Reached when loadPlaylist returned null without cancellation; the status
                    // extra then tells receivers the cause, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The broadcast message for the playlist not loaded includes:
                    // - the status of the operation
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    // - the filename of the playlist
                    messageIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by an earlier load, expand or
                // setLoadedPlaylist; with none, it fails at once.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String loadedId = playlist.id;
                Playlist expandedPlaylist = null;
                boolean saveAfter = false;
                // Missing resource-ID extras default to 0 and are passed on as such to
                // getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name prevents reading the save flag; a null name still lets it be
                // read, and savePlaylist then ends in ERROR_SAVING.
                if (!"".equals(saveFileName)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the loaded playlist's id and name, and the four
                        // assignments below copy its folder, mode, shuffle mode and repeat mode,
                        // so the expanded playlist keeps those settings.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.key = playlist.folder;
                            playlistExpander.mode = playlist.mode;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // An expander cancelled from the main thread during expand is reported as
                // CANCELLED_EXPANDING, using the id captured before expansion.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Ensure that the loaded playlist is set before the message is sent.
                        loadedPlaylist = expandedPlaylist;
                        // The broadcast message for the expanded playlist includes:
                        // - the ID of the expanded playlist
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    // The save runs after the expanded broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist; a null shared playlist ends this
                // request as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

    }

    /**
     * Runs on the main thread when the request arrives, before it is queued, so a cancel can reach
     * work that onHandleIntent is running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Also seen by onHandleIntent, which checks it after a load and before an
                // expansion.
                cancelled = true;
                // Cancel the expander or loader if they are still running.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Cancel this service
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed on for queueing; onHandleIntent does
        // nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
