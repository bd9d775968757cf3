package com.mivorio.dev706374.app743157;

final class Audio424748$17
    implements PlaylistCallback
{
    final Audio424748 owner;
    final AudioItem item;

    Audio424748$17(final Audio424748 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        Audio424748.access$5300(owner);
        owner.infoTitle = item.title;

        // Without track info, artist, album and genre are blanked so values from an earlier item
        // do not carry over. Year is always cleared, and title and description come from the item.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        owner.infoYear = "";
        owner.infoDescription = item.description;
        Audio424748.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio424748.access$5500(owner);
        owner.showDialog(2);
    }
}
