/*
 * Finds the running application object by calling ActivityThread.currentApplication through
 * reflection, so no Context has to be passed in. Any reflection failure is rethrown as
 * IllegalStateException.
 */
package com.mivorio.dev706374.app743157;

import android.content.Context;

/**
 * The application context for the static helpers that are called without one (NetworkUtils, the
 * cache directory of AudioCacheMap).
 */
final class AppContext {
	private AppContext() {
	}

	static Context get() {
		try {
			return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("No application context", e);
		}
	}
}
