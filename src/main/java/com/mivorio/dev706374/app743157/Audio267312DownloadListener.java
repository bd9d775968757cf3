package com.mivorio.dev706374.app743157;

//Download listener to handle Station Metadata events
    final class Audio267312DownloadListener implements RemoteMetadataTask.DownloadListener2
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
        public void onError(final String html, final int errorType)
        {
            switch (errorType)
            {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
            default:
                break;
            }
        }
    }
