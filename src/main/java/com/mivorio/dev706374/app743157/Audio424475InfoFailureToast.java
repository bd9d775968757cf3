package com.mivorio.dev706374.app743157;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio424475InfoFailureToast implements Runnable {
    final Audio424475 val$act;

    Audio424475InfoFailureToast(Audio424475 audio424475) {
        this.val$act = audio424475;
    }

    @Override
    public final void run() {
        this.val$act.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.val$act, R.string.unable_to_get_track_info, 1).show();
    }
}
