package com.mivorio.dev706374.app743157;

final class Audio424749FallbackTrackInfo implements Runnable
{
	final Audio424749 outer;
	final AudioItem item;

	Audio424749FallbackTrackInfo(Audio424749 this$0, AudioItem val$item)
	{
		outer = this$0;
		item = val$item;
	}
   
	/**
	 * Shows the info dialog with only the item's title and description, clearing every other field
	 * from earlier items.
	 */
	@Override
	public final void run()
	{
		// 3 is the progress dialog
		outer.removeDialog(3);
		outer.metadataLoaderReset();
		outer.stopPlaybackAnimation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// 2 is the track info dialog
		outer.showDialog(2);
	}
}
