/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each stage as a PlaylistStatus in private shared preferences, and reports results as
 * local broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE then read, so those actions need a prior LOAD or setPlaylist. CANCEL is acted on
 * in onStartCommand on the main thread, where it raises a flag and cancels the active loader or
 * expander; the worker checks for this after its current step. Other components read progress
 * through getStatus, which reads the stored value rather than the instance field.
 */
package com.mivorio.dev706374.app743157;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266790_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives any one service instance; written on the worker thread and
	 * read by getPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError also sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile like the loader below.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only a CANCEL request sets this, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate and used for every broadcast, so results go only to receivers registered
	 * with LocalBroadcastManager in this app.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
	 * extra would instead get the default of 86400000 ms.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.action.LOAD", null, ctx, Audio266790_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio266790_PlaylistManager()
	{
		super("Audio266790_PlaylistManager");
	}

	/**
	 * Both the action strings ("action.LOAD" and others) and the broadcast strings
	 * ("broadcast.PLAYLIST_LOADED" and others) begin with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.";
	}

	/**
	 * Reads the stored status, so the answer reflects the last setStatus call even from another
	 * component or after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
			if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
				return true;
		
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
			if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
				return true;
		
		return false;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		{
			if (status == PlaylistStatus.EXPANDING)
				return true;
		}
		return false;
	}
	
	/**
	 * UNKNOWN is returned when no status has been stored yet. setStatus always stores an enum
	 * name(), which valueOf maps back; a stored string matching no constant would make valueOf
	 * throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return retVal;
	} 
		
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still running in onHandleIntent. stopSelf() without a start id asks the
	 * service to stop even if other intents are queued. The CANCEL intent is still passed to
	 * super, which queues it, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored first, so getStatus reports a load in progress before the
				// filename is checked.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel that arrives during loading wins over any result: even a non-null
					// playlist is dropped, and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (p != null)
						{
							if(p != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so a receiver that
								// calls getPlaylist gets the new one.
								Audio266790_PlaylistManager.currentPlaylist = p;
								resultIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", filename);
								resultIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcaster.sendBroadcast(resultIntent);
							}
						}
						else
						{
							// The STATUS extra carries whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(resultIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND always works on the static currentPlaylist; when it is null, the branch
				// at the end reports ERROR_EXPANDING with neither a filename nor an id.
				Playlist toExpand = currentPlaylist;
				Playlist expanded = null;
				if (toExpand != null)
				{
					final String id = toExpand.id;
					// Each of the four ids must name a string-array resource; getStringArray
					// throws Resources.NotFoundException for an id with no resource, and 0 is the
					// default when an extra is missing.
					final int filesResId = intent.getIntExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME");
					// A missing FILENAME extra gives null, and !"".equals(null) is true, so doSave
					// can still be true; savePlaylist then reports ERROR_SAVING for the null name.
					boolean doSave = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// The flag is checked before any resources are read, and the method returns
					// without expanding.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else
					{
						if (toExpand != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								// The expander is stored in the field before expand runs, so a
								// CANCEL handled in onStartCommand can call cancel() on it
								// mid-expansion.
								expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
								if (expander != null)
								{
									String[] stringFilesArray = resources.getStringArray(filesResId);
									String[] stringTitlesArray = resources.getStringArray(titlesResId);
									String[] stringDescriptionsArray = resources.getStringArray(descriptionsResId);
									String[] stringTrackTypesArray = resources.getStringArray(trackTypesResId);

									// The folder, mode, shuffle and repeat modes are copied over
									// so that expanding keeps them.
									expander.key = toExpand.folder;
									expander.shuffleMode = toExpand.shuffleMode;
									expander.mode = toExpand.mode;
									expander.repeatMode = toExpand.repeatMode;
									expanded = expander.expand(stringFilesArray, stringTitlesArray, stringDescriptionsArray, stringTrackTypesArray).build();
								}
							}
						}
					}
					// Cancellation is judged here by the expander's own state, and it overrides a
					// finished result: expanded is dropped and currentPlaylist is left as it was.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, and currentPlaylist is
							// replaced with it below.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio266790_PlaylistManager.currentPlaylist = expanded;
								resultIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcaster.sendBroadcast(resultIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then SAVED or ERROR_SAVING, each with its own
							// broadcast.
							if (doSave)
								savePlaylist(expanded, saveFilename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.action.SAVE".equals(action))
			{
				// A null currentPlaylist or an empty or missing filename ends in ERROR_SAVING
				// through savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist toSave = Audio266790_PlaylistManager.currentPlaylist;
				String saveFilename = intent.getStringExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME");
				savePlaylist(toSave, saveFilename);
			}
			else if ("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.action.CANCEL".equals(action))
			{
				//Cancelling is handled in onStartCommand
			}
		}
	}
	
	

	/**
	 * errorSaving starts true and is cleared only after loader.save returns, so bad input and an
	 * IOException both end in ERROR_SAVING plus an error broadcast. The loader field is replaced
	 * by a loader over toSave, which onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist toSave, String saveFilename)
	{
		boolean errorSaving = true;
		if (toSave != null && saveFilename != null && !"".equals(saveFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader == null)
				return;
			try
			{
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				errorSaving = false;
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", saveFilename);
				broadcaster.sendBroadcast(resultIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (errorSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}
	
	/**
	 * Returns null when the file is missing, stale, failed or cancelled, and the status it stores
	 * tells these apart; a cancelled loader that did not fail leaves LOADING, which the caller
	 * turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		boolean errorLoading = false;
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so time spent loading is not counted in the age.
				// With maxAgeMillisecs 86400000 and an age of 90000000, the check below gives
				// STALE; a timestamp after timeCheck makes age negative, which is also STALE.
				long timeCheck = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = timeCheck - loader.timestamp;
					//A non-positive maximum age disables the staleness check
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return retVal;
					}
					retVal = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before it is returned; onHandleIntent then
					// stores it in currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(retVal);
				}
				else
					errorLoading = loader.isFailed();
			}
			catch (FileNotFoundException e)
			{
				// errorLoading stays false on this path, so NOT_FOUND is not overwritten by
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorLoading = true;
			}
		}
		if (errorLoading)
			setStatus(PlaylistStatus.ERROR_LOADING);
		
		return retVal;
	}
	
	/**
	 * The field is updated, and commit() writes the preference synchronously on the calling
	 * thread, so getStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	} 
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Lets other code set the playlist that a later EXPAND or SAVE will use without a LOAD.
	 */
	static void setPlaylist(Playlist newPlaylist)
	{
		Audio266790_PlaylistManager.currentPlaylist = newPlaylist;
	}

	/**
	 * The STATUS extra comes from the field, so every caller sets the status just before calling
	 * this; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev706374.app743157.Audio266790.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			resultIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			resultIntent.putExtra("com.mivorio.dev706374.app743157.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(resultIntent);
	}
	
	/**
	 * The expander is cancelled if it is running or pending, whatever the status; only the loader
	 * is spared during a save.
	 */
	@Override
	public void onDestroy()
	{
		//Don't cancel the loader while a save is in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
}
