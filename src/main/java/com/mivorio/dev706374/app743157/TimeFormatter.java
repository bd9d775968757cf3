/*
 * Turns milliseconds into minutes and seconds by truncation: 61999 ms gives "1:01", and one hour
 * gives "60:00".
 */
package com.mivorio.dev706374.app743157;

import java.util.Locale;

/**
 * Formats a playback time for the time displays.
 */
public class TimeFormatter {
	/** Milliseconds as "m:ss"; minutes are not wrapped into hours. */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
