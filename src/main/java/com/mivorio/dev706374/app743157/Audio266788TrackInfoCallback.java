/*
 * Callback that turns the tags read for one Audio266788 item into the activity's track info
 * fields. It closes the download dialog and then opens the track info dialog.
 */
package com.mivorio.dev706374.app743157;

final class Audio266788TrackInfoCallback implements TrackInfoCallback {
	final Audio266788 audio;
	final AudioItem item;
	
	Audio266788TrackInfoCallback(Audio266788 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null trackInfo still shows the dialog, with the artist, album and year fields blanked. Title and
	 * description always come from the item, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onResult(TrackInfo trackInfo) {
		audio.removeDialog(Audio266788.DOWNLOAD_HTML_DIALOG_ID);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll offset is reset so the new info opens at its top.
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		// The time animation is stopped only after every field is set, just before the dialog
		// opens.
		audio.stopPlaybackAnimation();
		audio.showDialog(Audio266788.TRACK_INFO_DIALOG_ID);
	}
}
