/*
 * Reads the tags of one asset in the background and hands a TrackInfo, or null on failure, to the
 * callback in onPostExecute. The retriever and the descriptor are released whatever the outcome.
 */
package com.mivorio.dev706374.app743157;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; the descriptor is closed when read.
 */
public class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read; Audio267312 passes exactly one.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the asset's bytes inside the descriptor, because an
			// asset in the package is not a file of its own.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Any runtime failure, such as an unreadable format, yields null, and the callback
			// receives that null.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
			try {
				file.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onResult(info);
	}
}
