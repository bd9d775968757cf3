package com.mivorio.dev706374.app743157;

/**
 * Passes stream info for one item to the outer screen and records the stream's url for some
 * download errors.
 */
final class Audio424749DownloadListener implements RemoteMetadataTask.DownloadListener2
{
	final Audio424749 outer;
	final AudioItem item;

	Audio424749DownloadListener(Audio424749 this$0, AudioItem val$item)
	{
		outer = this$0;
		item = val$item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error)
	{
		// keep the url only for error codes -3 and -1
		if((error == -3)
				|| (error == -1))
		{
			// Other error codes leave the previously stored url in place.
			outer.lastBadHtml = url;
		}
	}
}
