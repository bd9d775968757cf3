/*
 * Wraps the platform view and send-to intents: one method reports a missing handler as false, one
 * lets the exception through, and one only builds the intent.
 */
package com.mivorio.dev706374.app743157;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends a link to the app that takes it.
 */
public class IntentUtils {
	/** False when no app takes the uri. */
	public static boolean tryOpenUri(Activity activity, Uri uri) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Throws ActivityNotFoundException when no app takes the url. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that isn't an Activity needs FLAG_ACTIVITY_NEW_TASK,
		// since there is no task for it to join.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** An sms or smsto link opens a message to its number. */
	public static Intent buildIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
