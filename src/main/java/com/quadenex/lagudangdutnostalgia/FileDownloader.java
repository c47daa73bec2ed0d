package com.quadenex.lagudangdutnostalgia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * onHandleIntent runs downloads one at a time on a worker thread, while onStartCommand runs on the
 * main thread. That is how a cancel can arrive in the middle of a download.
 */
public class FileDownloader extends IntentService {
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * These fields are volatile because they are written on one thread and read on the other.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    DownloadProgressListener progressListener;
    private volatile long timestamp;

    @Override
    public void onDestroy() {
        // Flags the running listener as well, so an in-flight download sees the cancel at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side skips the age check. Otherwise a cancel older than the
                // current request is ignored. For example, a cancel stamped 100 does not stop a
                // download stamped 200.
                boolean timestampOK = (cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp);
                // A null URI cancels whatever is current. An empty URI never matches anything.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri) && timestampOK)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Carries the cancel intent's extras, not the download request's. currentUri
                    // may be null if nothing has been handled yet.
                    broadcastCancelled(currentUri, intent);
                    // Stopping an IntentService quits its worker looper, so requests still queued
                    // are dropped as well.
                    stopSelf();
                }
            }
        }
        // Cancel intents are passed on too, so they are also queued for onHandleIntent, which
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored before validation so that onStartCommand can match a cancel against this request.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String file = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing extra means overwrite.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUri == null || file == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadFile = downloadFile(currentUri, file, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancel takes precedence: a file that finished anyway is still reported as cancelled. A
        // null result without a cancel has already sent its error broadcast.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
        } else if (downloadFile != null) {
            broadcastDownloaded(currentUri, downloadFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Download URI to file
     *
     * @param uri   URI to download
     * @param file  name of file in which to save URI content
     * @param intent Values from this intent are copied to any broadcast Intents
     * @return      File object pointing to the downloaded file, or null on error
     */
    private File downloadFile(String uri, String file, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uri != null && file != null) {
            File outputFile = new File(file);
            // For a directory target the name comes from the URI. For example, ".../song.mp3" is
            // saved as song.mp3 in that directory.
            if (outputFile.isDirectory()) {
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    outputFile = new File(outputFile, filename);
                }
            }
            // An existing file is returned without a started broadcast and is later reported as
            // downloaded.
            if (!overwrite && outputFile.exists()) {
                return outputFile;
            }

            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The lock keeps Wi-Fi on during the transfer. Without reference counting, one release
            // drops it however many acquires occurred.
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastProgressStarted(uri, outputFile.getAbsolutePath(), intent);
                // Stored in a field so both cancel paths can flag it. The intent is copied for
                // progress broadcasts.
                progressListener = new DownloadProgressListener(uri, new Intent(intent));
                // This call blocks the worker thread until the transfer ends.
                UrlDownloader.download(uri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return outputFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uri, e.getMessage(), intent);
            } finally {
                // isHeld guards against the case where acquire failed or was never attempted.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }
    
    final class DownloadProgressListener implements UrlDownloader.ProgressListener {
        private String fromUri;
        boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public int getProgressInterval() {
            // The interval is 5% of the total with a 2 MiB floor. 100 MB gives 5 MB, while 10 MB
            // or an unknown total of 0 gives 2,097,152.
            return Math.max((int)(totalBytes*0.05), 1024*1024*2);
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast. The returned true is what
            // UrlDownloader receives.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Broadcasts that the download has started
     *
     * @param fromUri     uri from which progress has started
     * @param toPath      path of the file being written
     */
    private void broadcastProgressStarted(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS_STARTED);
        // When an intent has a category, a filter must list it to match, so receivers need
        // CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            // Request extras go in first, so the values set below overwrite any same-named keys.
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        // LocalBroadcastManager delivers only to receivers inside this process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that download progress is being made.
     *
     * @param fromUri     uri from which progress is being made
     * @param progressBytes  progress in bytes
     * @param totalBytes  total estimated size
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts DOWNLOADED status
     * @param fromUri fromUri of file downloaded
     * @param toPath name of file saved
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        // Notify BroadcastReceivers
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts cancelled status
     * @param fromUri fromUri download is cancelled
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        // Notify BroadcastReceivers
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts Error status for the specified fromUri
     *
     * @param fromUri fromUri to which the error applies
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        // Notify BroadcastReceivers
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message can be null, since IOException messages are optional.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Optional extra indicating the time the caller requested the download of
     * fromUri. A cancel carrying an earlier timestamp is ignored.
     */
    public static final String EXTRA_TIMESTAMP = "com.quadenex.lagudangdutnostalgia.extra.TIMESTAMP";

    /**
     * Request a cancel. Takes a EXTRA_FROM_URI which indicates a fromUri to cancel.
     * If the fromUri is missing, the current fromUri is cancelled.
     */
    public static final String ACTION_CANCEL = "com.quadenex.lagudangdutnostalgia.FileDownloader.action.CANCEL";

    /**
     * Broadcast indicating that a file has been downloaded. The following are
     * returned in the broadcast:
     * <LI> fromUri --- required </LI>
     * <LI> toPath   --- required </LI>
     * <LI> extras from the download request will also be returned </LI>
     */
    public static final String BROADCAST_DOWNLOADED = "com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast indicating that download progress is being made for EXTRA_FROM_URI.
     * The following are returned in the broadcast:
     * <LI> fromUri --- required </LI>
     * <LI> progressBytes --- required </LI>
     * <LI> totalBytes --- required </LI>
     * <LI> extras from the download request will also be returned </LI>
     */
    public static final String BROADCAST_PROGRESS = "com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast indicating that download progress has started for EXTRA_FROM_URI.
     * The following are returned in the broadcast:
     * <LI> fromUri --- required </LI>
     * <LI> toPath  --- required </LI>
     * <LI> extras from the download request will also be returned </LI>
     */
    public static final String BROADCAST_PROGRESS_STARTED = "com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast indicating that download for EXTRA_FROM_URI has been cancelled.<br/>
     * The following are returned in the broadcast:
     * <LI> fromUri --- required </LI>
     * <LI> extras from the request will also be returned </LI>
     */
    public static final String BROADCAST_CANCELLED = "com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast indicating that an error has occurred for EXTRA_FROM_URI. The
     * following are returned in the broadcast:
     * <LI> fromUri --- required </LI>
     * <LI> errorMessage </LI>
     * <LI> extras from the download request will also be returned </LI>
     */
    public static final String BROADCAST_ERROR = "com.quadenex.lagudangdutnostalgia.FileDownloader.broadcast.ERROR";

    /**
     * A URI to download. Required for a download and returned in broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.quadenex.lagudangdutnostalgia.extra.FROM_URI";

    /**
     * Name of a path in which to download the file. The path should be a file,
     * although if it points to an existing directory, the file name is guessed
     * from the URI. Required for a download and is returned in broadcasts.
     */
    public static final String EXTRA_TO_PATH = "com.quadenex.lagudangdutnostalgia.extra.TO_PATH";

    /**
     * A boolean value that specifies whether to overwrite any existing file
     * at the given path. If the file already exists and this option is set
     * to false, no download is performed (the existing file is assumed to be
     * the downloaded file).
     *
     * The default is true.
     */
    public static final String EXTRA_OVERWRITE = "com.quadenex.lagudangdutnostalgia.extra.OVERWRITE";

    /**
     * An optional value to include as the Accept header in an HTTP request, as in
     * "image/&#42;".
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.quadenex.lagudangdutnostalgia.extra.ACCEPT_HEADER";

    /**
     * String containing progress bytes downloaded as access in a "long" primitive.
     * Returned on PROGRESS broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.quadenex.lagudangdutnostalgia.extra.PROGRESS_BYTES";

    /**
     * String containing estimated total bytes downloaded as access in a "long" primitive.
     * Returned on PROGRESS broadcasts.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.quadenex.lagudangdutnostalgia.extra.TOTAL_BYTES";

    /**
     * String containing error message in a "String" value.
     * Returned on ERROR broadcasts.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.quadenex.lagudangdutnostalgia.extra.ERROR_MESSAGE";

    /**
     * Optional list of MIME types that are handed to the downloader as unacceptable.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quadenex.lagudangdutnostalgia.extra.UNACCEPTABLE_MIME_TYPES";
}
