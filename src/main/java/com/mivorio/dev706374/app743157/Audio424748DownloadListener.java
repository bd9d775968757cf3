package com.mivorio.dev706374.app743157;

final class Audio424748DownloadListener
    implements RemoteMetadataTask.DownloadListener2
{
    final Audio424748 owner;
    final AudioItem item;

    Audio424748DownloadListener(final Audio424748 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Only error codes -3 and -1 store the url in lastBad7Html. Any other code is ignored.
     */
    @Override
    public final void onError(final String ua, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBad7Html = ua;
        }
    }

    @Override
    public final void onInfo(final ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }
}
