/*
 * Reads the chosen player type from the default shared preferences, where it is stored by enum
 * name, and falls back to STREAM when nothing is stored.
 */
package com.mivorio.dev706374.app743157;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings.
 */
public class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "player_type";

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
