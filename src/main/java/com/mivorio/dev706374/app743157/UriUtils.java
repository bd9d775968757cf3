package com.mivorio.dev706374.app743157;

import android.net.Uri;

/**
 * Tidies a link before it is handed to another app.
 */
public class UriUtils {
	/** Drops white space and control characters; the code tells which caller asks. */
	public static Uri sanitize(Uri uri, int code) {
		return Uri.parse(uri.toString().replaceAll("[\\s\\p{Cntrl}]", ""));
	}

	public static Uri normalize(Uri uri) {
		return sanitize(uri, 0).normalizeScheme();
	}
}
