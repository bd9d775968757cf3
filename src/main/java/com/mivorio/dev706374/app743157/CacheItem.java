/*
 * Holds one track's cache record as plain public fields, starting at NONE, not downloaded, an
 * empty file name and zero progress; copy() hands back a separate record, so changing it leaves
 * the original as it was.
 */
package com.mivorio.dev706374.app743157;

/**
 * What the cache knows of one track: its status, whether its file is complete, the file's name
 * inside the cache directory, and the progress a page recorded for it.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;
	public boolean downloaded;
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.downloaded = downloaded;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}
