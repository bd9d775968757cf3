package com.mivorio.dev706374.app743157;

/**
 * Used when no track info is available. It shows the same dialog with only the title and
 * description, and blanks the other fields.
 */
final class Audio424475FallbackTrackInfo implements Runnable {
    final Audio424475 val$act;
    final AudioItem val$item;

    Audio424475FallbackTrackInfo(Audio424475 audio424475, AudioItem audioItem) {
        this.val$act = audio424475;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.val$act.removeDialog(3);
        this.val$act.clearTrackInfo();
        this.val$act.stopPlaybackAnimation();
        this.val$act.trackInfoTitle = this.val$item.title;
        this.val$act.trackInfoArtist = "";
        this.val$act.trackInfoAlbum = "";
        this.val$act.trackInfoYear = "";
        this.val$act.trackInfoShoutcast = "";
        this.val$act.trackInfoDescription = this.val$item.description;
        this.val$act.updateTrackInfoViews();
        this.val$act.showingTrackInfo = true;
        this.val$act.showDialog(2);
    }
}
