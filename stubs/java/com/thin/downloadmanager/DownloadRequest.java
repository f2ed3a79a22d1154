package com.thin.downloadmanager;

import android.net.Uri;

/**
 * Stand-in for ThinDownloadManager's request (the library is not served here): what to download,
 * to which file, and whom to tell.
 */
public class DownloadRequest {
    public enum Priority {
        HIGH
    }

    final Uri uri;
    Uri destinationUri;
    DownloadStatusListener listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
