/*
 * A Runnable bound to one Audio424749 screen that ends a failed metadata request.
 */
package com.mivorio.dev706374.app743157;

import android.widget.Toast;

final class Audio424749InfoFailureToast implements Runnable
{
	final Audio424749 outer;

	Audio424749InfoFailureToast(Audio424749 activity)
	{
		outer = activity;
	}
   
	/**
	 * Closes the progress dialog and tells the user the track info could not be fetched.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(Audio424749.DIALOG_GETTING_METADATA);

		// The screen serves as the Context for the toast, and LENGTH_LONG keeps the message
		// visible longer than a short toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
