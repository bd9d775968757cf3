package com.mivorio.dev706374.app743157;

/**
 * Fills the activity's track info fields for the bound item from the fetched info, removes dialog
 * 3, then shows dialog 2.
 */
final class Audio424475$17 implements PlaylistCallback {
    final Audio424475 val$act;
    final AudioItem val$item;

    Audio424475$17(Audio424475 audio424475, AudioItem audioItem) {
        this.val$act = audio424475;
        this.val$item = audioItem;
    }

    @Override
    public final void a(TrackInfo info) {
        this.val$act.removeDialog(3);
        Audio424475.access$5300(this.val$act);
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
        Audio424475.access$5100(this.val$act);
        this.val$act.showingTrackInfo = true;
        Audio424475.access$5500(this.val$act);
        this.val$act.showDialog(2);
    }
}
