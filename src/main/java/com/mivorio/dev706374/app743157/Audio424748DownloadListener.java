/*
 * Links one remote metadata fetch to one Audio424748 screen and item, forwarding SHOUTcast info to
 * showTrackInfo.
 */
package com.mivorio.dev706374.app743157;

final class Audio424748DownloadListener
    implements RemoteMetadataTask.DownloadListener
{
    final Audio424748 owner;
    final AudioItem item;

    Audio424748DownloadListener(final Audio424748 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Only ERROR_CONNECTION and ERROR_NOT_STATUS store the url in lastBad7Html. Any other code is ignored.
     */
    @Override
    public final void onError(final String url, final int errorCode) {
        if (errorCode == RemoteMetadataTask.ERROR_CONNECTION || errorCode == RemoteMetadataTask.ERROR_NOT_STATUS) {
            owner.lastBad7Html = url;
        }
    }

    @Override
    public final void onInfo(final ShoutcastInfo info) {
        // The item given at construction is passed along, so the info is shown for the item this
        // fetch was made for.
        owner.showTrackInfo(item, info);
    }
}
