/*
 * A callback with a single method, so a lambda can serve as the receiver.
 */
package com.mivorio.dev706374.app743157;

/**
 * Receives the tags read by FileMetadataTask or AssetMetadataTask, on the main thread; null when
 * the file could not be read.
 */
public interface TrackInfoCallback {
	void onResult(TrackInfo info);
}
