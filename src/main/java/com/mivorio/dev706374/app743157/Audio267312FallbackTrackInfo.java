/*
 * Runnable that replaces DIALOG_LOADING with the track details dialog, clearing earlier track info
 * first.
 */
package com.mivorio.dev706374.app743157;

/**
 * Opens DIALOG_TRACK_DETAILS using only the item's title and description. Artist, album, year
 * and Shoutcast fields are always empty.
 */
final class Audio267312FallbackTrackInfo implements Runnable
    {
        private final Audio267312 activity;
        private final AudioItem item;

        Audio267312FallbackTrackInfo(Audio267312 activityIn, AudioItem itemIn)
        {
            activity = activityIn;
            item = itemIn;
        }

        @Override
        public void run()
        {
            activity.removeDialog(Audio267312.DIALOG_LOADING);
            activity.clearTrackInfo();
            // Playback animation is stopped before the fields are filled.
            activity.stopPlaybackAnimation();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.resetTrackInfoScroll();
            // The fields and the showingTrackInfo flag are set before showDialog, so the dialog
            // opens with this item's values.
            activity.showingTrackInfo = true;
            activity.showDialog(Audio267312.DIALOG_TRACK_DETAILS);
        }
    }
