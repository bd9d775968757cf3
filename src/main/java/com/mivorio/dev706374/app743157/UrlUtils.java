/*
 * Stateless checks on a link's scheme, plus helpers to show or tidy a link; requiresExternalApp
 * compares the scheme case-sensitively, while isWebUrl ignores case.
 */
package com.mivorio.dev706374.app743157;

import android.net.Uri;

/**
 * What Custompage756055 asks of a link before routing it.
 */
public class UrlUtils {
	private static final int DISPLAY_LENGTH = 50;

	/** The app's own scheme is always handed to another app. */
	public static boolean requiresExternalApp(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** A link the WebView loads itself. */
	public static boolean isWebUrl(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
	}

	public static String displayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	public static String shortenForDisplay(String text) {
		// A 60-character text keeps its first 49 characters plus the ellipsis, so the result is
		// exactly DISPLAY_LENGTH long.
		return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** A tel: uri with the number's separators (spaces, dashes, dots, brackets) dropped. */
	public static Uri cleanPhoneUri(Uri uri) {
		// For example, tel:(012) 345-6789 becomes tel:0123456789, while plus, star, hash and the
		// p, w, comma and semicolon pause characters are kept.
		return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;pPwW]", ""));
	}
}
