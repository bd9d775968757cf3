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
 * <p>
 * An {@link android.app.IntentService} subclass for dealing with playlists. It
 * supports loading of saved playlists, expansion of base playlists and saving.
 * </p>
 */
public class Audio266788_PlaylistManager extends IntentService
{
	/** The status of the PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/** Flag to indicate when a cancel operation is requested. */
	private volatile boolean cancelRequested;
	
	/** The object that will handle loading and saving of playlists. */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/** The object that will handle exapanding of initial playlists based on sort-order. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * This field is static, so the playlist outlives each service instance. An IntentService stops
	 * itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Create a new {@link Audio266788_PlaylistManager}.
	 */
	public Audio266788_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio266788_PlaylistManager");
	}
	
	/**
	 * Returns the action string prefix used by {@code Audio266788_PlaylistManager}.
	 * 
	 * @return a string which is used to prefix {@code Audio266788_PlaylistManager} actions given to
	 * broadcast receivers.
	 */
	public static String getActionPrefix()
	{
		// Action and broadcast strings are built from this prefix, so receivers matching them
		// depend on it staying the same.
		return "com.mivorio.dev706374.app743157.Audio266788.PlaylistManager.";
	}
	
	/**
	 * Sets the currently loaded {@code Playlist} object being managed by the {@code PlaylistManager}.
	 * 
	 * @param p The {@code Playlist} instance to be managed.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Returns the currently loaded {@code Playlist} object being managed by the {@code PlaylistManager}.
	 * 
	 * @return The {@code Playlist} instance being managed by the {@code PlaylistManager}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Create an {@link android.content.Intent} which instructs the
	 * {@link Audio266788_PlaylistManager} to load a saved {@link Playlist}.
	 * 
	 * @param context
	 *            The {@link android.content.Context} to use
	 * @param filename
	 *            The name of the file containing the {@link Playlist} to
	 *            load.
	 * @return the fully created {@link android.content.Intent}
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio266788_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
		// default is one day.
		intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Handle action load in the provided background thread with the provided
	 * parameters.
	 * 
	 * @param filename
	 *            The name of the file to load from.
	 * @param maxAgeMilliseconds
	 *            The maximum age of the file in milliseconds, if older than
	 *            this age then it won't be loaded.
	 * @return the {@link Playlist} loaded or null if there was an issue.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist result = null;
		
		// A new loader is stored for each call so that onStartCommand and onDestroy cancel the one
		// in use.
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null)
		{
			try
			{
				// The time is taken before read, so time spent reading does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				
				// A failed load ends as ERROR_LOADING. onHandleIntent reports a cancelled loader as
				// a cancelled load.
				if (this.playlistStore.isFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.playlistStore.isCancelled() || this.playlistStore.isFailed())
					return result;
				
				final long age = now - this.playlistStore.timestamp;
				// A negative age, meaning a save time in the future, also counts as stale.
				// Example: max 86400000 and a file 25 hours old gives age 90000000, which is
				// STALE.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
				{
					this.setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				result = this.playlistStore.createPlaylist(this);
		        this.setStatus(PlaylistStatus.FRESH);
		        AudioService.onPlaylistLoaded(result);
			}
			catch(FileNotFoundException ex)
			{
				// a missing file is reported as not found, without a stack trace
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the current status of the PlaylistManager.
	 * 
	 * @param context The context to use to get the preferences.
	 * 
	 * @return {@link PlaylistStatus} showing the current operations that
	 * have been requested or completed by the {@code PlaylistManager}.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status is kept in shared preferences so the static getters work without a service
		// instance.
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
	}
	
	/**
	 * Returns if the {@link Playlist} is currently expanding.
	 * 
	 * @param context The context to use to get the shared preferences.
	 * 
	 * @return {@code true} if expanding, {@code false} if not.
	 * 
	 * @see #getStatus(ContextWrapper)
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns if the {@link Playlist} is currently loading.
	 * 
	 * @param context The context to use to get the shared preferences.
	 * 
	 * @return {@code true} if loading, {@code false} if not.
	 * 
	 * @see #getStatus(ContextWrapper)
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading here and saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns if the {@link Playlist} is currently saving.
	 * 
	 * @param context The context to use to get the shared preferences.
	 * 
	 * @return {@code true} if saving, {@code false} if not.
	 * 
	 * @see #getStatus(ContextWrapper)
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Does its best to store the provided status.
	 * 
	 * @param newStatus The new status to set the {@code PlaylistManager} to.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// getStatus sees the new value immediately.
		this.status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev706374.app743157.Audio266788.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	final SharedPreferences.Editor editor = prefs.edit();
				
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
        }
	}
	
	/**
	 * Send the currently loaded playlist to be saved to the provided filename.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The filename to save it to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean ok = false;
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null)
				return; // give up
			try
			{
				this.playlistStore.save(this, filename);
				// SAVED is stored before the broadcast so receivers calling getStatus see it.
				this.setStatus(PlaylistStatus.SAVED);
					
				final Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", filename);
				
				this.broadcaster.sendBroadcast(intent);
				
				ok = true;
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		if (!ok)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast sent by this service depends on this being set here.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is never cancelled on destroy. The loader is cancelled by setting its
		// state directly.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending()))
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
			this.playlistExpander.cancel();
			
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions in the background.
	 * 
	 * @param intent The {@link Intent} to start being handled in the background.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String action = null;
		if (intent != null)
			action = intent.getAction();
		
		if (intent == null)
		{
			// do nothing
		}
		else if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);
			
			Intent broadcastIntent = null;
			final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME");
			// Without this extra, the max age defaults to 86400000 ms (one day). createLoadIntent
			// always sends 0.
			final long maxAge = intent.getLongExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			}
			else
			{
				final Playlist result = this.loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled loader reports
				// CANCELLED_LOADING even when loadPlaylist returned null.
				if (this.cancelRequested || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
				{	
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else if (result == null)
				{
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist (NOT_FOUND, STALE, ERROR_LOADING or
					// still LOADING) so receivers can tell why.
					broadcastIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", filename);
				}
				else
				{
					Audio266788_PlaylistManager.currentPlaylist = result;
					if (result != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.PLAYLIST_ID", result.id);
					}
				}
			}	
			if (broadcastIntent != null)
				this.broadcaster.sendBroadcast(broadcastIntent);
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			
			boolean result = false;
			final Playlist p = Audio266788_PlaylistManager.this.getCurrentPlaylist();
			if (p != null)
			{
				final String playlistId = p.id; 
				// Missing resource extras default to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesId = intent.getIntExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME");
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expanded = null;
				if (this.cancelRequested)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, p.id);
					return;
				}
				else if (p != null)
				{
					final Resources res = this.getResources();
					if (res != null)
					{
						// Stored in the field so onStartCommand and onDestroy can cancel an
						// expansion in progress.
						this.playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
						if (this.playlistExpander != null)
						{
							final String[] files = res.getStringArray(filesId);
							final String[] titles = res.getStringArray(titlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] trackTypes = res.getStringArray(trackTypesId);
							
							Playlist.PlaylistExpander expander = this.playlistExpander;
							expander.key = p.folder;
							expander.mode = p.mode;
							expander.shuffleMode = p.shuffleMode;
							expander.repeatMode = p.repeatMode;
								
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				result = (expanded != null);
				// Cancellation takes priority, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if it built a playlist.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else
				{
					if (result)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expanded);
							
						if (expanded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							Audio266788_PlaylistManager.currentPlaylist = expanded;
							broadcastIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
							
						// Saving happens after the EXPANDED broadcast. The stored status then
						// moves on to SAVING, and then to SAVED or ERROR_SAVING.
						if (save)
							this.savePlaylist(expanded, filename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(Audio266788_PlaylistManager.this.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME"));
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * When a cancel action arrives, sets some state variables to indicate that we want to cancel
	 * any operations that are currently in progress and stops the service.
	 * 
	 * @param intent The {@link Intent} that has been used to either start the {@code PlaylistManager}
	 * for the first time or to start it again.
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.
	 * 
	 * @return The return value indicates what semantics the system should use for the
     * service's current started state.  It may be one of the constants associated with
     * the START_ constants.
     * 
     * @see android.app.Service#onStartCommand(Intent, int, int)
     *
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		String action = null;
		if (intent != null)
			action = intent.getAction();
		
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent works
		// through its queue, so a cancel reaches work already running. The intent is still passed
		// to super and queued, and onHandleIntent ignores it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Never reset, so it applies to all later work handled by this instance.
			this.cancelRequested = true;
			if (this.playlistStore != null)
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Broadcast a message with an error in it.
	 * 
	 * @param filename The name of the file we were loading from.
	 * @param playlistId The unique ID of the playlist.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the field value at the time of the call, so callers set the status
		// first.
		broadcastIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
}
