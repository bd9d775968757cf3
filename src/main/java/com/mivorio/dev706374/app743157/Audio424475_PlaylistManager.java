/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records a status in shared preferences that the
 * static helpers read back. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through a Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from four
 * string-array resources through a Playlist.PlaylistExpander. SAVE writes the current playlist.
 * The static currentPlaylist outlives each service instance and is the input to EXPAND and SAVE,
 * so a successful load or setCurrentPlaylist must come first; CANCEL is caught in onStartCommand
 * on the main thread and sets flags the worker checks after its blocking steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio424475_PlaylistManager extends IntentService {
    /**
     * Action strings share this prefix, which differs from EXTRA_PREFIX; getActionPrefix returns
     * it for code outside the class.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev706374.app743157.Audio424475.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.mivorio.dev706374.app743157.PlaylistManager.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Status is persisted in this preferences file so readStatus can report it from any
     * ContextWrapper, even when no service instance exists.
     */
    private static final String PREFS = "com.mivorio.dev706374.app743157.Audio424475.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and replace these.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it survives the service stopping itself once its queue is empty; it is set only
     * by the two success broadcasts and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio424475_PlaylistManager() {
        super("Audio424475_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, so tearing
        // down the service does not flag an in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when the extra is
                // absent; createLoadIntent passes 0, which turns the age check in loadPlaylist
                // off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // broadcastError reads the status field, so ERROR_LOADING is set first; a null
                // filename is left out of the broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked only after the blocking load returns. The cancelled flag
                // stays true for the rest of this service instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // broadcastPlaylistLoaded also stores the playlist as currentPlaylist.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                    return;
                }

                // A null result without cancellation means STALE, NOT_FOUND or ERROR_LOADING; the
                // status name lets receivers tell these apart.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // swap the playlist mid-expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // A missing extra leaves an ID at 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four IDs.
                final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra and a non-empty filename. A null filename passes
                // this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // This check runs before the expander exists, so a CANCEL that arrived earlier
                // stops the request without touching resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(resFilesId);
                            final String[] titles = res.getStringArray(resTitlesId);
                            final String[] descriptions = res.getStringArray(resDescriptionsId);
                            final String[] trackTypes = res.getStringArray(resTrackTypesId);

                            // The source playlist's folder, mode, shuffle and repeat settings
                            // carry over to the expanded playlist.
                            expander.key = playlistToExpand.folder;
                            expander.mode = playlistToExpand.mode;
                            expander.shuffleMode = playlistToExpand.shuffleMode;
                            expander.repeatMode = playlistToExpand.repeatMode;

                            expandedPlaylist = expander.expand(files,
                                                                  titles,
                                                                  descriptions,
                                                                  trackTypes).build();
                        }
                    }
                }

                // A CANCEL can call expander.cancel() from the main thread while expand runs; that
                // case is reported instead of the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Order matters. First EXPANDED is set and AudioService is told. The broadcast
                // then replaces currentPlaylist with the expanded one. Only after that does the
                // optional save run, which sets its own SAVING and then SAVED or ERROR_SAVING
                // status and sends a separate broadcast.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // onHandleIntent is still busy with an earlier request. The CANCEL intent is still passed
        // on and queued, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the loaded playlist or null. It returns null on cancellation, failure, staleness or
     * an exception, each leaving the matching status except cancellation, which leaves it at
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlistLoaded = null;
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not count towards the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load ends as ERROR_LOADING; a cancelled one returns null with the status
                // unchanged.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlistLoaded;
                }
                long age = now - loader.timestamp;
                // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now gives
                // an age above the limit, so the result is STALE. A timestamp in the future gives
                // a negative age, which is also stale. A maxAgeMillis of 0 or less skips the
                // check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is built only after the age check passes; currentPlaylist is not
                // set here but in broadcastPlaylistLoaded.
                playlistLoaded = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlistLoaded);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) setStatus(errorStatus);
        }
        return playlistLoaded;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // broadcastError reads the status field, so ERROR_SAVING is set before it is called.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy sees this save loader; the SAVING status set
        // above keeps onDestroy from marking it cancelled.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so every caller sets the status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns the staleness check off, so any readable file loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio424475_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This reads the persisted status, which keeps its last value after the service stops.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
