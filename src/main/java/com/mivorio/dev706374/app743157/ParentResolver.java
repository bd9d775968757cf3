/*
 * Reads the app's label resource from its ApplicationInfo and turns a string resource id into
 * text.
 */
package com.mivorio.dev706374.app743157;

import android.content.Context;

/**
 * Names the app a page belongs to, for texts such as "Listening to …".
 */
public class ParentResolver {
	/** The string resource of the app's name. */
	public static int resolve(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int nameId) {
		return context.getString(nameId);
	}
}
