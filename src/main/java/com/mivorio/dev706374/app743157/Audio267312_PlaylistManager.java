/*
 * Runs playlist work on a background worker thread: loading a saved playlist file, expanding the
 * loaded playlist from four string-array resources, and saving it back. Callers start it with
 * action intents, and onHandleIntent handles each queued intent in turn. Results go out as local
 * broadcasts whose extras carry the filename, playlist id or status name. Each step's status is
 * kept both in a volatile field and in a private SharedPreferences file, so the static getStatus
 * helpers can read it from any context without a service instance. The loaded or expanded playlist
 * sits in a static field that a later expand or save starts from, and a cancel intent handled on
 * the main thread stops the current loader or expander.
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

public class Audio267312_PlaylistManager extends IntentService {

    /**
     * Current loader, replaced on every load and every save. It is volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent assigns it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Current expander, assigned on the worker thread during an expand and cancelled from the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared here, so every load or expand this same instance
     * handles afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Actions and broadcasts use the full BASE_PACKAGE_PREFIX. Extras use ENCLOSING_PACKAGE_PREFIX
     * plus "PlaylistManager.extra.".
     */
    private static final String ENCLOSING_PACKAGE_PREFIX = "com.mivorio.dev706374.app743157.";
    private static final String PACKAGE_PREFIX = "Audio267312.PlaylistManager.";
    private static final String BASE_PACKAGE_PREFIX =
            ENCLOSING_PACKAGE_PREFIX  + PACKAGE_PREFIX;

    private static final String ACTION_LOAD = BASE_PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = BASE_PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR =
            BASE_PACKAGE_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BASE_PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BASE_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BASE_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BASE_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILES_RES_ID = ENCLOSING_PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ENCLOSING_PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ENCLOSING_PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ENCLOSING_PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = ENCLOSING_PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = ENCLOSING_PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = ENCLOSING_PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ENCLOSING_PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = ENCLOSING_PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the preferences file that holds the persisted status; getStatus and setStatus both
     * use it.
     */
    private static final String STATUS_FILENAME = ENCLOSING_PACKAGE_PREFIX + "Audio267312.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written only through setStatus, so it matches the persisted copy; error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance. A successful load or expand stores its
     * playlist here, and a later expand or save starts from it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Exposes the prefix that every action and broadcast name starts with.
     */
    public static String getPackagePrefix() {
        return BASE_PACKAGE_PREFIX;
    }

    /**
     * Reads the persisted status and gives UNKNOWN when the file or key is absent. A stored string
     * that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper host) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = host.getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * EXPANDING counts here as loading, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper host) {
        final PlaylistStatus status = getStatus(host);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper host) {
        final PlaylistStatus status = getStatus(host);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper host) {
        final PlaylistStatus status = getStatus(host);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field first, then writes with commit(), which is synchronous. The stored value
     * is therefore on disk before the caller sends any broadcast that follows.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        final SharedPreferences prefs = getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, _status.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist _loadedPlaylist) {
        loadedPlaylist = _loadedPlaylist;
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the freshness check in
     * loadPlaylist, so a saved file of any age loads.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Audio267312_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status name so receivers can tell which step failed; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public Audio267312_PlaylistManager() {
        // The name given to super becomes the name of the IntentService worker thread.
        super("Audio267312_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is the save-side one built in savePlaylist and is
        // left running. Any other running or pending load is marked cancelled, and a running or
        // pending expand is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isRunning()) || (loader.isPending())) {
                    // Cancel playlist load
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isRunning()) || (expander.isPending())) {
                // Cancel expand operation
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // loader or expander while the worker is still busy. The cancel intent is still passed
            // to super afterwards, and onHandleIntent has no branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel playlist load
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expand operation
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loaded and passed the age check, after telling
     * AudioService. Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING. A
     * cancelled load also returns null but leaves status at LOADING, for onHandleIntent to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age excludes the load time. Example:
                // taken at 1,000,000 with save time 400,000 gives an age of 600,000, which is
                // fresh when maxAgeMillis is at least that.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        long fileAge = now - loader.timestamp;
                        // maxAgeMillis <= 0 accepts any age. With a limit set, a negative age
                        // (saved after now) counts as stale.
                        if ((maxAgeMillis <= 0)
                                || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
                            result = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename without writing anything. For example,
     * an expand with saveAfterExpanding set but no filename extra arrives here with null and ends
     * as ERROR_SAVING. On IOException the status drops from SAVING to ERROR_SAVING, and the error
     * broadcast names the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);
            // Swapping in a save-side loader matters to onDestroy, which leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saved) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so loads, expands and saves
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // Without this extra, a file older than 86,400,000 ms (24 hours) counts as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so the load becomes
                    // CANCELLED_LOADING even when a playlist came back. Any of three things
                    // triggers it: the cancel flag, a cancelled loader, or an expander left
                    // cancelled by an earlier expand in this instance.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled()))
                            || (((expander != null) && (expander.isCancelled())))) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for stale, missing or unreadable files; the status extra (STALE,
                        // NOT_FOUND or ERROR_LOADING) tells the receiver which.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Send broadcast that file not loaded for some reason
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Status becomes EXPANDING before the seed check, so a missing seed is reported as
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist seedPlaylist = getLoadedPlaylist();

                if (seedPlaylist != null) {

                    Playlist playlist = null;
                    final String seedPlaylistId = seedPlaylist.id;
                    // Each of the four ids must be present and name a string array resource; an
                    // absent extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so saving can still be requested, and
                    // savePlaylist then rejects it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before this point ends the expand before any expander is
                    // built, and the seed id is reported.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seedPlaylist.id);
                        return;
                    } else {
                        if (seedPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Folder, mode, shuffle and repeat settings are copied from
                                    // the seed onto the expander before expand runs.
                                    expander.key = seedPlaylist.folder;
                                    expander.mode = seedPlaylist.mode;
                                    expander.shuffleMode = seedPlaylist.shuffleMode;
                                    expander.repeatMode = seedPlaylist.repeatMode;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // An expand cancelled while running is reported as cancelled even if build
                    // still returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seedPlaylistId);
                    } else if (playlist != null) {
                        // On success the expanded playlist replaces the static loaded playlist, so
                        // a later SAVE writes it. With saveAfterExpanding set, it is saved
                        // straight away within this same worker call.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, seedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getLoadedPlaylist holds; with nothing loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            }
        }
    }

}
