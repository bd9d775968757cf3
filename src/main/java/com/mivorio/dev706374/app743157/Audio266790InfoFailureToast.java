package com.mivorio.dev706374.app743157;

import android.widget.Toast;

//Remove dialog, showtoast
    final class Audio266790InfoFailureToast implements Runnable
    {
        private final Audio266790 activity;

        Audio266790InfoFailureToast(Audio266790 activityIn)
        {
            activity = activityIn;
        }

        @Override
        public void run()
        {
            // The loading dialog is removed before the long toast is shown. The activity also
            // serves as the toast's context.
            activity.removeDialog(Audio266790.DIALOG_LOADING);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
