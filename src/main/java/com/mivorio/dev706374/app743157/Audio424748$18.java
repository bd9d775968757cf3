package com.mivorio.dev706374.app743157;

final class Audio424748$18
    implements Runnable
{
    final Audio424748 owner;
    final AudioItem item;

    Audio424748$18(final Audio424748 owner, AudioItem item)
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
        Audio424748.access$5300(owner);
        Audio424748.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoYear = "";
        owner.infoDescription = item.description;
        Audio424748.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
