/*
 * Writes straight into the activity's track info fields and then opens the track info dialog,
 * ending the playback animation before any field is set.
 */
package com.mivorio.dev706374.app743157;

/**
 * Used when no track info is available. It shows the same dialog with only the title and
 * description, and blanks the other fields.
 */
final class Audio424475FallbackTrackInfo implements Runnable {
    final Audio424475 activity;
    final AudioItem item;

    Audio424475FallbackTrackInfo(Audio424475 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog goes first, so it is not left open under the info dialog.
        this.activity.removeDialog(Audio424475.DIALOG_TRACK_INFO_PROGRESS);
        this.activity.clearTrackInfo();
        this.activity.stopPlaybackAnimation();
        // These writes come after clearTrackInfo, so whatever it resets is replaced by these
        // values.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // The flag is set before showDialog, so any code run while the dialog is built already
        // sees it as true.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio424475.DIALOG_TRACK_INFO);
    }
}
