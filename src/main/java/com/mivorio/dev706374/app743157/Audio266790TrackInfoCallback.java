package com.mivorio.dev706374.app743157;

//Show the track info dialog with the built-in metadata
    final class Audio266790TrackInfoCallback implements PlaylistCallback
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
            // Dialog 3 is removed and old fields are cleared before new values are set, so nothing
            // from a previous track remains.
            activity.removeDialog(3);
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
			activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.stopPlaybackAnimation();
            // The views are updated before showDialog(2), so the dialog opens with the new values.
            activity.showDialog(2);
		}
	}
