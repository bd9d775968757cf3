/*
 * A Runnable bound to one Audio424748 screen that ends a track info request that produced nothing.
 */
package com.mivorio.dev706374.app743157;

import android.widget.Toast;

final class Audio424748InfoFailureToast
    implements Runnable
{
    final Audio424748 owner;

    Audio424748InfoFailureToast(final Audio424748 owner)
    {
        this.owner = owner;
    }

    /**
     * Closes dialog 3 and tells the user that track info could not be fetched.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The screen serves as the Context for the toast, and the text comes from the
        // unable_to_get_track_info resource.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
