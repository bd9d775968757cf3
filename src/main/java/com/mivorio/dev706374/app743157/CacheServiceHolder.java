package com.mivorio.dev706374.app743157;

import android.app.PendingIntent;

/**
 * What a bound caller gets from AudioCacheService.
 */
public interface CacheServiceHolder {
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}

	void setStatus(String fileName, CacheItem.CacheStatus status);

	void setDownloaded(String fileName, boolean downloaded);

	void setProgress(String fileName, int percent);

	CacheItem getItem(String fileName);

	boolean isInCache(String fileName);

	boolean isDownloaded(String fileName);

	String getCachedPath(String fromUri);

	boolean download(String fromUri);

	boolean download(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	boolean deleteFromCache(String fromUri);
}
