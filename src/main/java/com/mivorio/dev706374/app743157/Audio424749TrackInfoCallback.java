package com.mivorio.dev706374.app743157;

final class Audio424749TrackInfoCallback implements PlaylistCallback
{
	final Audio424749 outer;
	final AudioItem item;
   
	Audio424749TrackInfoCallback(Audio424749 this$0, AudioItem val$item)
	{
		outer = this$0;
		item = val$item;
	}
   
	/**
	 * Fills the track info fields for the item, clearing artist, album and year when no track data
	 * came back, then replaces the progress dialog with the info dialog.
	 */
	@Override
	public final void onResult(TrackInfo track)
	{
		// 3 is the progress dialog
		outer.removeDialog(3);
		outer.metadataLoaderReset();
		outer.trackInfoTitle = item.title;

		if(track != null)
		{
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Always cleared so a previous stream's value is not shown for this item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.stopPlaybackAnimation();
		// 2 is the track info dialog
		outer.showDialog(2);
	}
}
