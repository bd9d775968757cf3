package com.mivorio.dev706374.app743157;

final class Audio266788$17 implements PlaylistCallback {
	final Audio266788 audio;
	final AudioItem item;
	
	Audio266788$17(Audio266788 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null trackInfo still shows the dialog, with the artist and album fields blanked. Title and
	 * description always come from the item, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onResult(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio266788.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoArtist2 = trackInfo.artist2;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist2 = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio266788.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio266788.access$5500(audio);
		audio.showDialog(2);
	}
}
