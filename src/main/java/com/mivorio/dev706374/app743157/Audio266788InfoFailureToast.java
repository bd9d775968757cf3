package com.mivorio.dev706374.app743157;

import android.widget.Toast;

final class Audio266788InfoFailureToast implements Runnable {
	final Audio266788 audio;
	
	Audio266788InfoFailureToast(Audio266788 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
