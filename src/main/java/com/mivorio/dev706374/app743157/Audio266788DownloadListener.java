/*
 * Receives the outcome of a RemoteMetadataTask for one item on behalf of Audio266788. A parsed
 * result goes to showTrackInfo together with the item. A connection or non-status failure stores
 * the url in the activity's lastBadHtml.
 */
package com.mivorio.dev706374.app743157;

final class Audio266788DownloadListener implements RemoteMetadataTask.DownloadListener {
	final Audio266788 audio;
	final AudioItem item;
	
	Audio266788DownloadListener(Audio266788 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only ERROR_CONNECTION and ERROR_NOT_STATUS record the url as lastBadHtml. Any other error code is ignored.
		if (responseCode == RemoteMetadataTask.ERROR_CONNECTION || responseCode == RemoteMetadataTask.ERROR_NOT_STATUS)
			audio.lastBadHtml = url;
	}
}
