/*
 * Answers three yes/no checks from the ConnectivityManager reached through AppContext and from the
 * cache directory; isDownloadAllowed builds on isAvailable, so both a metered network and no
 * network block downloads of queued tracks.
 */
package com.mivorio.dev706374.app743157;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager)AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True while the device has a connected network.
	 */
	public static boolean isAvailable() {
		ConnectivityManager manager = connectivity();
		// A null manager and no active network both count as unavailable.
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}

	/**
	 * True when the cache directory in app storage exists or can be made, so cached files can be
	 * kept and played.
	 */
	public static boolean isCacheUsable() {
		File dir = AudioCacheMap.directory();
		// isDirectory() is tried first so an existing directory isn't made again; mkdirs() also
		// creates missing parents and returns false when creation fails.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Queued tracks are downloaded on their own only over a connected network that is not metered.
	 */
	public static boolean isDownloadAllowed() {
		return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(connectivity());
	}
}
