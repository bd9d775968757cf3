/*
 * Runs as a Runnable against one activity to end a failed track info request.
 */
package com.mivorio.dev706374.app743157;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio424475InfoFailureToast implements Runnable {
    final Audio424475 activity;

    Audio424475InfoFailureToast(Audio424475 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the toast, so no progress dialog stays up once the
        // error message appears.
        this.activity.removeDialog(Audio424475.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
