/*
 * Ad entry points that Audio267312 calls from onCreate, onDelayedAdLoad and onRestart. Both
 * methods have empty bodies, so those calls change no view.
 */
package com.mivorio.dev706374.app743157;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the container
 * (which may be null) as it is.
 */
public class AdHelper {
	public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdConfig config) {
	}

	public static void refresh() {
	}
}
