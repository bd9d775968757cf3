/*
 * Builds a TrackInfo from MediaMetadataRetriever on a background thread, for the first uri only,
 * and passes it to the callback on the main thread, or null when the source can't be read.
 */
package com.mivorio.dev706374.app743157;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, given by its path or a remote url.
 */
public class FileMetadataTask extends MetadataLoader<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public FileMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network urls go through the overload that takes request headers, here an empty map;
			// anything else is read as a local path.
			if (URLUtil.isNetworkUrl(uris[0])) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onResult(info);
	}
}
