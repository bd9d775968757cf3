/*
 * Runnable that closes Audio266788's download dialog and shows a long unable_to_get_track_info
 * toast in its place.
 */
package com.mivorio.dev706374.app743157;

import android.widget.Toast;

final class Audio266788InfoFailureToast implements Runnable {
	final Audio266788 audio;
	
	Audio266788InfoFailureToast(Audio266788 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio266788.DOWNLOAD_HTML_DIALOG_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
