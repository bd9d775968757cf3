package com.mivorio.dev706374.app743157;

/**
 * Fills the activity's track info fields for the bound item from the fetched info, removes dialog
 * 3, then shows dialog 2.
 */
final class Audio424475TrackInfoCallback implements PlaylistCallback {
    final Audio424475 val$act;
    final AudioItem val$item;

    Audio424475TrackInfoCallback(Audio424475 audio424475, AudioItem audioItem) {
        this.val$act = audio424475;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        this.val$act.removeDialog(3);
        this.val$act.clearTrackInfo();
        this.val$act.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.val$act.trackInfoArtist = info.artist;
            this.val$act.trackInfoAlbum = info.album;
            this.val$act.trackInfoYear = info.year;
        } else {
            this.val$act.trackInfoArtist = "";
            this.val$act.trackInfoAlbum = "";
            this.val$act.trackInfoYear = "";
        }
        this.val$act.trackInfoShoutcast = "";
        this.val$act.trackInfoDescription = this.val$item.description;
        this.val$act.updateTrackInfoViews();
        this.val$act.showingTrackInfo = true;
        this.val$act.stopPlaybackAnimation();
        this.val$act.showDialog(2);
    }
}
