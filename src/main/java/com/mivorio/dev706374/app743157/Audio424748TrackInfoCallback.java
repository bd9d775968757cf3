/*
 * Fills the Audio424748 screen's track info fields from the TrackInfo result for one item, then
 * shows dialog 2. It follows the same steps as the fallback Runnable but keeps artist, album and
 * year when info is present.
 */
package com.mivorio.dev706374.app743157;

final class Audio424748TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio424748 owner;
    final AudioItem item;

    Audio424748TrackInfoCallback(final Audio424748 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo info) {
        owner.removeDialog(3);
        // clearTrackInfo runs before the writes below, so those writes are the values left in
        // place.
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;

        // Without track info, artist, album and year are blanked so values from an earlier item
        // do not carry over. The SHOUTcast status is always cleared, and title and description
        // come from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Here the animation stops after the fields are set, just before the dialog opens, while
        // the fallback Runnable stops it first.
        owner.stopPlaybackAnimation();
        owner.showDialog(2);
    }
}
