/*
 * Passes Shoutcast metadata for one AudioItem to the Audio267312 activity's showTrackInfo, and on
 * connection or non-status errors records the failing URL in the activity's lastBadHtml field.
 */
package com.mivorio.dev706374.app743157;

//Download listener to handle Station Metadata events
    final class Audio267312DownloadListener implements RemoteMetadataTask.DownloadListener
    {
        private final Audio267312 activity;
        private final AudioItem item;

        Audio267312DownloadListener(Audio267312 activityIn, AudioItem itemIn)
        {
            activity = activityIn;
            item = itemIn;
        }

        @Override
        public void onInfo(final ShoutcastInfo info)
        {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(final String url, final int code)
        {
            switch (code)
            {
            case RemoteMetadataTask.ERROR_CONNECTION:
            case RemoteMetadataTask.ERROR_NOT_STATUS:
                activity.lastBadHtml = url;
                break;
            default:
                break;
            }
        }
    }
