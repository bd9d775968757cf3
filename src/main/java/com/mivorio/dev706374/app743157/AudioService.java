package com.mivorio.dev706374.app743157;

/** Minimal stand-in until the full AudioService (branch issue3-service) is merged. */
public class AudioService {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static volatile Playlist cachedPlaylist;

	public static void onPlaylistLoaded(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		cachedPlaylist = playlist;
	}
}
