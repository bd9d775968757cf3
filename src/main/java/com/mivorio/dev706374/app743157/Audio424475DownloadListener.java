/*
 * Carries a metadata fetch's outcome back to one activity. SHOUTcast info goes to showTrackInfo
 * with the item bound at construction, and two error codes store the failing url in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev706374.app743157;

/**
 * Shoutcast fetch callback bound to one activity and one item.
 */
final class Audio424475DownloadListener implements RemoteMetadataTask.DownloadListener {
    final Audio424475 activity;
    final AudioItem item;

    Audio424475DownloadListener(Audio424475 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        // The item comes from the constructor, not from the info, so the dialog uses the item this
        // fetch was made for.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only connection and not-a-status errors record the url in lastBadHtml; other errors
        // discard it.
        if (code == RemoteMetadataTask.ERROR_CONNECTION || code == RemoteMetadataTask.ERROR_NOT_STATUS) {
            this.activity.lastBadHtml = url;
        }
    }
}
