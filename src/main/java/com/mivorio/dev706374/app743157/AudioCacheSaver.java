/*
 * Persists a registered cache map on the IntentService worker thread while running as a foreground
 * service, then reports by local broadcast with only the file name attached. onCreate calls
 * startForeground with the shared notification, which AudioCacheUpdater also uses, together with
 * writeFile. The map is fetched from AudioCacheService when the request is handled, so the file
 * gets whatever state the map holds at that moment.
 */
package com.mivorio.dev706374.app743157;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under extra.FILENAME to that file in app storage and
 * broadcasts SAVED; ERROR when there is no such map or the write fails, CANCELLED when the service
 * is torn down first.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started as foreground services; the channel is the one
	 * AudioCacheService creates.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_updating_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE makes openFileOutput replace the file's contents rather than append to
		// them. The stream is closed even when write throws.
		OutputStream out = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
		try {
			map.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, notification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "SAVED";
		// Cancellation takes precedence over a missing map and is checked only before the write
		// starts; a write already under way runs to its end.
		if (cancelled) {
			result = "CANCELLED";
		} else if (map == null) {
			result = "ERROR";
		} else {
			try {
				writeFile(this, fileName, map);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev706374.app743157.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev706374.app743157.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
