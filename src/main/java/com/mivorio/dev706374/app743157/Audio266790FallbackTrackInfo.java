package com.mivorio.dev706374.app743157;

/**
 * Opens dialog 2 using only the item's title and description. Artist, album, year and Shoutcast
 * fields are always empty.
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
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.stopPlaybackAnimation();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
