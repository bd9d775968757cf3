/*
 * A Runnable bound to one Audio424748 screen and item that builds the track info dialog when no
 * track data can be shown.
 */
package com.mivorio.dev706374.app743157;

final class Audio424748FallbackTrackInfo
    implements Runnable
{
    final Audio424748 owner;
    final AudioItem item;

    Audio424748FallbackTrackInfo(final Audio424748 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Used when no track info is available. Title and description come from the item, and every
     * other info field is blanked.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The fields are written after clearTrackInfo and stopPlaybackAnimation, so whatever those
        // reset is then replaced by the values below.
        owner.clearTrackInfo();
        owner.stopPlaybackAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so code run while the dialog is built already sees
        // it as true.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
