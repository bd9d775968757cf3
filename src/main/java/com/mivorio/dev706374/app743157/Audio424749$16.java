package com.mivorio.dev706374.app743157;

/**
 * Passes stream info for one item to the outer screen and records the response body for some
 * download errors.
 */
final class Audio424749$16 implements ShoutcastDownloader.DownloadListener2
{
	final Audio424749 outer;
	final AudioItem item;

	Audio424749$16(Audio424749 this$0, AudioItem val$item)
	{
		outer = this$0;
		item = val$item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		Audio424749.access$3300(outer, item, info);
	}

	@Override
	public final void onError(String content, int error)
	{
		// keep the returned content only for error codes -3 and -1
		if((error == -3)
				|| (error == -1))
		{
			// Other error codes leave the previously stored content in place.
			outer.lastBadHtml = content;
		}
	}
}
