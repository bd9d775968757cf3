package com.mivorio.dev706374.app743157;

//Download listener to handle Station Metadata events
    final class Audio266790DownloadListener implements RemoteMetadataTask.DownloadListener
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
        public void onError(final String url, final int errorType)
        {
            // Only ERROR_CONNECTION and ERROR_NOT_STATUS store the stream url on the activity.
            // Every other type is ignored and leaves lastBadHtml as it was.
            switch (errorType)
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
