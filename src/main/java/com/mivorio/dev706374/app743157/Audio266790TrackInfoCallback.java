package com.mivorio.dev706374.app743157;

//Show the track info dialog with the built-in metadata
    final class Audio266790TrackInfoCallback implements TrackInfoCallback
    {
        private final Audio266790 activity;
        private final AudioItem item;

        Audio266790TrackInfoCallback(Audio266790 activityIn, AudioItem itemIn)
        {
            activity = activityIn;
            item = itemIn;
        }

        @Override
		public void onResult(final TrackInfo tag)
		{
            // The loading dialog is removed and the pending lookup dropped. Every field is then
            // overwritten, so nothing from a previous track remains.
            activity.removeDialog(Audio266790.DIALOG_LOADING);
            activity.clearTrackInfo();
            activity.trackInfoTitle = item.title;
            // A null tag still opens the dialog, with artist, album and year set to empty strings.
            if (tag != null)
            {
                activity.trackInfoArtist = tag.artist;
                activity.trackInfoAlbum = tag.album;
                activity.trackInfoYear = tag.year;
            }
            else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
			activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.stopPlaybackAnimation();
            // The fields are set before showDialog, so the dialog opens with the new values.
            activity.showDialog(Audio266790.DIALOG_TRACK_DETAILS);
		}
	}
