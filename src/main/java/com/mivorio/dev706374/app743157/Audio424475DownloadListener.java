package com.mivorio.dev706374.app743157;

/**
 * Shoutcast fetch callback bound to one activity and one item.
 */
final class Audio424475DownloadListener implements RemoteMetadataTask.DownloadListener2 {
    final Audio424475 val$act;
    final AudioItem val$item;

    Audio424475DownloadListener(Audio424475 audio424475, AudioItem audioItem) {
        this.val$act = audio424475;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        this.val$act.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml; other errors discard
        // it.
        if (error == -3 || error == -1) {
            this.val$act.lastBadHtml = html;
        }
    }
}
