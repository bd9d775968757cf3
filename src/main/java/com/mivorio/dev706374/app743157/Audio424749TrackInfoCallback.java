/*
 * Turns the TrackInfo result for one Audio424749 item into the screen's track info state. It
 * follows the same order as the fallback Runnable, except that the playback animation stops last.
 */
package com.mivorio.dev706374.app743157;

final class Audio424749TrackInfoCallback implements TrackInfoCallback
{
	final Audio424749 outer;
	final AudioItem item;
   
	Audio424749TrackInfoCallback(Audio424749 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
   
	/**
	 * Fills the track info fields for the item, clearing artist, album and year when no track data
	 * came back, then replaces the progress dialog with the info dialog.
	 */
	@Override
	public final void onResult(TrackInfo track)
	{
		outer.removeDialog(Audio424749.DIALOG_GETTING_METADATA);
		// metadataLoaderReset runs before any field is written, so these assignments are what the
		// dialog shows.
		outer.metadataLoaderReset();
		outer.trackInfoTitle = item.title;

		// A null track still opens the dialog, and only the three track fields fall back to empty
		// strings.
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
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// The animation stops only after every field is set, right before the dialog is shown.
		outer.stopPlaybackAnimation();
		outer.showDialog(Audio424749.DIALOG_TRACK_INFO);
	}
}
