/*
 * Declares the calls a bound client makes on the cache, each keyed by the track's source uri:
 * setters record status, completion and percent, queries read an item or its path, and download,
 * cancel and delete act on its file.
 */
package com.mivorio.dev706374.app743157;

import android.app.PendingIntent;

/**
 * What a bound caller gets from AudioCacheService.
 */
public interface CacheServiceHolder {
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}

	void setStatus(String fromUri, CacheItem.CacheStatus status);

	void setDownloaded(String fromUri, boolean downloaded);

	void setProgress(String fromUri, int percent);

	CacheItem getItem(String fromUri);

	boolean isInCache(String fromUri);

	boolean isDownloaded(String fromUri);

	String getCachedPath(String fromUri);

	boolean download(String fromUri);

	boolean download(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	boolean deleteFromCache(String fromUri);
}
