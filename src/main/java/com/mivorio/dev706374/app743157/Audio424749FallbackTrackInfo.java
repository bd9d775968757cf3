/*
 * A Runnable bound to one Audio424749 screen and item that opens the track info dialog when no
 * track data is available.
 */
package com.mivorio.dev706374.app743157;

final class Audio424749FallbackTrackInfo implements Runnable
{
	final Audio424749 outer;
	final AudioItem item;

	Audio424749FallbackTrackInfo(Audio424749 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
   
	/**
	 * Shows the info dialog with only the item's title and description, clearing every other field
	 * from earlier items.
	 */
	@Override
	public final void run()
	{
		// The getting-metadata dialog is removed and metadataLoaderReset runs before the fields
		// are written, so the values below are what the dialog shows.
		outer.removeDialog(Audio424749.DIALOG_GETTING_METADATA);
		outer.metadataLoaderReset();
		outer.stopPlaybackAnimation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		// The flag is set before showDialog, so code run while the dialog is built already sees it
		// as true.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio424749.DIALOG_TRACK_INFO);
	}
}
