/*
 * Keeps one Audio424749 screen and one item fixed for a fetch, so both callbacks act on the same
 * pair.
 */
package com.mivorio.dev706374.app743157;

/**
 * Passes stream info for one item to the outer screen and records the stream's url for some
 * download errors.
 */
final class Audio424749DownloadListener implements RemoteMetadataTask.DownloadListener
{
	final Audio424749 outer;
	final AudioItem item;

	Audio424749DownloadListener(Audio424749 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info)
	{
		// The info is passed on unchanged with the bound item, and this listener does no checks of
		// its own.
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error)
	{
		if((error == RemoteMetadataTask.ERROR_CONNECTION)
				|| (error == RemoteMetadataTask.ERROR_NOT_STATUS))
		{
			// Other error codes leave the previously stored url in place.
			outer.lastBadHtml = url;
		}
	}
}
