package com.mivorio.dev706374.app743157;

//Download listener to handle Station Metadata events
    final class Audio266790DownloadListener implements RemoteMetadataTask.DownloadListener2
    {
        private final Audio266790 activity;
        private final AudioItem item;

        Audio266790DownloadListener(Audio266790 activityIn, AudioItem itemIn)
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
            // Only error types -3 and -1 store the returned HTML on the activity. Every other type
            // is ignored and leaves lastBadHtml as it was.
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
