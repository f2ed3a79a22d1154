package com.thin.downloadmanager;

/**
 * Stand-in for ThinDownloadManager's retry policy (the library is not served here). The stand-in
 * manager tries each download once.
 */
public class DefaultRetryPolicy {
}
