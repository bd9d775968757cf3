/*
 * Holds the six numbers and the title parsed from one status line; all fields are final, so an
 * instance never changes after RemoteMetadataTask.parse builds it.
 */
package com.mivorio.dev706374.app743157;

/**
 * One reading of a SHOUTcast server's status page (/7.html).
 */
public class ShoutcastInfo {
	/**
	 * The all-zero reading with an empty title that onPostExecute hands out on failure; because it
	 * is shared, it is recognised by identity, not by its values.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The pages compare against this instance by reference: it means "no stream data".
	 */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
