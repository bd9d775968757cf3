/*
 * Marks one track downloaded in a page's cache file from outside that page, running as a
 * foreground service on the IntentService worker thread. It prefers the live map AudioCacheService
 * holds, so that page's map changes at once. Failing that, it reads the file with
 * AudioCacheLoader.readFile, or starts a fresh map when no file exists. The map is then written
 * back with AudioCacheSaver.writeFile unless the service has been destroyed first.
 */
package com.mivorio.dev706374.app743157;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records extra.KEY as downloaded to extra.PATH in the cache file named by
 * extra.AUDIO_CACHE_FILENAME, another page's cache; the map registered under that name is used if
 * there is one, else the file's. Broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.mivorio.dev706374.app743157.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.PATH");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.readFile(this, fileName) : new AudioCacheMap(null);
			}
			// Only the last path segment is stored, because AudioCacheMap.getPath rebuilds the
			// full path under its shared directory, e.g. /x/audio_cache/ab12cd34.mp3 keeps
			// ab12cd34.mp3.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// With CANCELLED the live map has still been changed in memory; only the write is
			// skipped.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheSaver.writeFile(this, fileName, map);
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev706374.app743157.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
