/*
 * Coordinates an on-device audio cache: the service keeps one active AudioCacheMap for the current
 * cache file, starts helper services (a saver, a loader, a file downloader and a cache updater)
 * through intents, and follows their progress through four in-process broadcast receivers that
 * update the map and re-broadcast AudioCache events to local listeners. Shared fields tie the flow
 * together: currentFile names the active map, savingFileName and loadingFileName suppress
 * duplicate save and load requests, and lastModifiedTime against lastSavedTime decides whether a
 * save is due. Downloads are counted in activeDownloads and tracked in pendingDownloads; the
 * service stays in the foreground with a progress notification until the count returns to zero. A
 * static registry of maps keyed by file name lets maps outlive a switch of page and lets a saver
 * be handed a map by name. onCreate must run before any command, since it registers the receivers
 * that complete every asynchronous step.
 */
package com.mivorio.dev706374.app743157;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceHolder {
	/**
	 * Channel id shared by the channel created in onCreate and by getNotificationBuilder; on API
	 * 26 and later a notification must name an existing channel, so the two uses have to stay
	 * equal.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Prefix for per-page preference flags, so page "pageA" is stored under the key
	 * "notfound_pageA".
	 */
	private static final String KEY_NOTFOUND_PREFIX = "notfound_";

	LocalBroadcastManager broadcastManager;
	/**
	 * Declared before cacheMap on purpose: field initializers run in textual order, and the
	 * initializer of cacheMap reads this field, so moving it below would hand the map a null
	 * callback. Each map deletion is reported as DELETED, or as ERROR carrying the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = (key, path, success) -> {
		if (success) {
			broadcastDeleted(key, path);
		} else {
			broadcastError(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The active map; it is replaced by switchCache and by merge loads and set to null in
	 * onDestroy, which is why the delegating methods check it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file whose save is in flight, or empty when idle; startSaver refuses to
	 * start a second save of this name, and the saver receiver ignores outcomes for any other
	 * name, so only the latest started save is tracked.
	 */
	private String savingFileName;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Page waiting to load once the current save ends; the saver receiver loads it on SAVED,
	 * CANCELLED or ERROR, and loadFile clears it when its load starts.
	 */
	private String pendingFile = "";
	/**
	 * Name of the load in flight; repeated loadFile calls for it are dropped until a loader
	 * outcome resets it to empty.
	 */
	private String loadingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the active cache file; download() stamps it into each downloader intent, and the
	 * downloader receiver compares the stamped name with it to tell whether an event belongs to
	 * the active map.
	 */
	private String currentFile = "";
	/**
	 * Set on each status change and each completed load; isDirty compares it with lastSavedTime,
	 * which only a SAVED broadcast advances.
	 */
	private long lastModifiedTime;
	private long lastSavedTime;
	private StatusListener externalListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Count of downloads holding the service in the foreground; it is raised once in download()
	 * and lowered once by whichever receiver sees that download end.
	 */
	private int activeDownloads;
	/**
	 * URIs whose download was requested or is running; created on first use and set back to null
	 * when emptied, so null simply means none.
	 */
	private Set<String> pendingDownloads;

	@Override
	public IBinder onBind(Intent intent) {
		// Clients reach the service through the CacheServiceHolder methods, which all act on the
		// active map.
		return new ServiceBinder<CacheServiceHolder>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26; older versions post the notification without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Guarantees a map exists before the listener is attached, even if the field was left null
		// or set to the shared empty map.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			// If there is no usable map yet,
			// then create a new empty map right now.
			cacheMap = new AudioCacheMap(deleteCallback);
		}

		// Listen for changes to the status of the active cache
		cacheMap.statusListener = cacheListener;

		// Each receiver listens through LocalBroadcastManager only, so it hears just broadcasts
		// sent in this process through that manager; the null check keeps a block from registering
		// a second receiver.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev706374.app743157.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev706374.app743157.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev706374.app743157.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev706374.app743157.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev706374.app743157.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev706374.app743157.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// No save is in flight yet, so startSaver will accept any name.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev706374.app743157.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev706374.app743157.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev706374.app743157.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev706374.app743157.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev706374.app743157.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev706374.app743157.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before cacheMap is dropped because their handlers call cacheMap
		// methods without a null check.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before cacheMap is cleared, since startSaver needs the map to publish it for the
		// saver.
		saveIfChanged();

		// A map kept in the static registry would otherwise keep calling back into this destroyed
		// service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deletedListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Each start intent must carry an action, because it is compared with equals straight
		// away; every branch returns START_NOT_STICKY, so a killed service is not restarted just
		// to get a null intent.
		final String action = intent.getAction();

		// START only brings the service up, which runs onCreate and registers the receivers.
		if (action.equals("com.mivorio.dev706374.app743157.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}

		if (action.equals("com.mivorio.dev706374.app743157.AudioCache.action.SAVE_CACHE")) {
			// Save cache to disk
			String fileName = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
			// An absent or empty name falls back to currentFile; if that is empty too, startSaver
			// receives an empty name and does nothing.
			if ((fileName == null) || (fileName.length() == 0)) {
				// If a filename was not provided in the extra data,
				// then use the one which is currently active.
				if ((currentFile != null) && (currentFile.length()) > 0) {
					fileName = currentFile;
				}
			}
			// With ONLY_IF_CHANGED false the save always starts; with true it starts only when
			// dirty, e.g. modified at 5000 ms and last saved at 4000 ms.
			if (!intent.getBooleanExtra("com.mivorio.dev706374.app743157.extra.ONLY_IF_CHANGED", false) || isDirty()) {
				saveCache(fileName);
			}
			return START_NOT_STICKY;
		}

		if (action.equals("com.mivorio.dev706374.app743157.AudioCache.action.LOAD_CACHE")) {
			// Load cache from disk
			String fileName = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
			// Same fallback as SAVE_CACHE; if both names are empty, loadFile ignores the request.
			if ((fileName == null) || (fileName.length() == 0)) {
				// If a filename was not provided in the extra data,
				// then use the one which is currently active.
				if ((currentFile != null) && (currentFile.length()) > 0) {
					fileName = currentFile;
				}
			}
			loadFile(fileName);
			return START_NOT_STICKY;
		}

		if (action.equals("com.mivorio.dev706374.app743157.AudioCache.action.SET_ITEM")) {
			// SET_ITEM is accepted and returns without acting.
			return START_NOT_STICKY;
		}

		if (action.equals("com.mivorio.dev706374.app743157.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FROM_URI");
			// OVERWRITE becomes forceDownload, which skips the already-in-cache shortcut in
			// download().
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev706374.app743157.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}

		if (action.equals("com.mivorio.dev706374.app743157.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FROM_URI");
			deleteFromCache(fromUri);
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	/**
	 * Shared by all instances and created lazily; startSaver publishes the map here under the same
	 * name that it puts in the saver intent.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	public static void putCacheMap(String filename, AudioCacheMap map) {
		// Empty names are ignored, and a null map removes the entry instead of being stored, since
		// a ConcurrentHashMap rejects null values.
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (map != null) {
			cacheMaps.put(filename, map);
		} else {
			cacheMaps.remove(filename);
		}
	}

	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for an empty name, before the first put, or when nothing is registered
		// under the name.
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

	public void selectCache(String fileName) {
		// fileName must be non-null. Selecting the current file again does nothing; with a current
		// page the old map is kept in the registry and saved before switching without a merge.
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFile)) {
					return;
				}
				if ((currentFile != null) && (currentFile.length() > 0)) {
					// Keep the current cache map, but make a
					// note in the cacheMaps list for later.
					putCacheMap(currentFile, cacheMap);
					saveCache(currentFile);
				} else {
					// With no page active yet, the target map absorbs whatever was collected
					// before any page was chosen, hence merge is true.
					switchCache(fileName, true);
					return;
				}
			}
			// Also reached when cacheMap is null, which switches without a merge.
			switchCache(fileName, false);
		}
	}

	public void mergeCache(String pageId) {
		// pageId must be non-null. The loader is asked to read another page's cache file and fold
		// it into the active map; pages already flagged as missing, and the current page, are
		// skipped.
		if (pageId.length() > 0) {
			if (!isMarkedNotFound(pageId) && !pageId.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev706374.app743157.extra.FILENAME", pageId);
				intent.putExtra("com.mivorio.dev706374.app743157.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Static and given a Context so the loader receiver can call it with the outer instance;
	 * nothing in this class removes the flag once written.
	 */
	private static void markNotFound(Context context, String pageId) {
		if ((pageId != null) && (pageId.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(KEY_NOTFOUND_PREFIX + pageId, true);
					editor.apply();
				}
			}
		}
	}

	private boolean isMarkedNotFound(String filename) {
		// An empty name, or a page never flagged, counts as not missing.
		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean(KEY_NOTFOUND_PREFIX + filename, false);
			}
		}
		return false;
	}

	private boolean isDirty() {
		// Dirty means a change was stamped after the last completed save, e.g. modified at 1200
		// against saved at 1000.
		return lastModifiedTime > lastSavedTime;
	}

	private void saveIfChanged() {
		// Called on destroy and whenever the active-download count falls to zero.
		if (isDirty()) {
			System.currentTimeMillis();
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Unlike saveIfChanged, this saves even when nothing changed.
	 */
	private void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}

	private void startSaver(String fileName, AudioCacheMap map) {
		// Empty names, null maps and a name already being saved are all refused, so a second
		// request during a save of the same file is dropped.
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}
		if ((map == null) || fileName.equals(savingFileName)) {
			return;
		}

		// Start the service which will save the cache map
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the file name; the map travels through the static registry under
		// that name.
		putCacheMap(fileName, map);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.FILENAME", fileName);
		savingFileName = fileName;
		// ContextCompat uses startForegroundService on API 26 and later and startService before
		// that.
		ContextCompat.startForegroundService(this, intent);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheStatus status) {
		// Each holder method below delegates to the active map and, when the map is null, does
		// nothing or returns a neutral value.
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public void setProgress(String fromUri, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, percent);
		}
	}

	@Override
	public CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		// Callers get an empty item rather than null.
		return CacheItem.empty();
	}

	@Override
	public boolean isInCache(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	@Override
	public boolean isDownloaded(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(fromUri);
		}
		return false;
	}

	@Override
	public String getCachedPath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	@Override
	public boolean download(String fromUri) {
		// Plain request: no forced download and no autoplay.
		return download(fromUri, false, false, null);
	}

	@Override
	public boolean download(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already requested or running reports success without a second download or a second
		// count.
		if (isPending(fromUri)) {
			return true;
		}

		if (cacheMap != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				if (!forceDownload) {
					if (cacheMap.isDownloaded(fromUri)) {
						String toPath = cacheMap.getPath(fromUri);
						// A map entry marked downloaded whose file is gone falls through to a
						// fresh download.
						if (new File(toPath).exists()) {
							// The item is already downloaded, so just report the path
							cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
							Intent intent = new Intent();
							intent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", fromUri);
							intent.putExtra("com.mivorio.dev706374.app743157.extra.TO_PATH", toPath);   // Cache file path
							broadcastManager.sendBroadcast(intent);
							return true;
						}
					}
				}
				// Without a network the method returns false and leaves the map unchanged.
				if (NetworkUtils.isAvailable()) {
					// Each download that starts counts one active download and keeps the service in
					// the foreground; the DOWNLOADED, CANCELLED and ERROR handlers decrement the
					// count, and the one that brings it to zero saves and removes the notification.
					Notification notification = getNotificationBuilder().setContentText("").build();
					activeDownloads++;
					// Every download calls startForeground with the same id, so one notification
					// covers all of them.
					startForeground(R.id.audio_download_notification, notification);

					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

					// Make sure that the directory exists
					File dir = new File(cacheMap.getDirectory());
					// The result of mkdirs is not checked; a missing directory would surface as a
					// downloader error.
					dir.mkdirs();   // Ignore errors

					// Generate a new file name
					cacheMap.setFileName(fromUri, cacheMap.generateFileName(fromUri));

					// Start the service which will download the file and update the cache
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev706374.app743157.extra.TO_PATH", cacheMap.getPath(fromUri));
					intent.putExtra("com.mivorio.dev706374.app743157.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", autoplay);
					// The active file name is stamped here so the downloader receiver can later
					// tell whether the active map changed meanwhile.
					intent.putExtra("com.mivorio.dev706374.app743157.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.mivorio.dev706374.app743157.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.mivorio.dev706374.app743157.extra.OVERWRITE", false);

					// Reject responses that are HTML pages instead of audio
					ArrayList<String> badTypes = new ArrayList<String>();
					badTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev706374.app743157.extra.UNACCEPTABLE_MIME_TYPES",
							badTypes);

					// Start the service
					startService(intent);

					// Put it into the pending list
					addPending(fromUri);
					return true;
				}
			}
		}
		return false;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; the PROGRESS handler sets its text and progress bar, and
		// download() resets only the text, to empty.
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as a downloader
		// CANCELLED broadcast, which updates status and counts.
		if (cacheMap != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
				if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
					// Ask the downloader service to cancel this download
					Intent intent = new Intent("com.mivorio.dev706374.app743157.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev706374.app743157.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.mivorio.dev706374.app743157.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
		}
	}

	@Override
	public boolean deleteFromCache(String fromUri) {
		// Needs the active map, a non-empty URI and an available network; only items marked
		// downloaded are touched, and anything else returns false.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable()) {
			if (cacheMap.isDownloaded(fromUri)) {
				final String path = cacheMap.getPath(fromUri);
				if ((path != null) && (path.length() > 0)) {
					if (new File(path).exists()) {
						// The item is already downloaded, so delete it
						// from the file system then forget about it
						new FileDeleteTask(success -> {
							if (success) {
								// The file is no longer in the cache
								cacheMap.setDownloaded(fromUri, false);    // Mark as not downloaded
								cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
								broadcastDeleted(fromUri, path);
							} else {
								// Notify the user that the file was not deleted from the cache
								broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}).execute(path);
						// Returns before the file is actually deleted; the result reaches
						// listeners as DELETED or ERROR.
						return true;
					} else {
						// Just forget about it
						cacheMap.setDownloaded(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
					}
				}
				// Also true for a downloaded item with an empty path, where nothing is changed.
				return true;
			}
		}
		return false;
	}

	/**
	 * Attached to every map made active, so each status change marks the cache dirty, is
	 * re-broadcast as STATUS_CHANGE and is passed to the external listener if one is set.
	 */
	private CacheServiceHolder.StatusListener cacheListener = (fromUri, status) -> {
		// Mark that current cache was modified, so it can
		// be saved at the next opportunity.
		lastModifiedTime = System.currentTimeMillis();

		// Re-broadcast the event to local listeners
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev706374.app743157.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);

		// Pass the status change to the external listener
		if (externalListener != null) {
			externalListener.onStatusChanged(fromUri, status);
		}
	};

	private void switchCache(String filename, boolean merge) {
		// With no registered map, an empty one becomes active at once and a load of the file
		// starts; the merge flag is not used on this path.
		AudioCacheMap newMap = getCacheMap(filename);
		if (newMap == null) {
			// Create a new empty map
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = cacheListener;

			// First add the map to the list
			putCacheMap(filename, cacheMap);

			// Preload the cache for the page
			loadFile(filename);
		} else {
			// A registered map gets this service's listeners before it becomes active, so its
			// changes mark the cache dirty.
			newMap.deletedListener = deleteCallback;
			newMap.statusListener = cacheListener;
			if (merge) {
				if ((cacheMap != null) && (newMap != cacheMap)) {
					// Merge the current map into the loaded one
					newMap.merge(cacheMap);
				}
			}
			cacheMap = newMap;
		}
		// Updated on both paths, so later downloads and loader results are matched against the new
		// name.
		currentFile = filename;
	}

	private void loadFile(String filename) {
		// Null or empty names are ignored, and a name already loading is not requested twice.
		if (filename != null) {
			if (filename.length() > 0) {
				if (!filename.equals(loadingFileName)) {

					// Start the service which will load the cache map for the page
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev706374.app743157.extra.FILENAME", filename);
					// Set before the loader starts, so a second call for the same name is refused
					// while this one runs.
					loadingFileName = filename;
					startService(intent);

					// Now that the new current file is being loaded,
					// there is no need to also remember it as pending.
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Generic error with an empty FILE and no message, used when no details are available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	private void addPending(String fromUri) {
		// The set ignores a duplicate URI, so adding one twice still needs only one removal.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(String fromUri) {
		// Null-safe, so callers need not check whether the set exists.
		return ((pendingDownloads != null) && (fromUri != null) &&
				pendingDownloads.contains(fromUri));
	}

	/**
	 * Sent both for downloads into the active map and for downloads the updater recorded in
	 * another cache file.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		// Inform local listeners that the operation was cancelled
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(String filename, String message) {
		// Let the local listeners know the reason for the error
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev706374.app743157.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reacts only to outcomes for savingFileName; on any outcome it clears that name so the file
	 * can be saved again, and it starts a waiting page load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev706374.app743157.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					// Remember the time that the cache was last saved
					lastSavedTime = System.currentTimeMillis();

					// Re-broadcast the event to local listeners
					Intent newIntent = new Intent();
					newIntent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.mivorio.dev706374.app743157.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(newIntent);
					savingFileName = "";

					// Just in case there was a page waiting to load...
					if ((pendingFile != null) && (pendingFile.length() > 0)) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}

			// Cancelled saves are re-broadcast with the file name, and the modification time is
			// left untouched.
			if ("com.mivorio.dev706374.app743157.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";

					// Just in case there was a page waiting to load...
					if ((pendingFile != null) && (pendingFile.length() > 0)) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev706374.app743157.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					// A failed save is reported as the generic error, without the file name.
					broadcastError();
					savingFileName = "";

					// Just in case there was a page waiting to load...
					if ((pendingFile != null) && (pendingFile.length() > 0)) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loads of the active page and merge loads started by mergeCache, told apart by the
	 * MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev706374.app743157.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
				// A result without a file name cannot be matched to any request and is dropped.
				if ((filename == null) || (filename.length() <= 0)) {
					return;
				}

				// Merge load: the map registered for the other page takes in the active map's
				// entries, then becomes the active map under the current name.
				if (intent.getBooleanExtra("com.mivorio.dev706374.app743157.extra.MERGE_AND_DELETE", false)) {
					boolean ok = false;
					if (filename.length() > 0) {
						if (!filename.equals(currentFile)) {
							AudioCacheMap otherMap = getCacheMap(filename);
							if (otherMap != null) {
								if (otherMap != null) {
									otherMap.deletedListener = deleteCallback;
									otherMap.statusListener = cacheListener;
									if ((otherMap != cacheMap) && (cacheMap != null)) {
										// Merge the current map into the loaded one
										otherMap.merge(cacheMap);
									}
									cacheMap = otherMap;
									// Registered under the current name, so a later lookup or save
									// of the active file finds the merged data.
									putCacheMap(currentFile, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the file is deleted asynchronously and the
								// result is ignored.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask((success) -> {
									}).execute(path);
								}
								// Flagging the page stops mergeCache from requesting it again, and
								// its registry entry is dropped. Example: current "pageB", merging
								// "pageA" leaves A's map active under "pageB", deletes file
								// "pageA" and sets "notfound_pageA".
								markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0)) {
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								}
								ok = true;
							}
						}
					}
					// ok stays false when the page is the current one or has no registered map, so
					// nothing is stamped or broadcast.
					if (ok) {

						// Record the time that the loading operation
						// finished, so that we know when the cache needs to be saved.
						lastModifiedTime = System.currentTimeMillis();

						// Broadcast the event
						broadcastLoaded(filename);
					}
					return;
				}

				// A load that finishes after the user moved to another page is ignored.
				if (filename.equals(currentFile)) {
					// Switch to the new cache
					switchCache(filename, true);

					// Now that the new data has been loaded,
					// there is no need to also remember the file as pending.
					if ((filename != null) && filename.equals(pendingFile)) {
						pendingFile = "";
					}

					// Record the time that the loading operation
					// finished, so that we know when the cache needs to be saved.
					lastModifiedTime = System.currentTimeMillis();

					// Broadcast the event
					broadcastLoaded(filename);
					// Cleared last, so a new loadFile for this name is accepted again only after
					// the result is handled.
					loadingFileName = "";
				}
				return;
			}

			if ("com.mivorio.dev706374.app743157.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
				// Only the load in flight is reported; stale cancellations are dropped.
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}

			if ("com.mivorio.dev706374.app743157.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
				// A merge source that does not exist is flagged instead of reported, so it is not
				// requested again.
				if (intent.getBooleanExtra("com.mivorio.dev706374.app743157.extra.MERGE_AND_DELETE", false)) {
					// Just record the missing item in the preferences
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}

			if ("com.mivorio.dev706374.app743157.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
				// Merge loads fail silently, while loads of the active page report a generic
				// error.
				if (intent.getBooleanExtra("com.mivorio.dev706374.app743157.extra.MERGE_AND_DELETE", false)) {
					// Don't broadcast the error
					return;
				}

				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Every event is ignored unless it was stamped with the active file name or its URI is in the
	 * active map; the DOWNLOADED, CANCELLED and ERROR branches also lower the download count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final String filename = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started under "pageA" and reported after switching to "pageB"
			// gives false, so only a URI also present in B's map is updated.
			final boolean isCurrentFile = (filename != null) && (filename.equals(currentFile));

			if ("com.mivorio.dev706374.app743157.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				if (!isCurrentFile && !cacheMap.contains(fromUri)) {
					return;
				}

				// Path of the file being written
				final String toPath = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.TO_PATH");

				// Update the cache map
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
				// Adding the URI here keeps further download() calls for it from starting a
				// duplicate while it runs.
				addPending(fromUri);

				// Re-broadcast the event to local listeners
				Intent newIntent = new Intent();
				newIntent.setAction("com.mivorio.dev706374.app743157.AudioCache.broadcast.DOWNLOADING");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", fromUri);
				newIntent.putExtra("com.mivorio.dev706374.app743157.extra.TO_PATH", toPath);   // Cache file path
				broadcastManager.sendBroadcast(newIntent);
			}

			if ("com.mivorio.dev706374.app743157.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				// Both the map update here and the forwarding below run when the event is stamped
				// with another file but its URI is also in the active map.
				if (isCurrentFile || cacheMap.contains(fromUri)) {
					final String toPath = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.TO_PATH");

					// Update the cache map
					cacheMap.setDownloaded(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

					// Should the content be auto-played?
					if (intent.getBooleanExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException exception) {
								// The autoplay target is no longer available
							}
						}
					}

					// Must be read before the URI leaves the pending set, since isPending would
					// then be false.
					boolean wasRequested = (isCurrentFile || isPending(fromUri));
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Re-broadcast the event to local listeners
					broadcastDownloaded(fromUri, toPath);

					// Example: two started downloads give a count of 2; the first completion
					// leaves 1 and keeps the notification, and the second brings 0, saves if dirty
					// and removes the notification.
					if (wasRequested) {
						activeDownloads--;
						// Flooring at zero keeps unmatched completions from driving the count
						// negative.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// The download was requested under another cache file, so the updater is asked to
				// record it in that file's map.
				if (!isCurrentFile) {
					final String toPath = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.TO_PATH");
					if ((filename != null) && (filename.length() > 0)) {
						if ((toPath != null) && (toPath.length() > 0)) {
							Intent updaterIntent =
									new Intent("com.mivorio.dev706374.app743157.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);

							// Copy over the extra data
							if (intent != null) {
								// All downloader extras, including the autoplay ones, are copied
								// before the updater's own fields are added.
								updaterIntent.putExtras(intent.getExtras());
							}

							// Append the additional fields
							updaterIntent.putExtra("com.mivorio.dev706374.app743157.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.mivorio.dev706374.app743157.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev706374.app743157.extra.PATH", toPath);

							// Let the updater record the download in the other cache file
							ContextCompat.startForegroundService(
									AudioCacheService.this, updaterIntent);
						}
					}
				}

				return;
			}

			if ("com.mivorio.dev706374.app743157.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				// As in the other branches, events for caches other than the active one are
				// ignored unless the URI is in the active map.
				if (!isCurrentFile && !cacheMap.contains(fromUri)) {
					return;
				}

				// Read the download progress
				final long progressBytes = intent.getLongExtra("com.mivorio.dev706374.app743157.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.mivorio.dev706374.app743157.extra.TOTAL_BYTES", 0);

				// Update the notification text with the file name
				String name = "";
				String toPath = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.TO_PATH");
				if (toPath != null) {
					name = toPath;
					// Keeps only the last path part, e.g. "/cache/audio/abc.mp3" becomes
					// "abc.mp3"; a backslash is tried only when there is no slash.
					int index = name.lastIndexOf('/');
					if (index < 0) {
						index = name.lastIndexOf('\\');
					}
					if (index >= 0) {
						name = name.substring(index + 1);
					}
				}

				// The builder takes ints, so the byte counts are narrowed with (int); a missing
				// TOTAL_BYTES extra gives a maximum of 0.
				Notification notification = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
				// Uses the same id as startForeground, so the foreground notification is updated
				// in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}

			if ("com.mivorio.dev706374.app743157.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				if (!isCurrentFile && !cacheMap.contains(fromUri)) {
					return;
				}

				// Update the cache map
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

				// Only downloads stamped with the active file or still pending are counted down,
				// matching the increment made in download().
				if (isCurrentFile || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}

			if ("com.mivorio.dev706374.app743157.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				if (!isCurrentFile && !cacheMap.contains(fromUri)) {
					return;
				}

				// Update the cache map
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

				String errorMessage = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.ERROR_MESSAGE");
				// A downloader message is passed on with the URI; otherwise the generic error is
				// sent.
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					// Inform local listeners about the error message
					broadcastError(fromUri, errorMessage);
				} else {
					broadcastError();
				}

				if (isCurrentFile || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Follows the updater that records downloads in other cache files; an item still pending here
	 * is removed and its download counted down, because the DOWNLOADED handler skipped it.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev706374.app743157.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.KEY");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}

				final String path = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.PATH");

				// Should the content be auto-played?
				if (intent.getBooleanExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.mivorio.dev706374.app743157.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException exception) {
							// The autoplay target is no longer available
						}
					}
				}

				// Was this one of the pending items which was being
				// waited upon?
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					// Just do a broadcast of the event
					broadcastDownloaded(key, path);
				}
				return;
			}

			if ("com.mivorio.dev706374.app743157.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.KEY");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}
				// Cancelled updates are not broadcast; they only release the pending entry and its
				// count.
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}

			if ("com.mivorio.dev706374.app743157.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.KEY");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}
				// Updater errors, like cancellations, only release the pending entry and its
				// count, with no broadcast.
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
