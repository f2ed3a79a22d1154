/*
 * Each add() queues its request on one background thread and returns the id at once; the retry
 * policy and priority set on a request have no effect here, so a failed download is reported once
 * and never retried.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for ThinDownloadManager (not served here). It downloads each request's URL over HTTP
 * to the destination path on a background thread, one at a time, and reports progress,
 * completion or failure on the main thread. release() stops it: a download under way is dropped
 * with its partial file, and no more callbacks come.
 */
public class ThinDownloadManager {
    private static final int TIMEOUT_MS = 10000;
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean released;

    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        });
        return id;
    }

    public void release() {
        released = true;
        executor.shutdownNow();
    }

    private void download(final int id, final DownloadRequest request) {
        File destination = new File(request.destinationUri.getPath());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final int status = connection.getResponseCode();
            // errorCode is the HTTP status for a reply of 400 or above, and 0 for an I/O or
            // runtime failure, rather than the library's own error constants.
            if (status >= 400) {
                failed(id, request, status, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            final long total = connection.getContentLengthLong();
            destination.getParentFile().mkdirs();
            long done = 0;
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (released) {
                        destination.delete();
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long downloaded = done;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                request.listener.onProgress(id, total, downloaded, progress);
                            }
                        });
                    }
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    request.listener.onDownloadComplete(id);
                }
            });
        } catch (IOException | RuntimeException e) {
            destination.delete();
            failed(id, request, 0, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void failed(final int id, final DownloadRequest request, final int errorCode, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                request.listener.onDownloadFailed(id, errorCode, message);
            }
        });
    }

    private void post(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    callback.run();
                }
            }
        });
    }
}
