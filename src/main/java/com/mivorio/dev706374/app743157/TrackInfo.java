/*
 * Reads four tags once, at construction, from a MediaMetadataRetriever the caller has already
 * pointed at a source; no reference to the retriever is kept.
 */
package com.mivorio.dev706374.app743157;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file lacks is an empty string.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A null from extractMetadata, meaning the file lacks the tag, becomes an empty string, so
		// no field is ever null.
		return value != null ? value : "";
	}
}
