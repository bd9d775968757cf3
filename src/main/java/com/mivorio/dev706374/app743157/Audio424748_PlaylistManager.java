/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action to loadPlaylist, the expansion branch or savePlaylist, while onStartCommand
 * intercepts cancel requests on the main thread. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, which the static query methods read from other
 * components. The static currentPlaylist links the steps: a load sets it, expansion reads and
 * replaces it, and a save writes it.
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

public class Audio424748_PlaylistManager extends IntentService
{
	/**
	 * These action strings select the branch in onHandleIntent; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.action.CANCEL";
	private static final String PREFIX = "com.mivorio.dev706374.app743157.Audio424748.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev706374.app743157.Audio424748.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev706374.app743157.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ACTION_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Holds the last value given to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name as the cause.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy cancel them from the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel request in onStartCommand; the load and expand branches check it to
	 * report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Without the max-age extra, onHandleIntent would apply its one-day default instead.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio424748_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the expiry check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	public Audio424748_PlaylistManager()
	{
		super("Audio424748_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load finished and is fresh or expiry is off; otherwise it
	 * returns null and leaves the reason in status. A cancelled load that did not fail leaves
	 * status unchanged, and onHandleIntent then reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist ret = null;
		
		// Assigned to the field before loading so onStartCommand can mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed())
				{
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return ret;
				}

				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// exceeds the limit and the playlist is STALE; a timestamp after now gives a
				// negative age and is also STALE.
				long age = now - loader.timestamp;

				if ((maxAgeMillis > 0L)
						&& ((age < 0) || (age > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					//got playlist and it's fresh or expiry disabled
					ret = loader.createPlaylist(this);
						
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(ret);
				}
			}
			catch (FileNotFoundException ignored)
			{
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();					
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}

	/**
	 * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}

		return status;
	}

	/**
	 * These checks read the persisted status, so any component can query them without a reference
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise saves through a loader wrapping the playlist and broadcasts
	 * PLAYLIST_SAVED with the filename, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist p, final String filename)
	{
		if ((p == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else
		{
			// SAVING also tells onDestroy not to cancel this loader.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(p);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					
					i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					
					i.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(i);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);					
					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status= status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so the static readers see the new status as soon as
				// this returns.
				ed.commit();
			}
		}		
	}
	
	/**
	 * Error broadcasts carry the current status name as the cause; filename and playlist id are
	 * added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent i = new Intent();
		
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, status.name());			
		
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any onHandleIntent call that broadcasts, so the manager is ready
		// when needed.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so a save is not cut short; a running or pending
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}


	/**
	 * Runs on the worker thread; intents are handled one at a time in the order they were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra gives 86400000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Any cancel signal, the flag or a cancelled loader or expander, turns the
					// result into CANCELLED_LOADING even if a playlist was returned.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent i = new Intent();
								
								i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							Intent i = new Intent();
							
							i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status tells receivers why, such as STALE, NOT_FOUND or
							// ERROR_LOADING as set by loadPlaylist.
							i.putExtra(EXTRA_STATUS, status.name());							
							
							i.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(i);
						}						
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;
				String playlistId = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first; without one the request ends with ERROR_EXPANDING and an error broadcast
				// with no id.
				Playlist playlistToExpand = getCurrentPlaylist();
				
				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
					
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the flag alone decides;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						expandedPlaylist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = this.getResources();
						
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copied so the expanded playlist keeps the source playlist's
								// folder and modes.
								expander.key = playlistToExpand.folder;
								expander.mode = playlistToExpand.mode;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.repeatMode = playlistToExpand.repeatMode;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during expand takes precedence over any playlist it built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								Intent i = new Intent();
								
								i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the loaded one, so a later save
								// request writes the expanded version.
								currentPlaylist = expandedPlaylist;
								
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(i);
							}
							
							// Saving happens after the EXPANDED broadcast and moves status through
							// SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if (ACTION_SAVE.equals(action))
			{
				// The playlist saved is whatever currentPlaylist holds when this intent reaches
				// the front of the queue.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				//try to cancel quickly
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which again cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
