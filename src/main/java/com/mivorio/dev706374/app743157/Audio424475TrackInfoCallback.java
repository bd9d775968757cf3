/*
 * Turns the TrackInfo result for one item into the activity's track info state. A null result
 * still opens the dialog, with artist, album and year left blank.
 */
package com.mivorio.dev706374.app743157;

/**
 * Fills the activity's track info fields for the bound item from the fetched info, removes the
 * progress dialog, then shows the track info dialog.
 */
final class Audio424475TrackInfoCallback implements TrackInfoCallback {
    final Audio424475 activity;
    final AudioItem item;

    Audio424475TrackInfoCallback(Audio424475 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        this.activity.removeDialog(Audio424475.DIALOG_TRACK_INFO_PROGRESS);
        // clearTrackInfo runs before any field is written, so the assignments below are the values
        // left in place.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null info is not treated as an error here, because the item's title and description
        // still fill the dialog.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Blanked on every path of this callback, since only the TrackInfo fields are filled here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // Unlike the fallback Runnable, this path stops the playback animation only after the
        // fields are set, just before the dialog opens.
        this.activity.stopPlaybackAnimation();
        this.activity.showDialog(Audio424475.DIALOG_TRACK_INFO);
    }
}
