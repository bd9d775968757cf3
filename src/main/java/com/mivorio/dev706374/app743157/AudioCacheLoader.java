/*
 * Loads one page's cache map from app storage on the IntentService worker thread, hands it to
 * AudioCacheService, then reports the outcome by local broadcast. onHandleIntent first checks that
 * the file exists. It then reads the file through readFile, which AudioCacheUpdater also uses. It
 * registers the map only if onDestroy has not set the cancelled flag meanwhile.
 */
package com.mivorio.dev706374.app743157;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by extra.FILENAME from app storage, registers the map under that name
 * with AudioCacheService.putCacheMap and broadcasts LOADED; or FILE_NOT_FOUND, ERROR, or CANCELLED
 * when the service is torn down meanwhile. The request's extras (MERGE_AND_DELETE among them) go
 * back with the broadcast.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * onDestroy sets this on the main thread and the worker thread reads it, hence volatile. It is
	 * checked only after the read, so a cancelled load still reads the whole file before dropping
	 * the map.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
		if (!getFileStreamPath(fileName).exists()) {
			broadcast(intent, "FILE_NOT_FOUND");
			return;
		}
		AudioCacheMap map;
		try {
			map = readFile(this, fileName);
		} catch (IOException e) {
			broadcast(intent, "ERROR");
			return;
		}
		if (cancelled) {
			broadcast(intent, "CANCELLED");
			return;
		}
		AudioCacheService.putCacheMap(fileName, map);
		broadcast(intent, "LOADED");
	}

	static AudioCacheMap readFile(Context context, String fileName) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(context.getFileStreamPath(fileName)));
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The action ends in the result word, e.g. ...AudioCacheLoader.broadcast.LOADED. The copied
	 * extras tell a receiver which request and which file the broadcast answers.
	 */
	private void broadcast(Intent request, String result) {
		Intent intent = new Intent("com.mivorio.dev706374.app743157.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
