package com.mivorio.dev706374.app743157;

import android.widget.Toast;

//Remove dialog, showtoast
    final class Audio267312InfoFailureToast implements Runnable
    {
        private final Audio267312 activity;

        Audio267312InfoFailureToast(Audio267312 activityIn)
        {
            activity = activityIn;
        }

        @Override
        public void run()
        {
            // DIALOG_LOADING is removed before the long toast is shown. The activity also serves as
            // the toast's context.
            activity.removeDialog(Audio267312.DIALOG_LOADING);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
