/*
 * Runnable for Audio266788 that swaps the download dialog for the track info dialog when only the
 * item's own fields can be shown.
 */
package com.mivorio.dev706374.app743157;

/**
 * Shows the dialog with only the item's title and description; every other track field is blanked.
 */
final class Audio266788FallbackTrackInfo implements Runnable {
	final Audio266788 audio;
	final AudioItem item;
	
	Audio266788FallbackTrackInfo(Audio266788 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// The download dialog is removed first, so it never stays up behind the info dialog.
		audio.removeDialog(Audio266788.DOWNLOAD_HTML_DIALOG_ID);
		audio.clearTrackInfo();
		audio.stopPlaybackAnimation();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.resetTrackInfoScroll();
		// Set before showDialog, so anything that reads the flag while the dialog is prepared sees
		// it true.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio266788.TRACK_INFO_DIALOG_ID);
	}
}
