package com.mivorio.dev706374.app743157;

/**
 * Opens the track details dialog using only the item's title and description. Artist, album,
 * year and Shoutcast fields are always empty.
 */
final class Audio266790FallbackTrackInfo implements Runnable
    {
        private final Audio266790 activity;
        private final AudioItem item;

        Audio266790FallbackTrackInfo(Audio266790 activityIn, AudioItem itemIn)
        {
            activity = activityIn;
            item = itemIn;
        }

        @Override
        public void run()
        {
            activity.removeDialog(Audio266790.DIALOG_LOADING);
            activity.clearTrackInfo();
            activity.stopPlaybackAnimation();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(Audio266790.DIALOG_TRACK_DETAILS);
        }
    }
